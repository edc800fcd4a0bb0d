package util;

import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.device.AppContext;
import handler.LooperHandle;

/**
 * The SDK's shared background executor, and the looper that a caller's looper handle stands for.
 */
public final class ExecutorHolder {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sys-provider");
        thread.setDaemon(true);
        return thread;
    });

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * The given handle when it has a looper, otherwise the SDK worker looper.
     */
    public static LooperHandle getHandlerThread(LooperHandle config) {
        return config != null && config.getLooperObject() != null ? config : AppContext.workerLooper;
    }

    /**
     * The handle's Looper, or the main looper when the handle has none.
     */
    public static Looper getLooper(LooperHandle config) {
        Object looper = config == null ? null : config.getLooperObject();
        return looper instanceof Looper ? (Looper) looper : Looper.getMainLooper();
    }
}
