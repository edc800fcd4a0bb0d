package app.dispatch;

import java.util.concurrent.CopyOnWriteArrayList;

import handler.LooperHandle;

/**
 * Keeps one forwarder per listener and broadcasts each event to all of them. updateRegistration
 * is called after every change of the listeners, so the manager can start or stop its source.
 */
public abstract class BaseManager {

    public final CopyOnWriteArrayList<BaseForwarder> forwarders = new CopyOnWriteArrayList<>();
    public boolean registered;

    public abstract BaseForwarder createForwarder(Object callback, LooperHandle config);

    public abstract void updateRegistration();

    /** A listener already added is kept with its first looper. */
    public synchronized void addListener(Object callback, LooperHandle config) {
        if (callback == null || find(callback) != null) {
            return;
        }
        forwarders.add(createForwarder(callback, config));
        updateRegistration();
    }

    public synchronized void removeListener(Object callback) {
        BaseForwarder forwarder = find(callback);
        if (forwarder != null) {
            forwarders.remove(forwarder);
            forwarder.handler.removeCallbacksAndMessages(null);
            updateRegistration();
        }
    }

    public BaseForwarder find(Object callback) {
        for (BaseForwarder forwarder : forwarders) {
            if (forwarder.callbackRef() == callback) {
                return forwarder;
            }
        }
        return null;
    }

    public int getListenerCount() {
        return forwarders.size();
    }

    public void broadcast(int type, int what, int extra, Object data) {
        for (BaseForwarder forwarder : forwarders) {
            forwarder.send(type, what, extra, data);
        }
    }
}
