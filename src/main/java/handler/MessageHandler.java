/*
 * Declares a looper-bound handler API. Messages carry a what code and, optionally, two ints, an
 * object and a delay. Runnables can be posted, delayed and removed, alone or by token.
 */
package handler;

/**
 * A handler on one looper: sends, posts and removals of messages and tasks.
 */
public interface MessageHandler {
    Object getHandler();

    boolean sendEmpty(int what);

    boolean sendMessage(int what, int arg1, int arg2);

    boolean sendMessageDelayed(int what, long delay);

    boolean sendObject(int what, Object object);

    boolean sendFullMessage(int what, int arg1, int arg2, Object object);

    boolean sendFullMessageDelayed(int what, int arg1, int arg2, Object object, long delay);

    void cancel(Runnable runnable);

    void cancelWithToken(Runnable runnable, Object token);

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delay);

    void removeCallbacksAndMessages(Object token);

    boolean hasMessages(int what);

    void removeMessages(int what);

    LooperHandle getLooper();
}
