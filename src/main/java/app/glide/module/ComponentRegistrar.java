package app.glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

/**
 * 允许应用程序注册组件
 */
@Deprecated
public interface ComponentRegistrar {
  /**
   * 使用 {@link Registry} 注册组件
   */
  void registerComponents(
      @NonNull Context context, @NonNull Glide glide, @NonNull Registry registry);
}
