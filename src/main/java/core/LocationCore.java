package core;

import app.device.AppContext;
import location.network.NetworkLocationScheduler;

/**
 * The location core's shared parts, as the indoor locators name them.
 */
public class LocationCore {
    public static final NetworkLocationScheduler scheduler = AppContext.locationDispatcher;
}
