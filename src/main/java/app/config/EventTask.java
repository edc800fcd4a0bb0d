package app.config;

/**
 * Work that follows the cloud configuration: onStart() once when registered, then onRun() at
 * registration and after each update of the configuration, on the looper given at registration.
 */
public abstract class EventTask {
    public final String name;

    public EventTask(String name) {
        this.name = name;
    }

    public abstract void onStart();

    public abstract void onRun();
}
