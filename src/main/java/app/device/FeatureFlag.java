/*
 * isEnabled ignores cachedFlag and always returns true.
 */
package app.device;

public class FeatureFlag {
    public static Boolean cachedFlag;

    public static boolean isEnabled() {
        return true;
    }
}
