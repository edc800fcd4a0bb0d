package handler;

/**
 * A looper handle: the thread's looper and whether it is quitting.
 */
public interface LooperHandle {
    boolean isQuitting();

    void quit();

    void quitSafely();

    Object getLooperObject();
}
