package rtk;

/**
 * An RTK locator engine: set up once, then started and stopped; its fixes go to the listener.
 */
public interface RtkLocator {
    void init();

    void setListener(RtkListener listener);

    void start();

    void stop();

    void release();
}
