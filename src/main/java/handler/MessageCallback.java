package handler;

/**
 * Receives the messages of a handler on its looper's thread.
 */
public interface MessageCallback {
    void onMessage(int what, int arg1, int arg2, Object obj);
}
