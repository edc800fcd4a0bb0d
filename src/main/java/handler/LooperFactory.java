package handler;

/**
 * Makes looper handles, handlers and looper threads.
 */
public interface LooperFactory {
    Object getMainLooper();

    ScanConfig getMainLooperHandler();

    Object getCurrentLooper();

    ScanConfig getThreadLooper();

    CacheStore createHandler(ScanConfig looper, MessageCallback callback);

    CacheStore createHandlerFor(Object looper, MessageCallback callback);

    ThreadHolder createThread(String name, int priority, ThreadCallback callback);
}
