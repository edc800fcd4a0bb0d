package app.location3;

import app.log.Logger;
import handler.LooperHandle;

/**
 * The SDK's location service: created paused at init (unless the host asks for none), resumed when
 * the app exits and started again when tracking is handed back to it.
 */
public class ServiceController {
    public static volatile String name;
    public static volatile LooperHandle looper;
    public static volatile boolean running;

    public static void createService(String serviceName, LooperHandle workerLooper) {
        name = serviceName;
        looper = workerLooper;
        running = false;
        Logger.info("service", "created " + serviceName);
    }

    public static void resumeService() {
        running = looper != null;
    }

    public static void startService() {
        running = looper != null;
    }
}
