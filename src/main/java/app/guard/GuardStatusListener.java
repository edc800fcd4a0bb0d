package app.guard;

/**
 * Receives each status the guard builds.
 */
public interface GuardStatusListener {
    void onStatus(GuardStatus status);
}
