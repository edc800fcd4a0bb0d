/*
 * Bridges the platform LocationManager to the app's callback interfaces: GPS and passive fixes,
 * satellite status, NMEA sentences, raw GNSS measurements with their clock, and navigation
 * messages. The constructor builds the platform listeners once, choosing the GnssStatus and
 * OnNmeaMessageListener variants on API 24 and later and the GpsStatus variants below it. Each
 * register method then stores the app callback in a field and attaches the matching platform
 * listener. Incoming platform data is converted by the build methods into Amap beans before being
 * forwarded. The latest satellite list and measurement pair are cached for getSatellites and
 * getExtraObjects. Location, measurement, navigation and NMEA each keep one callback that a new
 * registration replaces, while status callbacks are kept in a list.
 */
package app.location.provider;

import android.Manifest;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementRequest;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapGnssNavigation;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.api.GnssProvider;
import app.location.api.LocationCallback;
import app.location.api.MeasurementsCallback;
import app.location.api.NavigationCallback;
import app.location.api.NmeaCallback;
import app.location.api.StatusCallback;
import app.location.dim.Api30Compat;
import app.location.dim.FakeHuaweiDimLocator;
import app.location.dim.HuaweiDimLocator;
import app.location.dim.VivoDimLocator;
import handler.LooperHandle;
import app.location.system.LocationDiagnostics;
import app.log.Logger;
import app.net.DeviceSupport;
import app.net.ReflectionUtil;
import app.net.StringUtils;
import app.scene.DataReporter;
import app.stats.StatsReporter;
import report.ReportSink;
import util.ExecutorHolder;
import util.PermissionUtil;
import util.SystemServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 系统GPS提供者，使用系统LocationManager
 * <p>
 * 实现GnssProvider接口，通过系统GPS硬件获取位置信息，
 * 并转发卫星状态、NMEA、GNSS测量和导航电文回调。
 */
public class SystemGnssProvider implements GnssProvider {

    private static final String TAG = "sysgnssprd";

    /**
     * One slot per stream, overwritten by each register call; the platform listeners read these
     * fields on every event, so a null slot drops that stream's data without error.
     */
    public LocationCallback locationCallback;
    public LocationCallback passiveCallback;
    public MeasurementsCallback measurementsCallback;
    public NavigationCallback navigationCallback;
    public NmeaCallback nmeaCallback;
    /** Each registered status callback is served until it unregisters. */
    public final List<StatusCallback> statusCallbacks = new CopyOnWriteArrayList<>();
    /** The last satellite status, and the last measurements with their clock, while listened to. */
    public volatile List<AmapSatellite> satellites;
    /**
     * A two-element array, index 0 the List of AmapGnssMeasurement and index 1 the AmapGnssClock,
     * replaced as a whole per event so a reader never pairs one event's list with another event's
     * clock.
     */
    public volatile Object[] measurements;
    /**
     * Bound to the worker looper's thread; the vendor refresh tasks, API 24+ NMEA, navigation
     * messages and non-full-tracking measurements all run on it.
     */
    public Handler handler;
    public boolean filterGps;//过滤gps的开关
    /**
     * Passed back into getGpsStatus on each pre-API-24 event so the platform can refill the same
     * object; it keeps its previous value when that call throws SecurityException.
     */
    public GpsStatus gpsStatus;//gps卫星状态信息
    /**
     * Set by registerMeasurementsCallback and cleared by unregisterMeasurementsCallback;
     * restartUpdates reads it to decide whether measurements must be registered again.
     */
    public boolean measurementsActive;//标志变量，GNSS测量是否活动
    /**
     * Set only after requestLocationUpdates returns without throwing and cleared after
     * removeUpdates succeeds; isGpsRequesting reports it.
     */
    public boolean gpsUpdatesActive = false;

    /**
     * Threshold in seconds read from config key timeAlign, defaulting to this field's initial 0,
     * which leaves fix tick times as reported. A positive value replaces a tick time at least that
     * many seconds away from the monotonic clock, and -1 replaces it on every fix.
     */
    public long timeAlign;//时间校准

    /**
     * Set from config key locExtras (1 by default gives true); when true, buildLocation records
     * the names of the fix's extras keys.
     */
    public boolean extrasEnabled = true;
    /**
     * Empty means fixes are only debug-logged with throttling; "#" records every fix, and any
     * other value records fixes only when it contains the current log tag wrapped in "#".
     */
    public String sysRecScene;

    //location listener
    //如果定位提供者不是GPS，方法返回时不做任何操作，直接返回方法
    public LocationListener gpsListener = new LocationListener() {
        //处理定位变化事件
        private long lastLogTime = 0;
        // Reused for each recorded fix and cleared with setLength(0) first, so no text from the
        // previous fix carries over.
        private StringBuilder sb = new StringBuilder();
        @Override
        public void onLocationChanged(Location location) {
            if (location == null ||
                    !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                return;
            }

            // 记录接收到的GPS定位
            StatsReporter.report(DataReporter.isPrimaryEnabled() ? 102211 : 102206);

            // 记录GPS定位
            if (DataReporter.isSecondaryEnabled()) {
                StatsReporter.report(DataReporter.secondaryMode ? 102311 : 102306);
            }

            // Stays null when no location callback is registered, and then the record line below
            // omits the type, subtype and satellite count fields.
            AmapLocation amapLocation = null;
            //notify
            if (locationCallback != null) {
                amapLocation = buildLocation(location);//构建位置对象
                locationCallback.onLocation(amapLocation);
                ReportSink.record(1L, amapLocation);
            }
            if (!StringUtils.isEmpty(sysRecScene)) {
                // Example: sysRecScene "#a#b#" with logTag "b" matches because it contains "#b#",
                // while logTag "c" does not; the single value "#" matches every tag.
                if (sysRecScene.equals("#") || sysRecScene.contains("#" + DataReporter.logTag + "#")) {
                    sb.setLength(0);
                    sb.append(SystemClock.elapsedRealtime()).append("#");
                    sb.append(System.currentTimeMillis()).append("#");
                    sb.append(location.getTime()).append("#");
                    // Coordinates are scaled by 1E6 and cast to int, which drops the fraction:
                    // longitude 120.25 is written as 120250000.
                    sb.append((int)(location.getLongitude()*1E6)).append("#");
                    sb.append((int)(location.getLatitude()*1E6)).append("#");
                    sb.append(location.getAccuracy()).append("#");
                    sb.append(location.getSpeed()).append("#");
                    sb.append(location.getBearing()).append("#");
                    if (amapLocation != null) {
                        sb.append(amapLocation.getType()).append("#");
                        sb.append(amapLocation.getSubType()).append("#");
                        sb.append(amapLocation.getOptAttr("satelliteCount")).append("#");
                    }
                    StatsReporter.report(110169, sb.toString().getBytes());
                }
            } else {
                // Without a record scene, a debug line is written at most once per 10 s of elapsed
                // realtime; lastLogTime starts at 0 and is compared against time since boot.
                if (SystemClock.elapsedRealtime() - lastLogTime >= 10000) {//采用间隔，10秒打印一次日志
                    Logger.debug(TAG, "rec gps:" + location.getLatitude()
                            + "," + location.getLongitude() + "," + location.getTime());
                    lastLogTime = SystemClock.elapsedRealtime();
                }
            }
            StatsReporter.recordThrottled(110122, null, 20000);
        }
        //提供者状态变化时做出响应
        @Override
        public void onProviderDisabled(String provider) {
            // Provider state changes go only to locationCallback, and onStatusChanged below drops
            // the extras bundle.
            if (locationCallback != null) {
                locationCallback.onProviderDisabled(provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (locationCallback != null) {
                locationCallback.onProviderEnabled(provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (locationCallback != null) {
                locationCallback.onStatusChanged(provider, status);
            }
        }
    };

    /**
     * Listens to the passive provider but forwards only fixes whose provider is GPS, converted by
     * the same buildLocation that gpsListener uses.
     */
    public LocationListener passiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            //如果定位为空或者提供者不是GPS，则不做任何响应
            if (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                //被动定位回调有值，且定位信息构建成功时，做出响应
                if (passiveCallback != null) {
                    AmapLocation amapLocation = buildLocation(location);
                    if (amapLocation != null) {
                        passiveCallback.onLocation(amapLocation);
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (passiveCallback != null) {
                passiveCallback.onProviderDisabled(provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (passiveCallback != null) {
                passiveCallback.onProviderEnabled(provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (passiveCallback != null) {
                passiveCallback.onStatusChanged(provider, status);
            }
        }
    };

    /**
     * The handler is created first because the vendor refresh tasks are posted to it. Only the
     * first vendor branch whose check passes posts a task, and applyCompatCallbacks repeats the
     * same chain later.
     */
    public SystemGnssProvider() {
        handler = new Handler(ExecutorHolder.getLooper(ExecutorHolder.getHandlerThread(AppContext.workerLooper)));

        if (DeviceSupport.isXiaomi() && Api30Compat.isDimAvailable()) {
            // Posted rather than run inline, so the refresh runs on the worker thread instead of
            // the thread building this provider.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Api30Compat.refreshApproximateLocation();
                }
            });
        } else if (DeviceSupport.isVivo() && VivoDimLocator.isDimAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VivoDimLocator.refreshApproximateLocation();
                }
            });
        } else if (DeviceSupport.isHuawei() && HuaweiDimLocator.isDimSupported()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HuaweiDimLocator.refreshApproximateLocation();
                }
            });
        } else if (FakeHuaweiDimLocator.isFakeHuawei() && FakeHuaweiDimLocator.isDimAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FakeHuaweiDimLocator.refreshApproximateLocation();
                }
            });
        }

        // API 24 起支持 GnssStatus.Callback 和 OnNmeaMessageListener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//N为24
            // Exactly one of gnssStatusCallback and gpsStatusListener is created, chosen by SDK
            // level; registerStatusCallback and unregisterStatusCallback pick the same one with
            // the same test.
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    handleGnssStatus(status);
                }
                @Override
                public void onStarted() {
                    notifyStarted();
                }
                @Override
                public void onStopped() {
                    notifyStopped();
                }
                @Override
                public void onFirstFix(int ttff) {
                    notifyFirstFix(ttff);
                }
            };
        } else {
            gpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // The legacy listener receives only an event code, so first-fix and satellite
                    // events fetch the status from LocationManager; a null status skips the
                    // notification.
                    if (event == GpsStatus.GPS_EVENT_STARTED) {
                        notifyStarted();
                    } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
                        notifyStopped();
                    } else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
                        try {
                            gpsStatus = SystemServices.getLocationManager().getGpsStatus(gpsStatus);
                        } catch (SecurityException e) {
                            Logger.error(TAG, "", e);
                        }
                        if (gpsStatus != null) {
                            notifyFirstFix(gpsStatus.getTimeToFirstFix());
                        }
                    } else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                        try {
                            gpsStatus = SystemServices.getLocationManager().getGpsStatus(gpsStatus);
                        } catch (SecurityException e) {
                            Logger.error(TAG, "", e);
                        }
                        if (gpsStatus != null) {
                            handleGpsStatus(gpsStatus.getSatellites());
                        }
                    }
                }
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both NMEA variants pass into notifyNmea, so callers see the same timestamp-first
            // call on every API level.
            nmeaMessageListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    notifyNmea(timestamp, message);
                }
            };
        } else {
            nmeaListener = new GpsStatus.NmeaListener() {
                @Override
                public void onNmeaReceived(long timestamp, String nmea) {
                    notifyNmea(timestamp, nmea);
                }
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Measurement and navigation callbacks are created only on API 24 and later; below it
            // these fields stay null and their register methods return false.
            gnssMeasurementsCallback = new GnssMeasurementsEvent.Callback() {
                @Override
                public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {
                    // Events arriving while no measurements callback is set are dropped, not
                    // cached.
                    if (eventArgs == null || measurementsCallback == null) {
                        return;
                    }
                    //构建测量组和时钟，调用onMeasurement回调
                    List<AmapGnssMeasurement> measurements = buildMeasurements(eventArgs.getMeasurements());//转为AMap内部数据结构
                    AmapGnssClock clock = buildClock(eventArgs.getClock());//封装原始卫星时钟
                    // The cache is updated before the callback runs, so a getExtraObjects call
                    // made from inside onMeasurements already sees this event.
                    SystemGnssProvider.this.measurements = new Object[]{measurements, clock};
                    measurementsCallback.onMeasurements(measurements, clock);
                    ReportSink.record(0x8l, clock, measurements);
                }

                @Override
                public void onStatusChanged(int status) {
                    if (measurementsCallback != null) {
                        measurementsCallback.onStatusChanged(status);
                    }
                }
            };
        }
        //用于接收GNSS导航电文
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            navMessageCallback = new GnssNavigationMessage.Callback() {
                @Override
                public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
                    // A null event or a missing navigation callback drops the message without
                    // conversion.
                    if (event != null && navigationCallback != null) {
                        navigationCallback.onNavigation(buildNavigation(event));
                    }
                }

                @Override
                public void onStatusChanged(int status) {
                    if (navigationCallback != null) {
                        navigationCallback.onStatusChanged(status);
                    }
                }
            };
        }
        //根据配置系统，获取特定数据
        timeAlign = ConfigProvider.ConfigStore.getInstance().getLong("timeAlign", timeAlign);
        // Config is read once here, so later config changes do not reach a provider that already
        // exists.
        sysRecScene = ConfigProvider.ConfigStore.getInstance().getString("sysrecscene", "");
        extrasEnabled = ConfigProvider.ConfigStore.getInstance().getInt("locExtras", 1) == 1;
    }

    /**
     * Either fine or coarse permission is enough here. The callback is stored before registering,
     * and its min time and distance set the update rate on the looper chosen by config. Any
     * exception, including one from a null callback, returns false and leaves gpsUpdatesActive
     * unchanged.
     */
    @Override
    public boolean requestGpsUpdates(LocationCallback callback, LooperHandle config) {
        // 首先检查定位权限
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtil.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Logger.warn(TAG, "requestGnssUpdates: no loc permission");
            return false;
        }
        //记录回调
        locationCallback = callback;

        try {
            //注册GPS定位更新，按最小时间、距离回调gpsListener，回调在config对应线程的Looper上执行
            SystemServices.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    locationCallback.getMinTimeMs(), (float) locationCallback.getMinDistance(), gpsListener,
                    ExecutorHolder.getLooper(ExecutorHolder.getHandlerThread(config)));

            StatsReporter.report(110143,
                    ("system gps request:" + locationCallback.getMinTimeMs()
                            + "," + locationCallback.getMinDistance()).getBytes());
            gpsUpdatesActive = true;
        } catch (Exception e) {
            Logger.error(TAG, "system gps request error", e);
            return false;
        }

        return true;
    }

    /**
     * Uses the same permission rule as GPS updates; passiveListener then narrows the passive
     * stream down to GPS fixes only.
     */
    @Override
    public boolean requestPassiveUpdates(LocationCallback callback, LooperHandle config) {
        // 首先检查定位权限
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtil.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Logger.warn(TAG, "requestPassiveUpdates: no loc permission");
            return false;
        }
        //记录回调
        passiveCallback = callback;

        try {
            //注册被动定位更新，指定最小时间、距离、监听器和线程
            SystemServices.getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    callback.getMinTimeMs(), (float)callback.getMinDistance(), passiveListener,
                    ExecutorHolder.getLooper(ExecutorHolder.getHandlerThread(config)));
            StatsReporter.report(110144, "1".getBytes());
        } catch (Exception e) {
            Logger.error(TAG, "", e);
            return false;
        }

        return true;
    }

    /**
     * The callback only supplies the report text; gpsListener is removed regardless of which
     * callback is passed in.
     */
    @Override
    public boolean removeGpsUpdates(LocationCallback callback) {
        try {
            SystemServices.getLocationManager().removeUpdates(gpsListener);
            StatsReporter.report(110143,
                    ("system gps remove:" + callback.getMinTimeMs()
                            + "," + callback.getMinDistance()).getBytes());
            gpsUpdatesActive = false;
        } catch (Exception e) {
            Logger.error(TAG, "system gps remove error", e);
            return false;
        }

        return true;
    }

    /**
     * Only the platform listener is removed; passiveCallback keeps its value.
     */
    @Override
    public boolean unregisterPassiveUpdates(LocationCallback callback) {
        try {
            SystemServices.getLocationManager().removeUpdates(passiveListener);
            StatsReporter.report(110144, "2".getBytes());
        } catch (Exception e) {
            Logger.error(TAG, "", e);
            return false;
        }

        return true;
    }

    /**
     * Any exception from the system service gives false instead of propagating;
     * isGpsProviderEnabled below follows the same rule for GPS.
     */
    @Override
    public boolean isNetworkProviderEnabled() {
        try {
            //从systemServices
            return SystemServices.getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return false;
    }

    @Override
    public boolean isGpsProviderEnabled() {
        try {
            return SystemServices.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return false;
    }

    @Override
    public boolean isGpsRequesting() {
        return gpsUpdatesActive;
    }

    public GnssStatus.Callback gnssStatusCallback;
    public GpsStatus.Listener gpsStatusListener;

    public OnNmeaMessageListener nmeaMessageListener;
    public GpsStatus.NmeaListener nmeaListener;

    public GnssMeasurementsEvent.Callback gnssMeasurementsCallback;

    public GnssNavigationMessage.Callback navMessageCallback;

    @Override
    public String[] getDebugInfo(long flag) {
        return new String[0];
    }

    /**
     * Posts at most one refresh to handler, checking vendors in the same order as the constructor:
     * Xiaomi, Vivo, Huawei, then the FakeHuaweiDimLocator check.
     */
    @Override
    public void applyCompatCallbacks() {
        if (DeviceSupport.isXiaomi() && Api30Compat.isDimAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Api30Compat.refreshApproximateLocation();
                }
            });
        } else if (DeviceSupport.isVivo() && VivoDimLocator.isDimAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VivoDimLocator.refreshApproximateLocation();
                }
            });
        } else if (DeviceSupport.isHuawei() && HuaweiDimLocator.isDimSupported()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HuaweiDimLocator.refreshApproximateLocation();
                }
            });
        } else if (FakeHuaweiDimLocator.isFakeHuawei() && FakeHuaweiDimLocator.isDimAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FakeHuaweiDimLocator.refreshApproximateLocation();
                }
            });
        }
    }

    /**
     * Needs fine permission. A callback is added once, since contains filters duplicates, and it
     * stays in the list even when platform registration fails or throws. The platform listener is
     * registered again on every call, on a new Handler over the worker looper; config is not used.
     */
    @Override
    public boolean registerStatusCallback(StatusCallback callback, LooperHandle config) {
        // 首先检查定位权限
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.warn(TAG, "registerSatelliteStatusCallback: no loc permission");
            return false;
        }
        //记录回调
        if (!statusCallbacks.contains(callback)) {
            statusCallbacks.add(callback);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//24
                if (gnssStatusCallback != null) {//注册一个GnssStatus Listener
                    return SystemServices.getLocationManager()
                            .registerGnssStatusCallback(gnssStatusCallback, new Handler(ExecutorHolder.getLooper(ExecutorHolder.getHandlerThread(AppContext.workerLooper))));
                }
            } else {
                if (gpsStatusListener != null) {
                    return SystemServices.getLocationManager().addGpsStatusListener(gpsStatusListener);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }

        return false;
    }

    /**
     * Iterates the copy-on-write list, so a callback may unregister during the loop without
     * disturbing the iteration; notifyStarted and notifyStopped rely on the same property.
     */
    public final void notifyFirstFix(int ttffMs) {
        for (StatusCallback statusCallback : statusCallbacks) {
            statusCallback.onFirstFix(ttffMs);
        }
    }

    /**
     * With no status callbacks the list is not cached, so getSatellites stays null. Otherwise the
     * cache is set before the callbacks run.
     */
    public final void notifySatellites(int usedInFixCount, float cn0, List<AmapSatellite> satellites) {
        if (statusCallbacks.isEmpty()) {
            return;
        }
        this.satellites = satellites;
        for (StatusCallback statusCallback : statusCallbacks) {
            statusCallback.onSatelliteChanged(usedInFixCount, cn0, satellites);
        }
        ReportSink.record(16L, usedInFixCount, cn0, satellites);
    }

    /**
     * Always returns true; a failed unregister is only logged. NMEA, measurement and navigation
     * removal behave the same way. The system listener goes with the last status callback.
     */
    @Override
    public boolean unregisterStatusCallback(StatusCallback callback) {
        // Removing a callback that was never added leaves the list unchanged and still falls
        // through to the emptiness check.
        statusCallbacks.remove(callback);
        if (!statusCallbacks.isEmpty()) {
            return true;
        }
        // Clearing the cache here is what makes getSatellites return null once no status callback
        // remains.
        satellites = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (gnssStatusCallback != null) {//取消注册
                    SystemServices.getLocationManager().unregisterGnssStatusCallback(gnssStatusCallback);
                }
            } else {
                if (gpsStatusListener != null) {
                    SystemServices.getLocationManager().removeGpsStatusListener(gpsStatusListener);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }

        return true;
    }

    /**
     * Takes the timestamp first, unlike OnNmeaMessageListener's message-first order; both platform
     * listeners call it in this order.
     */
    public final void notifyNmea(long timestamp, String nmea) {
        if (nmeaCallback != null) {
            nmeaCallback.onNmeaReceived(timestamp, nmea);
        }
    }

    /**
     * Needs fine permission; config is ignored and API 24+ messages arrive on handler. Below API
     * 24 the legacy listener is added by reflection, and true is returned whenever that call does
     * not throw.
     */
    @Override
    public boolean addNmeaListener(NmeaCallback callback, LooperHandle config) {
        // 首先检查定位权限
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.warn(TAG, "addNmeaListener: no loc permission");
            return false;
        }
        //记录回调
        nmeaCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//24
            if (nmeaMessageListener != null) {//注册一个NMEA消息监听器以接收NMEA消息
                try {
                    return SystemServices.getLocationManager().addNmeaListener(
                            nmeaMessageListener, handler);
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        } else {
            if (nmeaListener != null) {
                try {
                    ReflectionUtil.invokeMethod(SystemServices.getLocationManager(),
                            "addNmeaListener", nmeaListener);
                    return true;
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        return false;
    }

    /**
     * Only the platform listener is removed; nmeaCallback keeps its value and the method returns
     * true even when removal throws.
     */
    @Override
    public boolean removeNmeaListener(NmeaCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (nmeaMessageListener != null) {
                try {
                    SystemServices.getLocationManager().
                            removeNmeaListener(nmeaMessageListener);
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        } else {
            if (nmeaListener != null) {
                try {
                    ReflectionUtil.invokeMethod(SystemServices.getLocationManager(),
                            "removeNmeaListener", nmeaListener);
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        return true;
    }

    /**
     * measurementsActive and the cached pair are cleared before the platform callback is removed,
     * so getExtraObjects returns null from here on even if removal throws.
     */
    @Override
    public boolean unregisterMeasurementsCallback(MeasurementsCallback callback) {
        measurementsActive = false;
        measurements = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//24
            if (gnssMeasurementsCallback != null) {
                try {
                    //取消注册
                    SystemServices.getLocationManager().unregisterGnssMeasurementsCallback(gnssMeasurementsCallback);
                    Logger.debug(TAG, "remove rgm");
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        return true;
    }

    /**
     * Needs fine permission; config is ignored. Returns false below API 24, when no platform
     * callback exists, or when registration throws.
     */
    @Override
    public boolean registerMeasurementsCallback(MeasurementsCallback callback, LooperHandle config) {
        // 首先检查定位权限
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.warn(TAG, "registerGnssMeasurementsCallback: no loc permission");
            return false;
        }
        //记录回调
        measurementsCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//24
            if (gnssMeasurementsCallback != null) {
                try {
                    // With API 31+ and config gnss_full_tracking true, a full-tracking request is
                    // registered on the shared executor instead of handler. measurementsActive is
                    // set after that call here, but before the call in the plain branch, so an
                    // exception there leaves it true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && ConfigProvider.ConfigStore.getInstance().getBoolean("gnss_full_tracking", false)) {
                        NoOpHelper.doNothing();
                        GnssMeasurementRequest.Builder builder = GnssRequestFactory
                                .newBuilder().setFullTracking(true);
                        boolean ret = SystemServices.getLocationManager()
                                .registerGnssMeasurementsCallback(builder.build(), ExecutorHolder.getExecutor(), gnssMeasurementsCallback);
                        measurementsActive = true;
                        Logger.debug(TAG, "request rgm full");
                        return ret;
                    } else {
                        measurementsActive = true;
                        boolean ret = SystemServices.getLocationManager()
                                .registerGnssMeasurementsCallback(gnssMeasurementsCallback, handler);
                        Logger.debug(TAG, "request rgm");
                        return ret;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        return false;
    }

    /**
     * Needs fine permission; config is ignored and messages arrive on handler. Returns false below
     * API 24 or when registration throws.
     */
    @Override
    public boolean registerNavigationCallback(NavigationCallback callback, LooperHandle config) {
        // 首先检查定位权限
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.warn(TAG, "registerGnssNavigationMessageCallback: no loc permission");
            return false;
        }
        //记录回调
        navigationCallback = callback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//24
            if (navMessageCallback != null) {
                try {
                    return SystemServices.getLocationManager().
                            registerGnssNavigationMessageCallback(navMessageCallback, handler);
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        return false;
    }

    /**
     * navigationCallback keeps its value after the platform callback is removed, and the result is
     * true even when removal throws.
     */
    @Override
    public boolean unregisterNavigationCallback(NavigationCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (navMessageCallback != null) {
                try {
                    SystemServices.getLocationManager().
                            unregisterGnssNavigationMessageCallback(navMessageCallback);
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        }

        return true;
    }

    @Override
    public int getPowerLevel(int usedSvCount, int visibleSvCount) {
        return 0;
    }

    /**
     * The last satellite status while a status callback is registered; null, not an empty list,
     * before the first and after the last callback unregisters.
     */
    @Override
    public List<AmapSatellite> getSatellites() {
        return satellites;
    }

    @Override
    public Object[] getExtraObjects() {
        // Returns the cached two-element array or null; callers cast index 0 and index 1
        // themselves.
        return measurements;
    }

    /**
     * Both this hash and describe identify gpsListener, not the provider object itself.
     */
    @Override
    public int getListenerHash() {
        return System.identityHashCode(gpsListener);
    }

    @Override
    public String describe() {
        return gpsListener.getClass().getName() + "@" + System.identityHashCode(gpsListener);
    }

    private void notifyStarted() {//通告GNSS已启动
        for (StatusCallback statusCallback : statusCallbacks) {
            statusCallback.onStarted();
        }
    }

    private void notifyStopped() {//通告GNSS已停止
        for (StatusCallback statusCallback : statusCallbacks) {
            statusCallback.onStopped();
        }
    }

    /**
     * 处理 GnssStatus（API 24+），转换卫星状态并通知回调
     * @param status 系统 GnssStatus
     */
    public final void handleGnssStatus(GnssStatus status) {
        // Every satellite goes into the list, but only those with C/N0 above 0 count toward the
        // average. Example: C/N0 values 30, 40 and 0 give satelliteCount 2 and aveCn0 35; if all
        // are 0, the average stays 0. A status with no satellites returns before notifySatellites,
        // so the cached list keeps its previous value.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || status == null)
                return;

            int count = status.getSatelliteCount();
            if (count == 0)
                return;

            float aveCn0 = 0;
            int satelliteCount = 0;
            int svUsedInFix = 0;
            List<AmapSatellite> satellites = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                boolean hasCarrierFrequency = false;
                float carrierFrequencyHz = 0;
                // Carrier frequency queries need API 26; below it each satellite is built with
                // hasCarrierFrequency false and 0 Hz.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hasCarrierFrequency = status.hasCarrierFrequencyHz(i);
                    carrierFrequencyHz = status.getCarrierFrequencyHz(i);
                }
                AmapSatellite satellite = new AmapSatellite(status.getConstellationType(i),
                        status.getSvid(i), status.getCn0DbHz(i), status.usedInFix(i),
                        status.getElevationDegrees(i), status.getAzimuthDegrees(i),
                        status.hasEphemerisData(i), status.hasAlmanacData(i),
                        hasCarrierFrequency, carrierFrequencyHz);
                satellites.add(satellite);

                // usedInFix is counted apart from C/N0, so a satellite with C/N0 0 still raises
                // svUsedInFix.
                if (status.usedInFix(i)) {
                    svUsedInFix += 1;
                }
                if (status.getCn0DbHz(i) > 0) {
                    satelliteCount++;
                    aveCn0 += status.getCn0DbHz(i);
                }
            }

            if (satelliteCount != 0) {
                aveCn0 = (aveCn0 / satelliteCount);
            }
            notifySatellites(svUsedInFix, aveCn0, satellites);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * 处理 GpsStatus（API 23-，旧版卫星状态接口）
     * @param gpsSatellites 系统 GpsSatellite 集合
     */
    public final void handleGpsStatus(Iterable<GpsSatellite> gpsSatellites) {
        // Legacy GpsSatellite has no constellation or carrier data, so each bean gets
        // constellation 0, no carrier frequency and its SNR in the C/N0 slot. Null entries are
        // skipped. Unlike handleGnssStatus, an empty iterable still notifies, with an empty list
        // and an average of 0.
        if (gpsSatellites == null)
            return;

        try {
            int svUsedInFix = 0;
            float aveCn0 = 0;
            int satelliteCount = 0;
            List<AmapSatellite> satellites = new ArrayList<>();
            for (GpsSatellite gpsSatellite : gpsSatellites) {
                if (gpsSatellite == null)
                    continue;

                AmapSatellite satellite = new AmapSatellite(0,
                        gpsSatellite.getPrn(), gpsSatellite.getSnr(), gpsSatellite.usedInFix(),
                        gpsSatellite.getElevation(), gpsSatellite.getAzimuth(),
                        gpsSatellite.hasEphemeris(), gpsSatellite.hasAlmanac(),
                        false, 0);
                satellites.add(satellite);

                if (gpsSatellite.usedInFix()) {
                    svUsedInFix += 1;
                }
                if (gpsSatellite.getSnr() > 0) {
                    satelliteCount++;
                    aveCn0 += gpsSatellite.getSnr();
                }
            }

            if (satelliteCount != 0) {
                aveCn0 = (aveCn0 / satelliteCount);
            }
            notifySatellites(svUsedInFix, aveCn0, satellites);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    // ================ 数据构建 ================

    /**
     * 将系统定位变化事件转为AMap定位数据
     */
    public final AmapLocation buildLocation(Location location) {
        // Always returns a bean. If reading the fix throws, the fields set before the failure are
        // kept and the rest keep their defaults.
        AmapLocation a = new AmapLocation(LocationManager.GPS_PROVIDER, 0, -999);
        try {
            a.setLatitude(location.getLatitude());
            a.setLongitude(location.getLongitude());
            a.setLocationUtcTime(location.getTime());
            a.setLocationTickTime(location.getElapsedRealtimeNanos());
            long now = AppContext.monotonicClock.now();
            // Example with timeAlign 5: now 100000 and a fix at 90000000000 ns (90000 ms) differ
            // by 10000 ms, which is 10 s, so the tick time becomes now times 1000000. A 4999 ms
            // gap divides to 4 and is kept. With -1 the test always passes.
            if (timeAlign > 0 || timeAlign == -1) {
                if (Math.abs(now - (location.getElapsedRealtimeNanos()/1000000)) / 1000 >= timeAlign) {
                    a.setLocationTickTime(now * 1000000);
                }
            }
            a.putOptAttr("gnss_first_rec_time", now);
            a.setAltitude(location.getAltitude());
            a.setAccuracy(location.getAccuracy());

            // Vendor approximate-location modes replace the reported accuracy; the Vivo check runs
            // second, so its value wins if both conditions hold.
            if (DeviceSupport.isXiaomi() && Api30Compat.isApproximateLocationAllowed()) {
                a.setAccuracy(Api30Compat.getApproximateAccuracy());
            }

            if (DeviceSupport.isVivo() && VivoDimLocator.isApproximateLocationAllowed()) {
                a.setAccuracy(VivoDimLocator.parseFlAccuracy(location.getExtras()));
            }

            a.setBearing(location.getBearing());
            a.setSpeed(location.getSpeed());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                a.setBearingAccuracyDegrees(location.getBearingAccuracyDegrees());
                a.setSpeedAccuracyMetersPerSecond(location.getSpeedAccuracyMetersPerSecond());
                a.setVerticalAccuracyMeters(location.getVerticalAccuracyMeters());
            }
            Bundle extras = location.getExtras();
            if (extras != null) {
                try {
                    // The count is cast to byte, so values above 127 wrap: 200 is stored as -56. A
                    // missing key gives 0.
                    a.putOptAttr("satelliteCount", (byte) extras.getInt("satellites", 0));
                    if (DeviceSupport.isHuawei() || DeviceSupport.isHonor()) {
                        // Worked cases: 128 gives subtype 768; 2 or 6 give 770 (bit 2 set, bit 1
                        // clear); 3 and the default -1 have bit 1 set and leave the subtype
                        // unchanged.
                        int sourceType = extras.getInt("SourceType", -1);
                        if (sourceType == 128) {
                            a.setSubType(3 * 256);
                        } else if ((sourceType & 2) == 2 && (sourceType & 1) != 1) {
                            a.setSubType(3 * 256 + 2);
                        }
                    }

                    if (extrasEnabled) {
                        // Example: keys satellites and SourceType give
                        // "oe_satellites#oe_SourceType#" in keySet order. Empty extras give an
                        // empty string, which is not stored, and longer text is cut to 1000
                        // characters.
                        StringBuilder sb = new StringBuilder();
                        Set<String> keys = extras.keySet();
                        for (String key : keys) {
                            sb.append("oe_").append(key).append("#");
                        }
                        String eks = sb.toString();
                        if (!StringUtils.isEmpty(eks)) {
                            a.putOptAttr("extrasKeys", eks.length() > 1000 ? eks.substring(0, 1000) : eks);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
            a.setDiagnosisType(LocationDiagnostics.isDiagnosable(location) ? 1 : 0);
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }

        return a;
    }

    /**
     * 将GNSS原始测量转为AMap卫星测量
     */
    public final List<AmapGnssMeasurement> buildMeasurements(Collection<GnssMeasurement> gnssMeasurements) {
        // Returns an empty list for null input or below API 24. Optional values are copied only
        // when the platform reports them present and not NaN, each setting its own flag bit on the
        // bean so readers can tell a real value from a default. If conversion throws partway, the
        // measurements already converted are returned.
        List<AmapGnssMeasurement> amapGnssMeasurements = new ArrayList<>();

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || gnssMeasurements == null) {
                return amapGnssMeasurements;
            }

            for (GnssMeasurement measurement : gnssMeasurements) {
                AmapGnssMeasurement m = new AmapGnssMeasurement();
                m.describeContents = measurement.describeContents();
                if (measurement.getAccumulatedDeltaRangeMeters() != Double.MIN_VALUE) {
                    m.accumulatedDeltaRangeMeters = measurement.getAccumulatedDeltaRangeMeters();
                }
                m.accumulatedDeltaRangeState = measurement.getAccumulatedDeltaRangeState();
                if (measurement.getAccumulatedDeltaRangeUncertaintyMeters() != Double.MIN_VALUE) {
                    m.accumulatedDeltaRangeUncertaintyMeters = measurement.
                            getAccumulatedDeltaRangeUncertaintyMeters();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (measurement.hasAutomaticGainControlLevelDb() &&
                            !Double.isNaN(measurement.getAutomaticGainControlLevelDb())) {
                        m.setFlag(0x2000);
                        m.automaticGainControlLevelDb = measurement.
                                getAutomaticGainControlLevelDb();
                    }
                }
                if (measurement.hasCarrierFrequencyHz() &&
                        !Float.isNaN(measurement.getCarrierFrequencyHz())) {
                    m.setFlag(0x200);
                    m.carrierFrequencyHz = measurement.getCarrierFrequencyHz();
                }
                if (measurement.hasCarrierCycles() &&
                        measurement.getCarrierCycles() != Long.MIN_VALUE) {
                    m.setFlag(0x400);
                    m.carrierCycles = measurement.getCarrierCycles();
                }
                if (measurement.hasCarrierPhase() &&
                        !Double.isNaN(measurement.getCarrierPhase())) {
                    m.setFlag(0x800);
                    m.carrierPhase = measurement.getCarrierPhase();
                }
                if (measurement.hasCarrierPhaseUncertainty() &&
                        !Double.isNaN(measurement.getCarrierPhaseUncertainty())) {
                    m.setFlag(0x1000);
                    m.carrierPhaseUncertainty = measurement.getCarrierPhaseUncertainty();
                }
                if (measurement.getCn0DbHz() != Double.MIN_VALUE) {
                    m.cn0DbHz = measurement.getCn0DbHz();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (measurement.hasCodeType()) {
                        m.setFlag(0x4000);
                        // A code type of UNKNOWN is stored as "0"; any other string is copied as
                        // is.
                        m.codeType = "UNKNOWN".equals(measurement.getCodeType()) ? "0" : measurement.getCodeType();
                    }
                }
                m.constellationType = measurement.getConstellationType();
                m.multipathIndicator = measurement.getMultipathIndicator();
                if (measurement.getPseudorangeRateMetersPerSecond() != Double.MIN_VALUE) {
                    m.pseudorangeRateMetersPerSecond = measurement.
                            getPseudorangeRateMetersPerSecond();
                }
                if (measurement.getPseudorangeRateUncertaintyMetersPerSecond() != Double.MIN_VALUE) {
                    m.pseudorangeRateUncertaintyMetersPerSecond = measurement.
                            getPseudorangeRateUncertaintyMetersPerSecond();
                }
                m.receivedSvTimeNanos = measurement.getReceivedSvTimeNanos();
                m.receivedSvTimeUncertaintyNanos = measurement.getReceivedSvTimeUncertaintyNanos();
                if (measurement.hasSnrInDb() && !Double.isNaN(measurement.getSnrInDb())) {
                    m.setFlag(0x01);
                    m.snrInDb = measurement.getSnrInDb();
                }
                m.state = measurement.getState();
                m.svid = measurement.getSvid();
                m.timeOffsetNanos = measurement.getTimeOffsetNanos();
                amapGnssMeasurements.add(m);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }

        return amapGnssMeasurements;
    }

    /**
     * 将GNSS导航电文转为AMap导航电文数据
     */
    public final AmapGnssNavigation buildNavigation(GnssNavigationMessage message) {
        // Null input or an API below 24 gives an empty bean rather than null, so the navigation
        // callback never receives null.
        AmapGnssNavigation m = new AmapGnssNavigation();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || message == null) {
                return m;
            }

            m.data = message.getData();
            m.messageId = message.getMessageId();
            m.status = message.getStatus();
            m.submessageId = message.getSubmessageId();
            m.svid = message.getSvid();
            m.type = message.getType();
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }

        return m;
    }

    /**
     * 将GNSS原始Clock转为AMap Clock数据
     */
    public final AmapGnssClock buildClock(GnssClock clock) {
        // Uses the same present-and-not-NaN rule and per-field flag bits as buildMeasurements.
        // hardwareClockDiscontinuityCount and timeNanos are copied unconditionally, and the
        // elapsed-realtime fields need API 29.
        AmapGnssClock c = new AmapGnssClock();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || clock == null) {
                return c;
            }

            c.describeContents = clock.describeContents();
            if (clock.hasBiasNanos() && !Double.isNaN(clock.getBiasNanos())) {
                c.setFlag(0x08);
                c.biasNanos = clock.getBiasNanos();
            }
            if (clock.hasBiasUncertaintyNanos() &&
                    !Double.isNaN(clock.getBiasUncertaintyNanos())) {
                c.setFlag(0x10);
                c.biasUncertaintyNanos = clock.getBiasUncertaintyNanos();
            }
            if (clock.hasDriftNanosPerSecond() && !Double.isNaN(clock.getDriftNanosPerSecond())) {
                c.setFlag(0x20);
                c.driftNanosPerSecond = clock.getDriftNanosPerSecond();
            }
            if (clock.hasDriftUncertaintyNanosPerSecond() &&
                    !Double.isNaN(clock.getDriftUncertaintyNanosPerSecond())) {
                c.setFlag(0x40);
                c.driftUncertaintyNanosPerSecond = clock.getDriftUncertaintyNanosPerSecond();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (clock.hasElapsedRealtimeUncertaintyNanos() &&
                        !Double.isNaN(clock.getElapsedRealtimeUncertaintyNanos())) {
                    c.setFlag(0x100);
                    c.elapsedRealtimeUncertaintyNanos = clock.getElapsedRealtimeUncertaintyNanos();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (clock.hasElapsedRealtimeNanos()) {
                    c.setFlag(0x80);
                    c.elapsedRealtimeNanos = clock.getElapsedRealtimeNanos();
                }
            }
            // fullBiasNanos and leapSecond are integers, so instead of a NaN test they are skipped
            // when equal to Long.MIN_VALUE or Integer.MIN_VALUE.
            if (clock.hasFullBiasNanos() && clock.getFullBiasNanos() != Long.MIN_VALUE) {
                c.setFlag(0x04);
                c.fullBiasNanos = clock.getFullBiasNanos();
            }
            c.hardwareClockDiscontinuityCount = clock.getHardwareClockDiscontinuityCount();
            if (clock.hasLeapSecond() && clock.getLeapSecond() != Integer.MIN_VALUE) {
                c.setFlag(0x01);
                c.leapSecond = clock.getLeapSecond();
            }
            c.timeNanos = clock.getTimeNanos();
            if (clock.hasTimeUncertaintyNanos() && !Double.isNaN(clock.getTimeUncertaintyNanos())) {
                c.setFlag(0x02);
                c.timeUncertaintyNanos = clock.getTimeUncertaintyNanos();
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }

        return c;
    }

    @Override
    public void setFilterGps(boolean filter) {
        filterGps = filter;
        Logger.info(TAG, "filter gps:" + filter);
    }

    @Override
    public void restartUpdates() {
        // GPS updates restart only when a location callback is stored. Measurements restart only
        // if they were active and a callback remains. Both restart on the worker looper, not on
        // the looper first requested.
        removeGpsUpdates(locationCallback);
        // Read before unregisterMeasurementsCallback clears it; read afterwards it would always be
        // false, and measurements would never be registered again.
        boolean hadMeasurements = measurementsActive;
        unregisterMeasurementsCallback(measurementsCallback);
        if (locationCallback != null) {
            requestGpsUpdates(locationCallback, AppContext.workerLooper);
        }
        if (hadMeasurements && measurementsCallback != null) {
            registerMeasurementsCallback(measurementsCallback, AppContext.workerLooper);
        }
    }
}
