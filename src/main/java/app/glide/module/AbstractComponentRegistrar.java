package app.glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

/**
 * ComponentRegistrar 的默认无操作实现
 */
public abstract class AbstractComponentRegistrar implements ComponentRegistrar {

  /** 可以安全地覆盖不执行任何操作的实现 */
  @Override
  public void registerComponents(
      @NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    // Do nothing.
  }
}
