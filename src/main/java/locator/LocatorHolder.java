package locator;

/** A plugin locator kept in a LocatorCache. */
public interface LocatorHolder {
    void release();
}
