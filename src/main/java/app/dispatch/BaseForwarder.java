package app.dispatch;

import app.device.AppContext;

import handler.MessageHandler;
import handler.MessageCallback;
import handler.LooperHandle;

/**
 * Hands a manager's events to one listener on that listener's own looper.
 */
public abstract class BaseForwarder<T> implements MessageCallback {

    public final T callback;
    public final MessageHandler handler;

    @SuppressWarnings("unchecked")
    public BaseForwarder(Object callback, LooperHandle config) {
        this.callback = (T) callback;
        this.handler = AppContext.workerFactory.createHandler(config, this);
    }

    public T callbackRef() {
        return callback;
    }

    /** Runs on the listener's looper for each event the manager broadcasts. */
    public abstract void onEvent(int type, int what, int extra, Object data);

    public void send(int type, int what, int extra, Object data) {
        handler.sendFullMessage(type, what, extra, data);
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        onEvent(what, arg1, arg2, obj);
    }
}
