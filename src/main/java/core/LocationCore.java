package core;

import app.device.AppContext;
import handler.LooperHandle;
import location.network.NetworkLocationScheduler;

/**
 * The location core's shared parts, as the indoor locators name them.
 */
public class LocationCore {
    public static final NetworkLocationScheduler scheduler = AppContext.locationDispatcher;
    /** The looper the indoor locators take their network fixes on; the start-up sets it. */
    public static volatile LooperHandle handler;
}
