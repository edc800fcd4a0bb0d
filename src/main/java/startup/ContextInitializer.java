package startup;

import android.content.Context;
import android.os.Looper;

import com.amap.location.sdk.api.AutoNaviLocationParam;

import app.device.AppContext;
import app.device.DeviceInfo;
import app.header.HeaderConfig;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;

/**
 * Fills AppContext on the SDK's worker thread and starts the parts that run with the SDK. The
 * order matters: the providers and the network scheduler read the worker looper.
 */
public class ContextInitializer {

    public static void init(Context context, AutoNaviLocationParam params, Looper looper) {
        AppContext.setAppContext(context);
        AppContext.workerLooper = new LooperHolder(looper);
        AppContext.providerFactory = new ProviderFactory();
        HeaderConfig.setDataProvider(new DeviceInfo(null));
        // The SDK's version is the user agent the requests and getVersion give.
        HeaderConfig.setUserAgent(HeaderConfig.getSdkVersion());
        AppContext.locationDispatcher.start();
    }
}
