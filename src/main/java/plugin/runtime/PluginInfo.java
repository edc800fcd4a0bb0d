/*
 * Identity and credential getters for a plugin, plus a report callback.
 */
package plugin.runtime;

public interface PluginInfo {
    String getName();

    String getVersion();

    String getChannel();

    void report(String name, String value, long time, boolean flag);

    String getToken();

    String getSecret();
}
