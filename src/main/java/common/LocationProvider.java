package common;

/**
 * The life cycle of one detection check, as LocationDiscern drives it.
 */
public interface LocationProvider {
    void onPrepare();

    boolean isRunning();

    void release();

    void start();

    void stop();
}
