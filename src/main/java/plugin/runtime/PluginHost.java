/*
 * Declares a plugin host's contract: timeout and deadline control, state and timing queries,
 * PluginInfo registration, and class loading, with loadPlugin taking dex, optimized-output and
 * library paths plus a parent loader.
 */
package plugin.runtime;

public interface PluginHost {
    void setTimeout(long timeout);

    boolean verify(String source, String expected);

    long getStartTime();

    long getElapsed();

    long getLimit();

    boolean isReady();

    void register(PluginInfo info);

    int getState();

    long getUptime();

    String getHostName();

    ClassLoader getClassLoader();

    ClassLoader loadPlugin(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent);

    void unregister(PluginInfo info);

    String getRootPath();

    void setDeadline(long deadline);
}
