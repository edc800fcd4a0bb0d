/*
 * Declares how loopers are obtained, either as raw objects or as LooperHandles. Handlers can be
 * built on either kind, and named looper threads are started at a given priority.
 */
package handler;

/**
 * Makes looper handles, handlers and looper threads.
 */
public interface LooperFactory {
    Object getMainLooper();

    LooperHandle getMainLooperHandler();

    Object getCurrentLooper();

    LooperHandle getThreadLooper();

    MessageHandler createHandler(LooperHandle looper, MessageCallback callback);

    MessageHandler createHandlerFor(Object looper, MessageCallback callback);

    ThreadHolder createThread(String name, int priority, ThreadCallback callback);
}
