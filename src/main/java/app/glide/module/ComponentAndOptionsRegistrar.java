/*
 * Merges the component-registration and builder-options callbacks into one deprecated interface.
 * Both methods are redeclared unchanged, so an implementer must provide each of them.
 */
package app.glide.module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

/** Combines component registration and option configuration in a single interface. */
@Deprecated
public interface ComponentAndOptionsRegistrar extends ComponentRegistrar, GlideOptionsConfigurer {
  @Override
  void registerComponents(
      @NonNull Context context, @NonNull Glide glide, @NonNull Registry registry);

  @Override
  void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder);
}
