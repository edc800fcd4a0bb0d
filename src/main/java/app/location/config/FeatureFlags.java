package app.location.config;

/**
 * Switches of optional location features.
 */
public class FeatureFlags {
    /** Light and pressure readings go into the network request's fps features. */
    public static volatile boolean fpsSensorEnabled = true;
}
