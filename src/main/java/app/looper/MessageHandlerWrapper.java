/*
 * Adapts Android's Handler to MessageHandler. It maps what, arg1, arg2 and obj into Message fields
 * and delivers them back to MessageCallback.onMessage on the looper's thread. One constructor
 * takes a LooperHandle; the other takes a raw Looper and wraps it in a new LooperHolder. Sends
 * build messages with Message.obtain and return Handler's result, which is also false once the
 * looper has exited.
 */
package app.looper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import handler.MessageHandler;
import handler.MessageCallback;
import handler.LooperHandle;

/**
 * Wraps an Android Handler and refuses sends, posts and removals once the LooperHandle reports
 * isQuitting; refused calls return false or do nothing. With a null LooperHandle every send returns
 * false.
 */
public class MessageHandlerWrapper implements MessageHandler {
    /**
     * Bound to its Looper when constructed; the looper cannot change afterwards.
     */
    public Handler handler;
    /**
     * The quitting check reads this holder on every call, so a quit through it takes effect at
     * once.
     */
    public LooperHandle looperHolder;

    /**
     * Uses the holder's Looper only when it is a LooperHolder with a non-null looper. Any other
     * LooperHandle, a null one, or a null looper falls back to the main looper, so messages then run
     * on the main thread while the quitting check still reads the given holder.
     */
    public MessageHandlerWrapper(LooperHandle holder, MessageCallback callback) {
        this.looperHolder = holder;
        Looper looper = null;
        if (holder instanceof LooperHolder) {
            looper = ((LooperHolder) holder).getLooper();
        }
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        this.handler = new Handler(looper) {
            @Override public void handleMessage(Message msg) {
                // With a null callback, messages are still delivered and then dropped.
                if (callback != null) {
                    callback.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                }
            }
        };
    }

    @Override public Object getHandler() {
        return this.handler;
    }

    @Override public boolean sendEmpty(int what) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            Message msg = Message.obtain();
            msg.what = what;
            return this.handler.sendMessage(msg);
        }
        return false;
    }

    @Override public boolean sendMessage(int what, int arg1, int arg2) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            return this.handler.sendMessage(msg);
        }
        return false;
    }

    @Override public boolean sendMessageDelayed(int what, long delay) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            Message msg = Message.obtain();
            msg.what = what;
            // The delay is in milliseconds, counted from the time of the call.
            return this.handler.sendMessageDelayed(msg, delay);
        }
        return false;
    }

    @Override public boolean sendObject(int what, Object object) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = object;
            return this.handler.sendMessage(msg);
        }
        return false;
    }

    @Override public boolean sendFullMessage(int what, int arg1, int arg2, Object object) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = object;
            return this.handler.sendMessage(msg);
        }
        return false;
    }

    @Override public boolean sendFullMessageDelayed(int what, int arg1, int arg2, Object object, long delay) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = object;
            return this.handler.sendMessageDelayed(msg, delay);
        }
        return false;
    }

    @Override public void cancel(Runnable runnable) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            // While quitting, removal is skipped and queued callbacks are left to the looper's own
            // shutdown.
            this.handler.removeCallbacks(runnable);
        }
    }

    @Override public void cancelWithToken(Runnable runnable, Object token) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            this.handler.removeCallbacks(runnable, token);
        }
    }

    @Override public boolean post(Runnable runnable) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            return this.handler.post(runnable);
        }
        return false;
    }

    @Override public boolean postDelayed(Runnable runnable, long delay) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            return this.handler.postDelayed(runnable, delay);
        }
        return false;
    }

    @Override public void removeCallbacksAndMessages(Object token) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            this.handler.removeCallbacksAndMessages(token);
        }
    }

    @Override public boolean hasMessages(int what) {
        // Not gated by the quitting check, so it still answers after quitting or with a null
        // holder.
        return this.handler.hasMessages(what);
    }

    @Override public void removeMessages(int what) {
        if (this.looperHolder != null && !this.looperHolder.isQuitting()) {
            this.handler.removeMessages(what);
        }
    }

    @Override public LooperHandle getLooper() {
        // Returns the holder given to the first constructor, or the LooperHolder built by the
        // Looper constructor.
        return this.looperHolder;
    }

    public MessageHandlerWrapper(Looper looper, MessageCallback callback) {
        // This holder is created here, so its quitting flag changes only if someone calls quit on
        // the object returned by getLooper.
        this.looperHolder = new LooperHolder(looper);
        this.handler = new Handler(looper) {
            @Override public void handleMessage(Message msg) {
                if (callback != null) {
                    callback.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                }
            }
        };
    }
}
