/*
 * Holds the local gateway switches loaded from the stored "gateway" JSON config, which
 * LocalGateway.configure consumes. When the JSON is absent or reading throws, load leaves every
 * field at its default. It reads domainpxy and limit only when enable is true, and domainpairs
 * only when domainpxy is also true, so domainPairs stays null otherwise.
 */
package app.location.gateway;

import org.json.JSONObject;

import app.config.ConfigProvider;
import app.log.Logger;

public class GatewayConfig {

    public boolean enabled;

    public boolean domainPairingEnabled;

    public boolean limitEnabled;

    public String domainPairs;

    public GatewayConfig() {
    }

    /**
     * 加载本地存储的下发配置
     */
    public static GatewayConfig load() {
        GatewayConfig config = new GatewayConfig(0);
        try {
            JSONObject configObject = ConfigProvider.ConfigStore.getInstance().getJson("gateway", new JSONObject());
            if (configObject != null) {
                config.enabled = configObject.optBoolean("enable", false);
                if (config.enabled) {
                    config.domainPairingEnabled = configObject.optBoolean("domainpxy", false);
                    config.limitEnabled = configObject.optBoolean("limit", false);
                    if (config.domainPairingEnabled) {
                        config.domainPairs = configObject.optString("domainpairs", "");
                    }
                }
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
        return config;
    }

    public GatewayConfig(int ignored) {
    }
}
