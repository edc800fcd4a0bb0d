/*
 * Sets up a Robolectric application whose installed package carries a version name, version code
 * and label, hands it to AppContext, builds a DeviceInfo and registers it as HeaderConfig's data
 * provider. It then prints the identity values, header fields and request parameters that follow
 * from those setters. A PhonePlatformStatus is then driven against shadowed storage stats, battery
 * capacity and native-library directory, asked for a class loader for a copied file, and sent a
 * permission-guarded broadcast before and after a HostPlugin is unregistered. Every setter and
 * shadow change runs before the getter whose result it shapes.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import app.device.AppContext;
import app.device.DeviceInfo;
import app.header.HeaderConfig;
import app.iod.RequestParams;
import platform.status.PhonePlatformStatus;
import plugin.runtime.PluginInfo;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Device identity, request parameters and the platform status as a plug-in host: does the SDK
 * start-up's and the plug-in host's part and prints what each call gives back.
 * Run: mvn -B -ntp -q test -Dtest=DeviceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {

  /** The host's plug-in: its permission, its action and the names of the extras it reports. */
  static class HostPlugin implements PluginInfo {
    /**
     * These five getters return fixed strings. The broadcast in run uses the first two as its
     * permission and action, and the last three as the keys of its extras.
     */
    public String getName() { return "host.permission.PLUGIN"; }
    public String getToken() { return "host.action.PLUGIN"; }
    public String getChannel() { return "name"; }
    public String getSecret() { return "start"; }
    public String getVersion() { return "on"; }
    /**
     * Prints whatever arguments arrive, so any delivered report shows up in the output with its
     * action and the three extra values.
     */
    public void report(String action, String name, long start, boolean on) {
      System.out.println("plug-in report: " + action + " name=" + name + " start=" + start + " on=" + on);
    }
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The package's own PackageInfo is fetched, edited in place, and then reinstalled through the
    // shadow so that later reads see version 2.4.1, code 241 and the label.
    PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    pkg.versionName = "2.4.1";
    pkg.versionCode = 241;
    pkg.applicationInfo.nonLocalizedLabel = "Maps";
    // Without reinstalling the edited PackageInfo, the package manager would keep serving the
    // unedited entry to DeviceInfo's version reads.
    shadowOf(app.getPackageManager()).installPackage(pkg);
    // The SDK start-up's part.
    AppContext.setAppContext(app);
    // A DeviceInfo with a default Config becomes HeaderConfig's data provider, so the header
    // getters printed below can take their values from this same instance.
    DeviceInfo device = new DeviceInfo(new DeviceInfo.Config());
    HeaderConfig.setDataProvider(device);
    HeaderConfig.setUserAgent("5.3.0");

    System.out.println("== device identity");
    // All four identity values are set before anything prints them, so the reads and the sp_common
    // dump both reflect these values.
    device.setTid("tid-0001");
    device.setAdiu("adiu-0001");
    device.setAdcode("110000");
    device.setOaid("oaid-0001");
    System.out.println("model=" + device.getModel() + " brand=" + device.getBrand() + " sdk=" + device.getSdkInt());
    System.out.println("tid=" + device.getTid() + " adiu=" + device.getAdiu() + " adcode=" + device.getAdcode() + " oaid=" + device.getOaid());
    // Dumps every entry of the "sp_common" preferences file, which shows which of the just-set
    // identity values were persisted there.
    System.out.println("stored in sp_common: " + app.getSharedPreferences("sp_common", 0).getAll());
    System.out.println("app version: " + Arrays.toString(device.getAppVersion()) + " package=" + device.getPackageName());

    System.out.println("== header");
    System.out.println("tid=" + HeaderConfig.getTid() + " adiu=" + HeaderConfig.getAdiu() + " model=" + HeaderConfig.getModel()
        + " sdkInt=" + HeaderConfig.getSdkInt());
    System.out.println("sdkInfo=" + HeaderConfig.getSdkInfo() + " userAgent=" + HeaderConfig.getUserAgent());

    System.out.println("== request parameters");
    // The SSID is set on HeaderConfig before buildParams runs, so it is in place when the
    // parameters are built.
    HeaderConfig.setSsid("Office WiFi");
    System.out.println(RequestParams.buildParams().toString(2));

    System.out.println("== platform status");
    PhonePlatformStatus status = new PhonePlatformStatus();
    File target = new File(app.getFilesDir(), "plugin/images");
    // Prints verify's return value, then the names now in the target directory. If the directory
    // does not exist, File.list gives null and Arrays.toString prints "null".
    System.out.println("copy asset tree images: " + status.verify("images", target.getPath()) + " -> " + Arrays.toString(target.list()));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // StatFs stats are block count, free blocks and available blocks: 1000/400/300 for internal
    // storage and 2000/900/800 for external. They are registered before getLimit and getStartTime
    // read them.
    ShadowStatFs.registerStats(app.getFilesDir(), 1000, 400, 300);
    ShadowStatFs.registerStats(app.getExternalFilesDir(null), 2000, 900, 800);
    System.out.println("free internal=" + status.getLimit() + " free external=" + status.getStartTime());
    // Battery capacity is set to 76 on the shadow before getState is read.
    shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
    System.out.println("battery=" + status.getState() + "% elapsed=" + status.getElapsed() + " wall=" + status.getUptime());
    // nativeLibraryDir is pointed at files/lib before getHostName is printed.
    app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir(), "lib").getPath();
    System.out.println("native lib dir=" + status.getHostName() + " cpu abi=" + status.getRootPath());
    System.out.println("class loader=" + status.getClassLoader());
    // Passes the copied clock_font.png path, the cache directory, null, and the status's own
    // loader as the last argument.
    ClassLoader plugin = status.loadPlugin(new File(target, "clock_font.png").getPath(), app.getCacheDir().getPath(), null, status.getClassLoader());
    System.out.println("plug-in loader=" + plugin);

    HostPlugin hostPlugin = new HostPlugin();
    status.register(hostPlugin);
    Intent intent = new Intent("host.action.PLUGIN").putExtra("name", "map").putExtra("start", 1200L).putExtra("on", true);
    app.sendBroadcast(intent, "host.permission.PLUGIN");
    // Idling the main looper delivers the queued broadcast to registered receivers before
    // unregister runs; without it, delivery could be deferred past the unregister.
    shadowOf(Looper.getMainLooper()).idle();
    status.unregister(hostPlugin);
    // The same intent is sent again after unregister, and the looper is drained again, so any
    // report printed here would come from a receiver still registered.
    app.sendBroadcast(intent, "host.permission.PLUGIN");
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("after unregister: no report");
  }
}
