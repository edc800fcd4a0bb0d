package startup;

import android.content.Context;
import android.os.Looper;

import com.amap.location.sdk.api.AutoNaviLocationParam;

import org.json.JSONObject;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.device.DeviceInfo;
import app.header.HeaderConfig;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import app.nmea.NmeaManager;
import app.tunnel.TunnelManager;
import app.tunnel.TunnelSettings;
import core.LocationCore;
import location.gnss.GnssLocationManager;
import tunnelconfig.TunnelConfig;
import tunnelconfig.TunnelParams;

/**
 * Fills AppContext on the SDK's worker thread and starts the parts that run with the SDK. The
 * order matters: the providers and the network scheduler read the worker looper.
 */
public class ContextInitializer {

    /** The NMEA fan-out; its listeners are added here. */
    public static volatile NmeaManager nmea;

    public static void init(Context context, AutoNaviLocationParam params, Looper looper) {
        AppContext.setAppContext(context);
        AppContext.workerLooper = new LooperHolder(looper);
        LocationCore.handler = AppContext.workerLooper;
        AppContext.providerFactory = new ProviderFactory();
        HeaderConfig.setDataProvider(new DeviceInfo(new DeviceInfo.Config()));
        // The SDK's version is the user agent the requests and getVersion give.
        HeaderConfig.setUserAgent(HeaderConfig.getSdkVersion());
        AppContext.gnssLocationManager = new GnssLocationManager("gps");
        AppContext.locationDispatcher.start();
        nmea = new NmeaManager();
        startTunnel(ConfigProvider.ConfigStore.getInstance().getJson("tunnel", new JSONObject()).optString("url"));
    }

    /** The up-tunnel runs when the cloud setting "tunnel" gives its server's url. */
    static void startTunnel(String url) {
        if (url.isEmpty()) {
            return;
        }
        TunnelSettings settings = new TunnelSettings();
        settings.header = new TunnelConfig();
        settings.header.url = url;
        settings.controlParams = new TunnelParams("/control", 0);
        settings.heartbeatParams = new TunnelParams("/heartbeat", 0);
        settings.uploadParams = new TunnelParams("/upload", 0);
        settings.downloadParams = new TunnelParams("/download", 0);
        TunnelManager.init(settings);
    }
}
