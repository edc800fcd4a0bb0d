package app.glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

/**
 * 组件注册与选项配置的默认空实现
 */
public abstract class AbstractGlideModule extends AbstractComponentRegistrar
    implements GlideOptionsConfigurer {
  /** Enabled by default. */
  public boolean shouldParseManifest() {
    // Subclasses may override this to return false; the base class always returns true.
    return true;
  }

  /** No-op implementation that can be safely overriden to do nothing. */
  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    // Do nothing.
  }
}
