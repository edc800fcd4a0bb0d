package app.iod;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.LocationMatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.api.LocationCallback;
import app.location2.LocationServiceImpl;
import app.location2.SdkHost;
import app.looper.LooperHolder;
import app.stats.StatsReporter;
import holder.LocationHolder;

@RunWith(RobolectricTestRunner.class)
public class GnssLossMonitorTest {
    @Test
    public void recordEveryMinuteAndFullResetOnLeavingATunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The host starts the SDK, sets a drive scene and hands on a road match in a tunnel.
        LocationServiceImpl sdk = SdkHost.init();
        LooperHolder main = new LooperHolder(Looper.getMainLooper());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        AppContext.services.gnss().requestGpsUpdates(new LocationCallback() {
            public long getMinTimeMs() { return 1000; }
            public double getMinDistance() { return 0; }
            public void onLocation(AmapLocation location) { }
            public void onProviderDisabled(String provider) { }
            public void onProviderEnabled(String provider) { }
            public void onStatusChanged(String provider, int status) { }
        }, main);
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject("{\"engnssresetup\":1,\"engnssresetall\":1}"));
        List<String> sink = new ArrayList<>();
        LocationHolder.reporter = (type, start, end, data) -> sink.add(type);
        sdk.setLocationScene(5);
        LocationMatch tunnel = new LocationMatch();
        tunnel.linkType = 2;
        sdk.updateLocationMatch(tunnel);
        SdkHost.sync(sdk);
        StatsReporter.records.clear();

        GnssLossMonitor monitor = new GnssLossMonitor(main);
        monitor.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sdk.updateLocationMatch(new LocationMatch()); // out of the tunnel
        SdkHost.sync(sdk);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        monitor.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        // v3#status#start_seq#src,code,fg,wifi,locOn,guard,lock,gps,net#counts#road#secs#tracker#elapsed#link#form#-1#
        List<byte[]> records = StatsReporter.records.get(110133);
        assertEquals(2, records.size());
        assertEquals("v3#0#100_0#-1,5,0,1,1,0,0,false,false#0,0,0,0,0#0#2#0#2100#2#0#-1#", new String(records.get(0)));
        assertEquals("v3#0#100_1#-1,5,0,1,1,0,0,false,false#0,0,0,0,0#0#62#0#62100#0#0#-1#", new String(records.get(1)));
        assertEquals(List.of("gnssreset_all"), sink);
        LocationHolder.reporter = null;
        ConfigProvider.ConfigStore.instance = null;
        sdk.workThread.quitSafely();
    }
}
