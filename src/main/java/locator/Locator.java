package locator;

/**
 * A locator that a fence starts: it reports its fixes to the callback, tagged by the fence with
 * the locator's priority.
 */
public abstract class Locator {
    public volatile LocationListener callback;
    public volatile long interval;
    public volatile long minTime;
    public volatile int priority;

    public void initialize() {
    }

    public void release() {
    }

    public abstract boolean isRunning();

    public abstract void start();

    public abstract void stop();

    /** Started for a fence: its fixes go to a fence callback. */
    public boolean isSpecific() {
        return callback instanceof FenceCallback;
    }

    public void refresh() {
        stop();
        start();
    }

    public void setCallback(LocationListener callback) {
        this.callback = callback;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
