package plugin.runtime;

/**
 * Host side of the plugin runtime: the platform's status, asset copies, registration, and loading
 * plugin code.
 */
public interface PluginHost {
    void setTimeout(long timeout);

    boolean copyAssets(String assetPath, String targetPath);

    long getExternalFreeBytes();

    long getElapsedRealtime();

    long getInternalFreeBytes();

    boolean isExternalStorageMounted();

    void register(PluginInfo info);

    int getBatteryLevel();

    long getCurrentTimeMillis();

    String getNativeLibraryDir();

    ClassLoader getClassLoader();

    /**
     * Arguments follow the DexClassLoader constructor order: dex path, optimized directory, native
     * library path, parent.
     */
    ClassLoader loadPlugin(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent);

    void unregister(PluginInfo info);

    String getCpuAbi();

    void setDeadline(long deadline);
}
