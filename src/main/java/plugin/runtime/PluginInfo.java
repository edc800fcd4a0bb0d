package plugin.runtime;

/**
 * A plugin's broadcast (permission, action, extra names) and its report hook, passed to PluginHost
 * register and unregister.
 */
public interface PluginInfo {
    String getPermission();

    String getBooleanExtraName();

    String getStringExtraName();

    void report(String action, String stringExtra, long longExtra, boolean booleanExtra);

    String getAction();

    String getLongExtraName();
}
