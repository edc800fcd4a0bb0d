package app.looper;

import android.os.HandlerThread;

import handler.ThreadCallback;
import handler.ThreadHolder;
import handler.LooperHandle;

public class LooperThread extends HandlerThread implements ThreadHolder {
    public Object lock;
    public ThreadCallback listener;
    public volatile LooperHandle looperHolder;

    public LooperThread(String name, int priority, ThreadCallback callback) {
        super(name, priority);
        this.lock = new Object();
        this.listener = callback;
    }

    /**
     * Created at most once under the lock; the volatile field makes the finished holder visible to
     * other threads. HandlerThread.getLooper() waits for the looper while the thread is alive;
     * before start() there is none, so null is returned and nothing is kept.
     */
    @Override public LooperHandle getOrCreateLooper() {
        if (this.looperHolder == null) {
            synchronized (this.lock) {
                if (this.looperHolder == null && getLooper() != null) {
                    this.looperHolder = new LooperHolder(getLooper());
                }
            }
        }
        return this.looperHolder;
    }

    @Override public boolean quitLooper() {
        return super.quit();
    }

    /**
     * Runs on the new thread before its loop starts, so the listener gets the holder before any
     * message is handled.
     */
    @Override public void onLooperPrepared() {
        this.looperHolder = getOrCreateLooper();
        if (this.listener != null) {
            this.listener.onLooperReady(this.looperHolder);
        }
    }

    @Override public void start() {
        super.start();
    }
}
