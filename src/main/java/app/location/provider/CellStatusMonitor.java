/*
 * Watches the radio for cell changes, turns the platform's CellInfo lists and legacy CellLocation
 * into cell records through CellInfoUtil, and pushes them to one registered CellStatusCallback
 * along with signal-strength and data-connection notices. Cells arrive on three paths: the
 * CellPhoneStateListener's cell-info and cell-location events, and on Android 10+ the
 * CellInfoCallback answering requestCellUpdate. All three share lastUpdateTime, so an accepted
 * update suppresses the others for 500 ms. Each batch handed to the callback is also recorded with
 * ReportSink. The class also answers direct queries for the current cells, operator and network
 * type.
 */
package app.location.provider;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.TelephonyManager.CellInfoCallback;

import com.amap.location.support.bean.cell.AmapCell;

import handler.LooperHandle;
import cell.CellProvider;
import cell.CellStatusCallback;
import app.config.ConfigProvider;
import app.device.AppContext;
import app.log.Logger;
import report.ReportSink;
import util.CellInfoUtil;
import util.ExecutorHolder;
import util.PermissionUtil;
import util.SystemServices;

import java.util.ArrayList;
import java.util.List;

public class CellStatusMonitor implements CellProvider {
    public TelephonyManager telephonyManager;
    public ConnectivityManager connectivityManager;
    /**
     * The one callback set by addCellStatusListener; a later call replaces it, and
     * removeCellStatusListener stops events without clearing it.
     */
    public CellStatusCallback listener;

    /**
     * Latest value from onSignalStrengthsChanged, fed by buildAmapCells into the location-derived
     * cells; null until the first signal event.
     */
    public SignalStrength signalStrength;
    /**
     * addCellStatusListener registers nothing and returns false while this is still null.
     */
    public PhoneStateListener phoneStateListener;
    /**
     * Shared by all three update paths for the 500 ms throttle. Example: an accepted
     * onCellInfoChanged at t=1000 makes a CellInfoCallback at t=1300 return early, while one at
     * t=1500 is processed.
     */
    public long lastUpdateTime = 0;
    public boolean prioritizeNewApi = false;

    /**
     * Created only on Android 10 and later; requestCellUpdate passes it with the shared executor,
     * so its results run there.
     */
    public CellInfoCallback cellInfoCallback;

    public CellStatusMonitor() {
        this.telephonyManager = SystemServices.getTelephonyManager();
        this.connectivityManager = SystemServices.getConnectivityManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.cellInfoCallback = new CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> list) {
                    // Updates closer than 500 ms to the previous one are dropped
                    if (AppContext.clock.now() - CellStatusMonitor.this.lastUpdateTime < 500) {
                        return;
                    }
                    CellStatusMonitor.this.lastUpdateTime = AppContext.clock.now();
                    CellLocation cellLocation = CellStatusMonitor.this.getCellLocation(list);
                    List amapCells = CellStatusMonitor.this.buildAmapCells(list, cellLocation);
                    if (amapCells == null || amapCells.size() <= 0) {
                        return;
                    }
                    CellStatusCallback cellStatusCallback = CellStatusMonitor.this.listener;
                    if (cellStatusCallback != null) {
                        cellStatusCallback.onCellsUpdated(amapCells);
                        ReportSink.record(2L, amapCells);
                    }
                }
            };
        }
        // The listener must be created on a thread that has a looper
        if (AppContext.handlerFactory.getCurrentLooper() == null) {
            // On this path phoneStateListener is still null when the constructor returns and is
            // set only once the worker looper runs the Runnable; a registration before then finds
            // no listener.
            AppContext.handlerFactory.createHandler(AppContext.workerLooper, null).post(new Runnable() {
                @Override
                public void run() {
                    CellStatusMonitor.this.phoneStateListener = new CellPhoneStateListener();
                }
            });
        } else {
            this.phoneStateListener = new CellPhoneStateListener();
        }
        this.prioritizeNewApi = ConfigProvider.ConfigStore.getInstance().getBoolean("sys_priorityNewApi", this.prioritizeNewApi);
    }

    /**
     * Returns null when fine location permission is missing or the platform call throws, as well
     * as under the prioritizeNewApi rule. Example: with prioritizeNewApi on and a list whose
     * second entry is registered, the loop returns null and the caller builds cells from the
     * CellInfo list alone.
     */
    public final CellLocation getCellLocation(List<CellInfo> list) {
        if (PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            try {
                // With the new API preferred, a registered cell in the list makes the legacy location unnecessary
                if (this.prioritizeNewApi && list != null && list.size() > 0) {
                    for (CellInfo cellInfo : list) {
                        if (cellInfo != null && cellInfo.isRegistered()) {
                            return null;
                        }
                    }
                }
                return this.telephonyManager.getCellLocation();
            } catch (Exception e) {
                Logger.error("syscellprd", "", e);
                return null;
            }
        }
        Logger.warn("syscellprd", "getCellLocation: no loc permission");
        return null;
    }

    /**
     * The two cell events are throttled and move cell building onto the shared executor; signal
     * and data-connection events are forwarded at once on the thread that delivers them.
     */
    public class CellPhoneStateListener extends PhoneStateListener {
        public CellPhoneStateListener() {
        }

        @Override
        public void onCellInfoChanged(final List<CellInfo> cells) {
            // The timestamp is set before the executor task runs, so the throttle window starts
            // when the event is received, not when cells are delivered.
            if (AppContext.clock.now() - CellStatusMonitor.this.lastUpdateTime < 500) {
                return;
            }
            CellStatusMonitor.this.lastUpdateTime = AppContext.clock.now();
            ExecutorHolder.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    CellLocation cellLocation = CellStatusMonitor.this.getCellLocation(cells);
                    List amapCells = CellStatusMonitor.this.buildAmapCells(cells, cellLocation);
                    if (amapCells == null || amapCells.size() <= 0 || CellStatusMonitor.this.listener == null) {
                        return;
                    }
                    CellStatusMonitor.this.listener.onCellsUpdated(amapCells);
                    ReportSink.record(2L, amapCells);
                }
            });
        }

        @Override
        public void onCellLocationChanged(final CellLocation location) {
            if (AppContext.clock.now() - CellStatusMonitor.this.lastUpdateTime < 500) {
                return;
            }
            CellStatusMonitor.this.lastUpdateTime = AppContext.clock.now();
            ExecutorHolder.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    List<CellInfo> allCellInfo;
                    // This path fetches the full CellInfo list itself and pairs it with the
                    // delivered location, so the legacy location is always included and
                    // prioritizeNewApi has no effect. If getAllCellInfo fails, the batch is built
                    // from the location alone.
                    try {
                        allCellInfo = CellStatusMonitor.this.telephonyManager.getAllCellInfo();
                    } catch (SecurityException e) {
                        Logger.error("syscellprd", "", e);
                        allCellInfo = null;
                    } catch (Exception e) {
                        Logger.error("syscellprd", "", e);
                        allCellInfo = null;
                    }
                    List<AmapCell> amapCells = CellStatusMonitor.this.buildAmapCells(allCellInfo, location);
                    if (amapCells == null || amapCells.size() <= 0) {
                        return;
                    }
                    CellStatusCallback cellStatusCallback = CellStatusMonitor.this.listener;
                    if (cellStatusCallback != null) {
                        cellStatusCallback.onCellsUpdated(amapCells);
                        ReportSink.record(2L, amapCells);
                    }
                }
            });
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            CellStatusCallback cellStatusCallback = CellStatusMonitor.this.listener;
            if (cellStatusCallback != null) {
                cellStatusCallback.onDataConnectionChanged();
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Stored before the listener check, so buildAmapCells has the latest value even while
            // no callback is set.
            CellStatusMonitor.this.signalStrength = signalStrength;
            if (signalStrength != null) {
                try {
                    if (CellStatusMonitor.this.listener == null) {
                        return;
                    }
                    int gsmSignal = CellInfoUtil.convertGsmSignal(signalStrength.getGsmSignalStrength());
                    int cdmaDbm = signalStrength.getCdmaDbm();
                    int lteDbm;
                    // On Android 10+ the LTE value is fixed at 99; below that getLteDbm is reached
                    // by reflection, and 99 is also used when that call fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        lteDbm = 99;
                    } else {
                        try {
                            lteDbm = (Integer) SignalStrength.class.getDeclaredMethod("getLteDbm").invoke(signalStrength);
                        } catch (Exception e) {
                            Logger.logException(e);
                            lteDbm = 99;
                        }
                    }
                    CellStatusMonitor.this.listener.onSignalStrengthChanged(gsmSignal, cdmaDbm, lteDbm);
                } catch (Exception e2) {
                    Logger.logException(e2);
                }
            }
        }
    }

    /**
     * Never returns null: a new list holds the cells converted from the CellInfo list first, then
     * those from the legacy location, concatenated without merging. Either input may be null, and
     * both null give an empty list. Example: three cells from the list and one from the location
     * give four entries in that order.
     */
    public final List<AmapCell> buildAmapCells(List<CellInfo> list, CellLocation cellLocation) {
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            List<AmapCell> fromInfo = CellInfoUtil.fromCellInfoList(list, getNetworkOperator());
            if (fromInfo != null) {
                arrayList.addAll(fromInfo);
            }
        }
        if (cellLocation != null) {
            List<AmapCell> fromLocation = CellInfoUtil.fromCellLocation(cellLocation, this.signalStrength, getNetworkOperator());
            if (fromLocation != null) {
                arrayList.addAll(fromLocation);
            }
        }
        return arrayList;
    }

    /**
     * Without fine location permission it returns false and leaves the callback unchanged.
     * Otherwise the callback is stored before registering, so it stays set even if listen throws.
     * Returns true only when listen ran on an existing listener without throwing.
     */
    @Override
    public boolean addCellStatusListener(CellStatusCallback cellStatusCallback, LooperHandle looper) {
        boolean listening = false;
        if (!PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("syscellprd", "addCellStatusListener: no loc permission");
            return false;
        }
        this.listener = cellStatusCallback;
        try {
            // 1360 is cell location, data connection, signal strengths and cell info; 336 leaves out cell info
            int events = 1360;
            // Removing the cell-info bit gives 1360 − 1024 = 336, so onCellInfoChanged stops
            // firing and only requestCellUpdate can still supply CellInfo lists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtil.hasPermission("android.permission.READ_PHONE_STATE")) {
                Logger.warn("syscellprd", "no phone state");
                events = 336;
            }
            PhoneStateListener phoneStateListener = this.phoneStateListener;
            if (phoneStateListener != null) {
                this.telephonyManager.listen(phoneStateListener, events);
                listening = true;
            }
        } catch (Exception e) {
            Logger.error("syscellprd", "", e);
        }
        return listening;
    }

    /**
     * Runs on the caller's thread and ignores the 500 ms throttle. Returns an empty list without
     * permission but null when the platform call throws, so callers must handle both.
     */
    @Override
    public List<AmapCell> getCellList() {
        if (!PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("syscellprd", "getCellList: no loc permission");
            return new ArrayList();
        }
        try {
            List<CellInfo> allCellInfo = this.telephonyManager.getAllCellInfo();
            return buildAmapCells(allCellInfo, getCellLocation(allCellInfo));
        } catch (SecurityException e) {
            Logger.error("syscellprd", "", e);
            return null;
        } catch (Exception e2) {
            Logger.error("syscellprd", "", e2);
            return null;
        }
    }

    @Override
    public String getNetworkOperator() {
        try {
            return this.telephonyManager.getNetworkOperator();
        } catch (Throwable th) {
            Logger.logThrowable("syscellprd", th);
            return "";
        }
    }

    /**
     * Wi-Fi maps to 2 and mobile to 1.
     * Any other type, no active network, or an error maps to 0.
     */
    @Override
    public int getActiveNetworkType() {
        try {
            NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 2;
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return 1;
                }
                return 0;
            }
            return 0;
        } catch (Exception e) {
            Logger.error("syscellprd", "", e);
            return 0;
        }
    }

    @Override
    public int getNetworkType() {
        try {
            return this.telephonyManager.getNetworkType();
        } catch (Exception unused) {
            return 0;
        }
    }

    /**
     * Wi-Fi active gives 20, and no mobile connection gives 10. Otherwise the TelephonyManager
     * type decides: GPRS, EDGE, CDMA, 1xRTT, iDEN and GSM give 12; UMTS, the EVDO types, HSDPA,
     * HSUPA, HSPA, eHRPD, HSPA+ and TD-SCDMA give 13; LTE, IWLAN and type 19 give 14; NR gives 15.
     * Any other type, including 0 from a failed getNetworkType, gives 17.
     */
    @Override
    public int getNetworkGeneration() {
        int networkType;
        int activeNetworkType = getActiveNetworkType();
        if (activeNetworkType == 2) {
            return 20;
        }
        if (activeNetworkType != 1) {
            return 10;
        }
        try {
            networkType = getNetworkType();
        } catch (Exception e) {
            Logger.error("syscellprd", "", e);
            return 10;
        }
        if (networkType == 1 || networkType == 2) {
            return 12;
        }
        if (networkType == 4) {
            return 12;
        }
        // Type 7 skips this whole block and reaches the final return 12. The nested switches are
        // only split tables, so type 13 misses the first two and lands in the third.
        if (networkType != 7) {
            if (networkType == 11) {
                return 12;
            }
            if (networkType == 16) {
                return 12;
            }
            switch (networkType) {
                case 3:
                    return 13;
                case 5:
                    return 13;
                case 6:
                    return 13;
                case 8:
                    return 13;
                case 9:
                    return 13;
                case 10:
                    return 13;
                case 12:
                    return 13;
                default:
                    switch (networkType) {
                        case 14:
                            return 13;
                        case 15:
                            return 13;
                        case 17:
                            return 13;
                        default:
                            switch (networkType) {
                                case 13:
                                    return 14;
                                case 18:
                                    return 14;
                                case 19:
                                    return 14;
                                case 20:
                                    return 15;
                                default:
                                    return 17;
                            }
                    }
            }
        }
        return 12;
    }

    @Override
    public boolean isCdmaNetwork() {
        // Generation 12 requires an active mobile connection, so a device on Wi-Fi or offline
        // reports false even on a CDMA radio.
        int networkGeneration = getNetworkGeneration();
        int networkType = getNetworkType();
        // Of the 2G types only CDMA (4) and 1xRTT (7) are CDMA; GPRS, EDGE, GSM and iDEN are not.
        return networkGeneration == 12 && (networkType == 4 || networkType == 7);
    }

    /**
     * Needs only coarse location permission. Passing 0 to listen stops every event for the
     * listener. Returns true even when listen throws or no listener exists yet.
     */
    @Override
    public boolean removeCellStatusListener(CellStatusCallback cellStatusCallback) {
        if (!PermissionUtil.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            Logger.warn("syscellprd", "removeCellStatusListener: no loc permission");
            return false;
        }
        try {
            PhoneStateListener phoneStateListener = this.phoneStateListener;
            if (phoneStateListener != null) {
                this.telephonyManager.listen(phoneStateListener, 0);
            }
            return true;
        } catch (Exception e) {
            Logger.error("syscellprd", "", e);
            return true;
        }
    }

    /**
     * The answer arrives later through cellInfoCallback on the shared executor and still passes
     * the 500 ms throttle. True means only that the request was submitted; below Android 10 the
     * method returns false.
     */
    @Override
    public boolean requestCellUpdate() {
        if (!PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            Logger.warn("syscellprd", "requestCellUpdate: no loc permission");
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.telephonyManager.requestCellInfoUpdate(ExecutorHolder.getExecutor(), this.cellInfoCallback);
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.error("syscellprd", "", e);
            return false;
        }
    }
}
