/*
 * Checks AbstractGlideModule through both of its interfaces. applyOptions is a no-op that accepts
 * nulls, only the overridden registerComponents records a call, AbstractComponentRegistrar's
 * default adds nothing, and shouldParseManifest is true.
 */
package app.glide.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AbstractGlideModuleTest {
  @Test
  public void moduleGetsNoOpDefaultsAndManifestParsing() {
    List<String> calls = new ArrayList<>();
    AbstractGlideModule module = new AbstractGlideModule() {
      @Override
      public void registerComponents(Context context, Glide glide, Registry registry) {
        calls.add("components");
      }
    };
    // Calling through the interface types checks that the module implements each one.
    GlideOptionsConfigurer options = module;
    options.applyOptions(null, null);
    ComponentRegistrar registrar = module;
    registrar.registerComponents(null, null, null);
    // The default registerComponents takes null arguments without failing and leaves calls
    // unchanged, so calls holds a single entry.
    new AbstractComponentRegistrar() {}.registerComponents(null, null, null);
    assertTrue(module.shouldParseManifest());
    assertEquals(List.of("components"), calls);
  }
}
