/*
 * Collects Bluetooth observations in two separate flows that share one set of permission, location
 * and adapter checks. Classic discovery runs between startScan(1) and stopScan(1): a broadcast
 * receiver posts each found device to a worker handler, which fills a map keyed by hashed MAC, and
 * stopScan hands that map to the listener. A low-latency BLE scan runs between startIbeaconScan
 * and stopIbeaconScan: its callback forwards raw results to its own HandlerThread, which buffers
 * them per address, reports smoothed iBeacon lists about once a second, prunes old entries and
 * restarts a stalled scan. A classic scan is refused while the BLE flag is set.
 */
package app.location.provider;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amap.location.support.bean.bluetooth.AmapBluetooth;
import com.amap.location.support.bean.bluetooth.AmapBluetoothBLE;
import com.amap.location.support.bean.bluetooth.AmapBluetoothIBeacon;

import app.net.AddressHash;
import scanner.BluetoothProvider;
import scanner.BluetoothScanListener;
import handler.MessageHandler;
import handler.LooperHandle;
import report.ReportSink;
import app.log.Logger;
import util.BeaconParser;
import util.PermissionUtil;
import util.SystemServices;
import app.device.AppContext;
import app.config.ConfigProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 蓝牙扫描类
 */
public class BluetoothScanner implements BluetoothProvider {

    // 扫描结果回调对象
    private BluetoothScanListener listener;
    // 蓝牙管理对象
    private BluetoothAdapter adapter;
    // BLE扫描器
    private BluetoothLeScanner leScanner;
    // 经典蓝牙扫描标识
    private boolean scanning;
    // iBeacon扫描标识
    private boolean ibeaconScanning;
    // 扫描结果，key为mac地址
    private Map<Long, AmapBluetooth> devices = new ConcurrentHashMap<>();

    // 扫描模式, 默认mix
    private String scanMode = "mix";
    // BLE结果上报监听器
    private BluetoothScanListener ibeaconListener;
    // BLE扫描回调类
    private IBeaconCallback scanCallback = new IBeaconCallback();
    // 已绑定结果列表
    private List<AmapBluetooth> cachedResults = new CopyOnWriteArrayList<>();

    /**
     * Worker-looper handler that runs found-device processing off the broadcast thread;
     * handleIntent does nothing while this is null.
     */
    private MessageHandler handler;

    public BluetoothScanner() {
        // Read once per instance: "mix", also used when the key is absent, makes getIbeaconResults
        // use getLatestIbeacons, and any other string makes it use getAveragedIbeacons.
        JSONObject configJson = ConfigProvider.ConfigStore.getInstance().getJson("indoorconfig", new JSONObject());
        scanMode = configJson.optString("ble_str", "mix");
        // The filter field is declared further down, but field initializers run before the
        // constructor body, so it is already a non-null IntentFilter here.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        handler = AppContext.handlerFactory.createHandler(AppContext.workerLooper, null);
    }

    /**
     * 填充蓝牙设备信息
     */
    private void fillDetails(BluetoothDevice device, AmapBluetooth aBluetooth, int rssi, ScanResult sr, byte[] data) {
        // Null input leaves the bean untouched; callers still store or return it.
        if (device == null || aBluetooth == null) {
            return;
        }
        try {
            // Scan timestamps are nanoseconds on the elapsedRealtime clock, so dividing by
            // 1,000,000 keeps systemTickTime in the same milliseconds base as the fallback, e.g.
            // 12,345,678,900,000 ns becomes 12,345,678 ms.
            if (sr != null && sr.getTimestampNanos() != 0L) {
                aBluetooth.systemTickTime = sr.getTimestampNanos() / 1000000;
            } else {
                aBluetooth.systemTickTime = SystemClock.elapsedRealtime();
            }
            // Zero means the caller supplied no rssi (getBondedDevices passes 0), so any value
            // already on the bean is kept.
            if (rssi != 0) {
                aBluetooth.rssi = rssi;
            }
            aBluetooth.mac = AddressHash.macToLong(device.getAddress());

            if (aBluetooth instanceof AmapBluetoothIBeacon) {
                aBluetooth.type = 10;
                if (sr != null && sr.getScanRecord() != null && !TextUtils.isEmpty(sr.getScanRecord().getDeviceName())) {
                    aBluetooth.name = sr.getScanRecord().getDeviceName();
                }
                // data is the iBeacon payload from BeaconParser.getIBeaconData; when it is null,
                // uuid, major, minor and txPower keep their defaults.
                if (null != data) {
                    ((AmapBluetoothIBeacon) aBluetooth).uuid = BeaconParser.getUuid(data);
                    ((AmapBluetoothIBeacon) aBluetooth).major = BeaconParser.getMajor(data);
                    ((AmapBluetoothIBeacon) aBluetooth).minor = BeaconParser.getMinor(data);
                    ((AmapBluetoothIBeacon) aBluetooth).txPower = data[22];
                }
                // Distance is set only when both values lie in the -127..126 window checked by
                // isValidRssi; otherwise the field is left as it was.
                if (isValidRssi(((AmapBluetoothIBeacon) aBluetooth).txPower) && isValidRssi(aBluetooth.rssi)) {
                    ((AmapBluetoothIBeacon) aBluetooth).distance = BeaconParser.calculateDistance(((AmapBluetoothIBeacon) aBluetooth).txPower, aBluetooth.rssi);
                }
            } else if (aBluetooth instanceof AmapBluetoothBLE) {
                if (sr != null) {
                    // Only fills rssi when the caller passed 0, e.g. toBluetooth given a result
                    // whose own rssi is 0.
                    if (aBluetooth.rssi == 0) {
                        aBluetooth.rssi = sr.getRssi();
                    }
                    // ScanResult.getTxPower exists from API 26, so older devices keep the default
                    // txPower.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ((AmapBluetoothBLE) aBluetooth).txPower = sr.getTxPower();
                    }
                    if (sr.getScanRecord() != null) {
                        ((AmapBluetoothBLE) aBluetooth).bytes = sr.getScanRecord().getBytes();
                    }
                }
            } else {
                // 这里读取设备信息为经典蓝牙信息
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        || PermissionUtil.hasPermission("android.permission.BLUETOOTH")) && hasConnectPermission()) {
                    // Reached on API 31+ or with the legacy BLUETOOTH permission, and only with
                    // connect permission, which hasConnectPermission reports as held below API 31;
                    // otherwise name, type and class stay unset.
                    int type = device.getType();
                    aBluetooth.name = device.getName();
                    aBluetooth.type = type;
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    if (bluetoothClass != null) {
                        aBluetooth.mainDeviceType = bluetoothClass.getMajorDeviceClass();
                        aBluetooth.subDeviceType = bluetoothClass.getDeviceClass();
                    }
                    // 判断设备是否已连接
                    aBluetooth.connected = isDeviceConnected(device);
                    // 判断是否是已绑定蓝牙设备
                    for (AmapBluetooth bondedDevice : cachedResults) {
                        // cachedResults is refilled by startScan from getBondedDevices before each
                        // discovery, so the match uses the bonded list from that round.
                        if (aBluetooth.mac == bondedDevice.mac) {
                            aBluetooth.bonded = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A SecurityException from a revoked permission lands here, leaving the bean with
            // whatever fields were set before the throw.
            Logger.error("sysblueprd", e);
        }
    }

    /**
     * 判断设备是否连接
     */
    private boolean isDeviceConnected(BluetoothDevice device) {
        try {
            // Looks up BluetoothDevice.isConnected by reflection; a missing method, a denied call
            // or a non-Boolean result all lead to false.
            Method method = BluetoothDevice.class.getDeclaredMethod("isConnected");
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(device);
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
            }
        } catch (Exception e) {
            Logger.warn("sysblueprd", e);
        }
        return false;
    }

    /**
     * Accepts -127 through 126 inclusive: -59 passes, while 127, the default rssi used in
     * handleIntent, fails.
     */
    private boolean isValidRssi(int rssi) {
        return rssi >= -127
                && rssi <= 126;
    }

    /**
     * 获取已绑定的经典蓝牙设备
     */
    @Override
    public synchronized List<AmapBluetooth> getBondedDevices() {
        // Proceeds when either the scan prerequisites or the connect permission hold, and returns
        // null only when both fail.
        if (!checkScanPrerequisites() && !hasConnectPermission()) {
            return null;
        }
        try {
            // Keyed by hashed MAC, so two bonded devices with the same hashed value collapse into
            // one entry, the later one winning.
            ConcurrentHashMap<Long, AmapBluetooth> results = new ConcurrentHashMap<>();
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    AmapBluetooth aBluetooth = new AmapBluetooth();
                    // With rssi 0 and no scan result, the timestamp comes from elapsedRealtime and
                    // the classic branch fills name, type and class.
                    fillDetails(device, aBluetooth, 0, null, null);
                    // Set after fillDetails because fillDetails marks bonded devices from
                    // cachedResults, which startScan clears just before calling here.
                    aBluetooth.bonded = true;
                    results.put(aBluetooth.mac, aBluetooth);
                }
            }
            // Returns a fresh list that the caller owns; an exception leads to the null below
            // instead.
            return new ArrayList<>(results.values());
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
        return null;
    }

    /**
     * 开始iBeacon扫描
     *
     * @param conf 扫描配置
     */
    @Override
    public boolean startIbeaconScan(BluetoothScanListener reporter, LooperHandle conf) {
        try {
            Logger.info("sysblueprd", "req ibeacon");
            if (!checkScanPrerequisites()) {
                Logger.info("sysblueprd", "iBeacon not ready");
                return false;
            }
            if (!hasBleFeature()) {
                Logger.info("sysblueprd", "iBeacon not ready");
                return false;
            }
            // The reporter is stored before the scanner is checked, so it is already in place when
            // the first results are reported.
            ibeaconListener = reporter;
            // Fetched once and cached; getBluetoothLeScanner returns null when the adapter is off,
            // which falls through to false.
            if (leScanner == null) {
                leScanner = adapter.getBluetoothLeScanner();
            }
            if (leScanner != null) {
                // The callback thread starts before startScan so that running is already true for
                // early results; its handler is created asynchronously, and onScanResult drops
                // results until it exists.
                scanCallback.startThread();
                // A null filter list accepts every advertiser, and the iBeacon split is made later
                // in toBluetoothWithRssi.
                leScanner.startScan(null,
                        new ScanSettings.Builder().setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                        scanCallback);
                // While this is true, startScan(1) refuses to begin classic discovery.
                ibeaconScanning = true;
                return true;
            }
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }

        return false;
    }

    /**
     * 停止iBeacon扫描
     */
    @Override
    public boolean stopIbeaconScan(BluetoothScanListener reporter) {
        try {
            Logger.info("sysblueprd", "remove ibeacon");
            if (checkScanPrerequisites() && hasBleFeature()) {
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                    ibeaconScanning = false;
                }
                // Stopping the thread discards queued results and the pending restart task.
                scanCallback.stopCallbackThread();
                // With the listener cleared, recordResult keeps buffering but stops reporting.
                ibeaconListener = null;
            } else {
                // With Bluetooth off or the permission gone the system scan is over; its thread,
                // flag and listener are released all the same.
                Logger.info("sysblueprd", "iBeacon not ready");
                ibeaconScanning = false;
                scanCallback.stopCallbackThread();
                ibeaconListener = null;
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
        return false;
    }

    /**
     * 判断是否支持BLE
     */
    @Override
    public boolean hasBleFeature() {
        try {
            // Failure to reach the PackageManager is treated as no BLE support.
            return SystemServices.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }

        return false;
    }

    /**
     * Only stores the reporter; stopScan(1) uses it through reportScanResults to deliver classic
     * results.
     */
    @Override
    public boolean setListener(BluetoothScanListener reporter, LooperHandle conf) {
        this.listener = reporter;
        return true;
    }

    /**
     * Unregisters only the discovery receiver; the listener and scanning flag are left as they
     * are, so a later stopScan(1) still cancels discovery and reports.
     */
    @Override
    public boolean unregisterListener(BluetoothScanListener reporter) {
        try {
            setReceiverRegistered(false);
            return true;
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
        return false;
    }

    /**
     * This is the only place adapter is assigned, and checkScanPrerequisites calls it last, so any
     * path that passed the prerequisites has a non-null adapter.
     */
    @Override
    public boolean isBluetoothEnabled() {
        try {
            if (adapter == null) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            // Throwable is swallowed, so any failure reads as Bluetooth being off.
            return adapter != null && adapter.isEnabled();
        } catch (Throwable t) {
            //do nothing
        }
        return false;
    }

    /**
     * 开始蓝牙扫描
     *
     * @param type 扫描类型
     */
    @Override
    public synchronized boolean startScan(int type) {
        // Only type 1, classic discovery, is handled; every other type returns false.
        Logger.info("sysblueprd", "startScan:" + type + "," + scanning + "," + ibeaconScanning);
        boolean result = false;
        switch (type) {
            case 1:
                // A discovery already in progress counts as success and is not restarted.
                if (!scanning) {
                    // Leaves result false while the BLE scan flag is set.
                    if (ibeaconScanning) {
                        break;
                    }
                    try {
                        // Refreshes the bonded list before discovery so fillDetails can flag
                        // bonded devices found in this round.
                        cachedResults.clear();
                        List<AmapBluetooth> bluetoothList = getBondedDevices();
                        if (bluetoothList != null && bluetoothList.size() > 0) {
                            cachedResults.addAll(bluetoothList);
                        }
                    } catch (Exception e) {
                        Logger.error("sysblueprd", e);
                    }
                    result = startClassicDiscovery();
                } else {
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 开始经典蓝牙扫描
     */
    private synchronized boolean startClassicDiscovery() {
        try {
            if (!checkScanPrerequisites()) {
                return false;
            }
            // Cleared per round so the report at stopScan holds only devices seen since this
            // start.
            devices.clear();
            // The receiver is registered before startDiscovery so that no early ACTION_FOUND
            // broadcast is missed.
            setReceiverRegistered(true);
            adapter.startDiscovery();
            // Set after startDiscovery is called, whatever that call returns.
            scanning = true;
            return true;
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
        return false;
    }

    /**
     * 停止蓝牙扫描
     *
     * @param type 扫描类型
     */
    @Override
    public boolean stopScan(int type) {
        Logger.info("sysblueprd", "stopScan:" + type + "," + scanning);
        switch (type) {
            case 1:
                if (!scanning) {
                    return true;
                }
                // Discovery is stopped before reporting, so the receiver is already unregistered
                // when the map is copied.
                boolean result = stopClassicDiscovery();
                if (listener != null) {
                    reportScanResults();
                }
                return result;
            default:
                break;
        }
        return false;
    }

    /**
     * 停止经典蓝牙扫描
     */
    private synchronized boolean stopClassicDiscovery() {
        try {
            if (!checkScanPrerequisites()) {
                // Discovery cannot be cancelled now, but the round is over all the same.
                setReceiverRegistered(false);
                scanning = false;
                return false;
            }
            // Unregistering first ends delivery of found-device broadcasts before discovery is
            // cancelled.
            setReceiverRegistered(false);
            scanning = false;
            adapter.cancelDiscovery();
            return true;
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
        return false;
    }

    private IntentFilter filter = new IntentFilter();
    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered, which Android rejects with IllegalArgumentException.
     */
    private boolean receiverRegistered;

    /**
     * onReceive runs on the main thread, so it only hands the intent to handleIntent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    /**
     * 处理经典蓝牙发现广播
     */
    private synchronized void handleIntent(final Intent intent) {

        // The lock covers only the post; the intent is processed later on the worker looper.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The filter also delivers discovery started and finished broadcasts, but
                        // only ACTION_FOUND is acted on.
                        if (Objects.equals(intent.getAction(), BluetoothDevice.ACTION_FOUND)) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device != null && hasConnectPermission()) {
                                int type = device.getType();
                                // BLE-only devices are skipped here, since they belong to the
                                // iBeacon flow.
                                if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                                    // A missing extra gives 127, which is nonzero, so fillDetails
                                    // stores it as the rssi.
                                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 127);
                                    if (TextUtils.isEmpty(device.getAddress())) {
                                        return;
                                    }
                                    long mac = AddressHash.macToLong(device.getAddress());
                                    // Reuses the existing bean so that repeat sightings of a MAC
                                    // update one entry instead of adding another.
                                    AmapBluetooth aBluetooth = devices.get(mac);
                                    if (aBluetooth == null) {
                                        aBluetooth = new AmapBluetooth();
                                    }
                                    fillDetails(device, aBluetooth, rssi, null, null);
                                    devices.put(mac, aBluetooth);
                                }
                            }

                        }
                    } catch (Exception e) {
                        Logger.error("sysblueprd", e);
                    }
                }
            });
        }

    }

    /**
     * 注册或注销经典蓝牙广播接收器
     *
     * @param isRegister true注册，false注销
     */
    private void setReceiverRegistered(boolean isRegister) {
        try {
            if (isRegister) {
                if (!receiverRegistered) {
                    // On API 34+ runtime receivers need an explicit export flag, so that
                    // registration path passes one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        AppContext.appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        AppContext.appContext.registerReceiver(receiver, filter);
                    }
                    receiverRegistered = true;
                }
            } else {
                if (receiverRegistered) {
                    // Android throws when unregistering an unregistered receiver, so the flag is
                    // checked first.
                    AppContext.appContext.unregisterReceiver(receiver);
                    receiverRegistered = false;
                }
            }
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
    }

    /**
     * 上报扫描结果
     */
    private synchronized void reportScanResults() {
        // Nothing is reported for an empty round, so the listener never receives an empty classic
        // list.
        if (listener == null || devices.size() <= 0) {
            return;
        }

        // The snapshot is handed to both consumers, so later changes to devices do not affect
        // them.
        List<AmapBluetooth> resultList = new ArrayList<>(devices.values());
        try {
            listener.onResult(1, resultList);
            ReportSink.record(32L, 1, resultList);
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
    }

    /**
     * 检查扫描权限
     */
    private boolean checkScanPermission() {
        // API 31+ needs only BLUETOOTH_SCAN, while older releases need both legacy permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!PermissionUtil.hasPermission("android.permission.BLUETOOTH_SCAN")) {
                return false;
            }
        } else {
            if (!PermissionUtil.hasPermission("android.permission.BLUETOOTH")) {
                return false;
            }
            if (!PermissionUtil.hasPermission("android.permission.BLUETOOTH_ADMIN")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否有BLE connect权限
     */
    private boolean hasConnectPermission() {
        // Below API 31 there is no connect permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionUtil.hasPermission("android.permission.BLUETOOTH_CONNECT");
        }
        return true;
    }

    /**
     * 检查是否可以扫描
     */
    private boolean checkScanPrerequisites() {
        // Checked in order: scan permission, fine location, then adapter enabled; the last step
        // also fills the adapter field.
        if (!checkScanPermission()) {
            Logger.info("sysblueprd", "no scan permission");
            return false;
        }
        if (!hasLocationPermission()) {
            Logger.info("sysblueprd", "no loc permission");
            return false;
        }
        if (!isBluetoothEnabled()) return false;
        return true;
    }

    /**
     * 蓝牙扫描回调类
     */
    class IBeaconCallback extends ScanCallback {
        /**
         * Started by startThread and released through its looper in stopCallbackThread.
         */
        HandlerThread thread;
        /**
         * Null until onLooperPrepared runs and again after stopCallbackThread, which is why every
         * use checks it.
         */
        Handler handler;
        // 上次上报时间
        long lastReportTime = 0;
        // 上次清理时间
        long lastCleanTime = 0;
        // 扫描结果，key为mac地址
        Map<String, List<ScanResult>> resultsByMac = new ConcurrentHashMap<>();
        /**
         * Volatile because onScanResult reads it on the scanner's callback thread while start and
         * stop write it from callers.
         */
        volatile boolean running = false;
        /**
         * Runs every 10 s on the callback thread; lastReportTime advances only when a report is
         * sent, so a gap over 5 s means no reports, e.g. last report at 0 and check at 10,000
         * gives 10,000 > 5,000 and the scan is restarted.
         */
        private Runnable restartTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!running) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // 此逻辑用于重启蓝牙扫描
                    if (now - lastReportTime > 5000) {
                        // The restart repeats the start checks so that it never calls the scanner
                        // with Bluetooth off or permission revoked.
                        if (leScanner != null && checkScanPrerequisites() && hasBleFeature()) {
                            leScanner.stopScan(scanCallback);
                            leScanner.startScan(null, new ScanSettings.Builder().setScanMode(
                                            android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                                    scanCallback);
                            ibeaconScanning = true;
                        }
                    }
                    if (handler != null) {
                        // Reschedules itself; stopCallbackThread ends the loop by removing all
                        // callbacks.
                        handler.postDelayed(this, 10000L);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        };

        /**
         * 启动iBeacon结果解析线程
         */
        synchronized void startThread() {
            // Repeated starts are ignored, so only one thread exists per running period.
            if (running) {
                return;
            }
            running = true;
            thread = new HandlerThread("IBeaconScanCallback") {
                @Override
                protected void onLooperPrepared() {
                    // If stopCallbackThread ran before the looper was ready, the handler was still
                    // null there, so the thread quits itself here.
                    if (!running) {
                        quit();
                    } else {
                        handler = new Handler(getLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 1:
                                        if (msg.obj != null) {
                                            // what 1 is the code onScanResult uses, so every
                                            // forwarded result is buffered on this thread.
                                            recordResult((ScanResult) msg.obj);
                                        }
                                        break;
                                }
                            }
                        };
                        // The first stall check runs 10 s after the thread starts.
                        handler.postDelayed(restartTask, 10000L);
                    }
                }
            };
            thread.start();
        }

        /**
         * 停止iBeacon结果解析线程
         */
        synchronized void stopCallbackThread() {
            if (!running) {
                return;
            }
            running = false;
            if (handler != null) {
                // Drops buffered results still in the queue and the pending restart task.
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quit();
                handler = null;
            }
        }


        @Override
        public void onScanResult(int callbackType, ScanResult sr) {
            // Results arriving after stop, or before the handler exists, are dropped.
            if (!running) {
                return;
            }
            try {
                if (handler != null) {
                    // Avoids sending to a looper whose thread has already ended.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.obtainMessage(1, sr).sendToTarget();
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        /**
         * 记录结果，并上报iBeacon扫描结果
         */
        private void recordResult(ScanResult sr) {
            try {
                long now = System.currentTimeMillis();
                // Results are grouped by the raw address string, unlike the classic map, which is
                // keyed by hashed MAC.
                if (sr != null && sr.getDevice() != null && !TextUtils.isEmpty(sr.getDevice().getAddress())) {
                    List<ScanResult> results = resultsByMac.get(sr.getDevice().getAddress());
                    if (results == null) {
                        // Synchronized because getIbeaconResults can read these lists from another
                        // thread while this thread appends and prunes.
                        results = Collections.synchronizedList(new ArrayList<ScanResult>());
                    }
                    results.add(sr);
                    resultsByMac.put(sr.getDevice().getAddress(), results);
                }
                // 上报iBeacon扫描结果
                if (ibeaconListener != null && now - lastReportTime > 1000L) {
                    List<AmapBluetooth> bluetoothList = getIbeaconResults(1000);
                    ibeaconListener.onResult(2, bluetoothList);
                    ReportSink.record(32L, 10, bluetoothList);
                    lastReportTime = now;
                }
                // 清理缓存过久的结果
                if (now - lastCleanTime > 6000L) {
                    Set<String> macList = new HashSet<>(resultsByMac.keySet());
                    long nowNano = SystemClock.elapsedRealtimeNanos();
                    for (String mac : macList) {
                        List<ScanResult> results = resultsByMac.get(mac);
                        if (results != null) {
                            // Iterates over a copy so that entries can be removed from the live
                            // list during the loop.
                            ArrayList<ScanResult> tempList = new ArrayList<>(results);
                            for (ScanResult tempSr : tempList) {
                                if (nowNano - tempSr.getTimestampNanos() > 5000000000L) {
                                    results.remove(tempSr);
                                }
                            }
                            tempList.clear();
                            // Addresses with no remaining results are removed so that the map does
                            // not grow with stale keys.
                            if (results.size() == 0) {
                                resultsByMac.remove(mac);
                            }
                        }
                    }
                    macList.clear();
                    lastCleanTime = now;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        /**
         * 获取iBeacon结果, 进行了平滑
         * @param timeoutMills 超时时间
         */
        public List<AmapBluetooth> getLatestIbeacons(int timeoutMills) {
            // Uses elapsedRealtimeNanos, the base of ScanResult timestamps, so the differences
            // below are true ages.
            final long nowNano = SystemClock.elapsedRealtimeNanos();
            List<AmapBluetooth> results = new ArrayList<>();
            try {
                for (String mac : resultsByMac.keySet()) {
                    List<ScanResult> rawResults = resultsByMac.get(mac);
                    if (rawResults != null && rawResults.size() > 0) {
                        // The last element is the one appended most recently by recordResult.
                        ScanResult latestSr = rawResults.get(rawResults.size() - 1);
                        long passTimeNano = nowNano - latestSr.getTimestampNanos();
                        // 超时未扫描到直接跳过
                        if (passTimeNano > timeoutMills * 1000000L) {
                            continue;
                        }
                        // 1秒内扫描到，取1秒内结果的平均rssi
                        if (passTimeNano <= 1000000000L) {
                            ScanResult newSr = null;
                            int count = 0;
                            int totalRssi = 0;
                            // Walks backwards so that newSr is the most recent result inside the 1
                            // s window.
                            for (int i = rawResults.size() - 1; i >= 0; i--) {
                                ScanResult sr = rawResults.get(i);
                                if (nowNano - sr.getTimestampNanos() <= 1000000000L) {
                                    if (newSr == null) {
                                        newSr = sr;
                                    }
                                    totalRssi += sr.getRssi();
                                    count++;
                                }
                            }
                            if (count > 0) {
                                // Rounds the mean, e.g. -60, -62 and -65 sum to -187 over 3, which
                                // gives -62.33, rounded to -62.
                                int averageRssi = Math.round(totalRssi * 1.0F / count);
                                AmapBluetooth aBle = toBluetoothWithRssi(newSr, averageRssi);
                                // Plain BLE results, and the null returned on failure, are left
                                // out.
                                if (aBle instanceof AmapBluetoothIBeacon) {
                                    results.add(aBle);
                                }
                            }
                        } else {
                            // 超过1秒未扫描到，使用最新的一条结果
                            AmapBluetooth aBle = toBluetooth(latestSr);
                            if (aBle instanceof AmapBluetoothIBeacon) {
                                results.add(aBle);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("sysblueprd", e);
            }
            return results;
        }

        /**
         * 获取平均结果
         * @param timeoutMills 超时时间
         */
        public List<AmapBluetooth> getAveragedIbeacons(int timeoutMills) {
            long nowNano = SystemClock.elapsedRealtimeNanos();
            List<AmapBluetooth> results = new ArrayList<>();
            try {
                for (String mac : resultsByMac.keySet()) {
                    List<ScanResult> rawResults = resultsByMac.get(mac);
                    if (rawResults != null && rawResults.size() > 0) {
                        int totalRssi = 0;
                        int count = 0;
                        for (ScanResult sr : rawResults) {
                            // Uses a strict less-than, so a result exactly timeoutMills old is
                            // excluded.
                            if (nowNano - sr.getTimestampNanos() < timeoutMills * 1000000L) {
                                totalRssi += sr.getRssi();
                                count++;
                            }
                        }
                        int averageRssi = 0;
                        if (count > 0) {
                            // Rounds the same way as getLatestIbeacons, e.g. -70 and -71 give
                            // -70.5, which rounds to -70.
                            averageRssi = Math.round(totalRssi * 1.0F / count);
                            // 直接使用第一条结果
                            ScanResult sr = rawResults.get(0);
                            AmapBluetooth aBle = toBluetoothWithRssi(sr, averageRssi);
                            if (aBle instanceof AmapBluetoothIBeacon) {
                                results.add(aBle);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("sysblueprd", e);
            }
            return results;
        }

        /**
         * 取出最近时间的设备结果
         * @param timeoutMills 超时时间
         */
        public List<AmapBluetooth> getRecentDevices(int timeoutMills) {
            // Reads the classic discovery map, not the BLE buffer; e.g. now 100,000, tick 95,000
            // and timeout 10,000 give 5,000 < 10,000, so the device is included.
            long now = SystemClock.elapsedRealtime();
            List<AmapBluetooth> results = new ArrayList<>();
            for (AmapBluetooth aBluetooth : devices.values()) {
                if (now - aBluetooth.systemTickTime < timeoutMills) {
                    results.add(aBluetooth);
                }
            }
            return results;
        }
    }

    private boolean hasLocationPermission() {
        return PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * 获取iBeacon的扫描的结果
     */
    @Override
    public List<AmapBluetooth> getIbeaconResults(int timeoutMills) {
        // Any scanMode other than "mix" selects the averaging strategy.
        if (scanMode.equals("mix")) {
            return scanCallback.getLatestIbeacons(timeoutMills);
        } else {
            return scanCallback.getAveragedIbeacons(timeoutMills);
        }
    }

    @Override
    public boolean hasScanPermission() {
        return checkScanPermission();
    }

    /**
     * 获取指定时间内所有的扫描的结果
     */
    @Override
    public List<AmapBluetooth> getNearbyDevices(int timeoutMills) {
        // Returns classic discovery beans seen within the window, not BLE results.
        return scanCallback.getRecentDevices(timeoutMills);
    }

    @Override
    public boolean isScanReady() {
        // Uses the same checks that gate both scan flows.
        return checkScanPrerequisites();
    }


    /**
     * scanResult转简约bluetooth
     */
    private AmapBluetooth toBluetoothWithRssi(ScanResult sr, int rssi) {
        try {
            ScanRecord scanRecord = sr.getScanRecord();
            BluetoothDevice device = sr.getDevice();
            AmapBluetooth aBluetooth;
            // A null payload marks a plain BLE advertiser, and a payload marks an iBeacon bean.
            byte[] data = BeaconParser.getIBeaconData(scanRecord);
            if (data == null) {
                aBluetooth = new AmapBluetoothBLE();
            } else {
                aBluetooth = new AmapBluetoothIBeacon();
            }
            fillDetails(device, aBluetooth, rssi, sr, data);
            return aBluetooth;
        } catch (Exception e) {
            Logger.error("sysblueprd", e);
        }
        // Any failure, such as a null ScanResult passed by toBluetooth, returns null, which
        // callers drop through their instanceof checks.
        return null;

    }

    private AmapBluetooth toBluetooth(ScanResult sr) {
        // A null result passes rssi 0, and toBluetoothWithRssi then fails on it and returns null.
        return toBluetoothWithRssi(sr, sr == null ? 0 : sr.getRssi());
    }
}
