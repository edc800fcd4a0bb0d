/*
 * Compile-time build constants: a release build with debug disabled.
 */
package app.map;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.gdmap";
  public static final String BUILD_TYPE = "release";
}
