/*
 * Implements LooperFactory on Android loopers. It hands out handles for the main looper and the
 * calling thread, builds MessageHandlerWrapper handlers, and creates LooperThread workers. The
 * main-looper handle is created once, using double-checked locking on the class and a volatile
 * field. Per-thread handles are cached in a ThreadLocal.
 */
package app.looper;

import android.os.Looper;

import handler.MessageHandler;
import handler.LooperFactory;
import handler.MessageCallback;
import handler.LooperHandle;
import handler.ThreadCallback;
import handler.ThreadHolder;

public class LooperManager implements LooperFactory {
    public static final ThreadLocal<LooperHandle> threadLooper = new ThreadLocal<>();
    public volatile LooperHolder mainLooperHolder;

    @Override public Object getMainLooper() {
        return Looper.getMainLooper();
    }

    @Override public LooperHandle getMainLooperHandler() {
        if (this.mainLooperHolder == null) {
            synchronized (LooperManager.class) {
                if (this.mainLooperHolder == null) {
                    this.mainLooperHolder = new LooperHolder(Looper.getMainLooper());
                }
            }
        }
        return this.mainLooperHolder;
    }

    @Override public Object getCurrentLooper() {
        return Looper.myLooper();
    }

    @Override public LooperHandle getThreadLooper() {
        if (threadLooper.get() == null) {
            // On a thread without a Looper, myLooper returns null and that null holder stays
            // cached for the thread; handlers built on it fall back to the main looper.
            LooperHolder localHolder = new LooperHolder(Looper.myLooper());
            threadLooper.set(localHolder);
            return localHolder;
        }
        return threadLooper.get();
    }

    @Override public MessageHandler createHandler(LooperHandle looper, MessageCallback callback) {
        return new MessageHandlerWrapper(looper, callback);
    }

    @Override public MessageHandler createHandlerFor(Object looper, MessageCallback callback) {
        if (looper instanceof Looper) {
            return new MessageHandlerWrapper((Looper) looper, callback);
        }
        // Any argument that is not an Android Looper, including null, yields no handler.
        return null;
    }

    @Override public ThreadHolder createThread(String name, int priority, ThreadCallback callback) {
        return newThread(name, priority, callback);
    }

    public LooperThread newThread(String name, int priority, ThreadCallback callback) {
        return new LooperThread(name, priority, callback);
    }
}
