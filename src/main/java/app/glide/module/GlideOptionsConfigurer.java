package app.glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

/**
 * Allows applications to configure Glide wide options.
 */
@Deprecated
public interface GlideOptionsConfigurer {
  /**
   * Applies options to the given builder.
   *
   * @param context An Android context.
   * @param builder The {@link GlideBuilder} to configure.
   */
  void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder);
}
