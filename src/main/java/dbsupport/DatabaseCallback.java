package dbsupport;

/**
 * Called by SqlDatabase when the file is first opened: onCreate for a new file, onUpgrade or
 * onDowngrade when its version differs from the one asked for.
 */
public interface DatabaseCallback {
    void onCreate();

    void onUpgrade(int oldVersion, int newVersion);

    void onDowngrade(int oldVersion, int newVersion);
}
