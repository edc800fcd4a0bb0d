package handler;

/**
 * A thread with its own looper.
 */
public interface ThreadHolder {
    void start();

    ScanConfig getOrCreateLooper();

    boolean quitLooper();
}
