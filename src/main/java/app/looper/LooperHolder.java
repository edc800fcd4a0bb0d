/*
 * Wraps an Android Looper as a LooperHandle and keeps a volatile quitting flag for its users to
 * check. quit and quitSafely set the flag before asking the looper to quit. With a null looper
 * both do nothing and the flag stays false.
 */
package app.looper;

import android.os.Looper;

import handler.LooperHandle;

public class LooperHolder implements LooperHandle {
    public Looper looper;
    public volatile boolean quitting;

    public LooperHolder(Looper looper) {
        this.looper = looper;
    }

    public Looper getLooper() {
        return this.looper;
    }

    @Override public boolean isQuitting() {
        return this.quitting;
    }

    @Override public void quit() {
        if (this.looper != null) {
            this.quitting = true;
            this.looper.quit();
        }
    }

    @Override public void quitSafely() {
        if (this.looper != null) {
            this.quitting = true;
            this.looper.quitSafely();
        }
    }

    @Override public Object getLooperObject() {
        return this.looper;
    }
}
