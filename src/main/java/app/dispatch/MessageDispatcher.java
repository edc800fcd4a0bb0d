package app.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler on one looper that can be paused: messages and posts sent while it is paused are held,
 * and resume queues them again in the order they were sent, each at its original time.
 */
public class MessageDispatcher extends Handler {
    public final List<Message> heldMessages = new ArrayList<>();
    public final List<Long> heldTimes = new ArrayList<>();
    public boolean paused;

    public MessageDispatcher(Looper looper) {
        super(looper);
    }

    public void pause() {
        synchronized (heldMessages) {
            paused = true;
        }
    }

    public void resume() {
        List<Message> messages;
        List<Long> times;
        synchronized (heldMessages) {
            paused = false;
            messages = new ArrayList<>(heldMessages);
            times = new ArrayList<>(heldTimes);
            heldMessages.clear();
            heldTimes.clear();
        }
        for (int i = 0; i < messages.size(); i++) {
            super.sendMessageAtTime(messages.get(i), times.get(i));
        }
    }

    @Override public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        synchronized (heldMessages) {
            if (paused) {
                heldMessages.add(msg);
                heldTimes.add(uptimeMillis);
                return true;
            }
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }
}
