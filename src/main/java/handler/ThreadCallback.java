package handler;

/**
 * Called on a new looper thread once its looper is prepared, before any message is handled.
 */
public interface ThreadCallback {
    void onLooperReady(LooperHandle looper);
}
