package handler;

/**
 * A thread with its own looper.
 */
public interface ThreadHolder {
    void start();

    LooperHandle getOrCreateLooper();

    boolean quitLooper();
}
