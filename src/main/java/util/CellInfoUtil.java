/*
 * Converts the new CellInfo list, the legacy serving-cell location and Wi-Fi scan or connection
 * data into AmapCell and AmapWifi beans. Each cell starts from newCell, which seeds mcc and mnc
 * from the operator string and stamps the current time. Ids and signal are then set per radio
 * type. Boot-relative times are turned into milliseconds and projected onto the wall clock through
 * AppContext.clock.
 */
package util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.ArrayList;
import java.util.List;

import app.device.AppContext;
import app.net.AddressHash;

/**
 * Turns the system's cell and Wi-Fi data into the SDK's beans.
 */
public final class CellInfoUtil {

    /**
     * One cell per GSM, WCDMA, LTE, NR or CDMA entry; other kinds are skipped. Mcc and mnc come
     * from the cell, or from the operator ("46000") when the cell has none.
     */
    public static List<AmapCell> fromCellInfoList(List<CellInfo> cellInfos, String operator) {
        // An empty input gives an empty list; a null list throws on the loop.
        List<AmapCell> cells = new ArrayList<>();
        for (CellInfo info : cellInfos) {
            // setIds below overrides the operator's mcc and mnc only where the cell gives them.
            AmapCell cell = newCell(operator);
            // Set only on this path; fromCellLocation leaves it unset.
            cell.newApi = true;
            if (info instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                setIds(cell, id.getMccString(), id.getMncString(), id.getLac(), id.getCid());
                cell.signalStrength = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
            } else if (info instanceof CellInfoWcdma) {
                CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
                setIds(cell, id.getMccString(), id.getMncString(), id.getLac(), id.getCid());
                cell.signalStrength = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
            } else if (info instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
                // LTE and NR put the tracking area code in lac and the cell identity in cid.
                setIds(cell, id.getMccString(), id.getMncString(), id.getTac(), id.getCi());
                cell.signalStrength = ((CellInfoLte) info).getCellSignalStrength().getDbm();
            } else if (info instanceof CellInfoNr) {
                // The cast is needed because CellInfoNr returns the general CellIdentity type.
                CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
                setIds(cell, id.getMccString(), id.getMncString(), id.getTac(), id.getNci());
                cell.signalStrength = ((CellInfoNr) info).getCellSignalStrength().getDbm();
            } else if (info instanceof CellInfoCdma) {
                CellIdentityCdma id = ((CellInfoCdma) info).getCellIdentity();
                // CDMA passes no mcc, so the operator's mcc stays. The system id goes into mnc,
                // the network id into lac and the base station id into cid.
                setIds(cell, null, String.valueOf(id.getSystemId()), id.getNetworkId(), id.getBasestationId());
                cell.signalStrength = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
            } else {
                // The cell made above is dropped, not added.
                continue;
            }
            // The cell's own measurement time, in ns since boot like the clock's now().
            cell.timeStamp = info.getTimeStamp() / 1000000;
            // Wall-clock time minus the measurement's age. For example, a timestamp of
            // 48,000,000,000 ns gives 48000 ms; with now() at 50000 the result is
            // currentTimeMillis() minus 2000.
            cell.lastUpdateUtcMills = AppContext.clock.currentTimeMillis() - (AppContext.clock.now() - cell.timeStamp);
            cells.add(cell);
        }
        return cells;
    }

    /**
     * The serving cell of the legacy API, with the GSM signal of signalStrength when given.
     */
    public static List<AmapCell> fromCellLocation(CellLocation location, SignalStrength signalStrength,
                                                  String operator) {
        List<AmapCell> cells = new ArrayList<>();
        AmapCell cell = newCell(operator);
        if (location instanceof GsmCellLocation) {
            cell.lac = ((GsmCellLocation) location).getLac();
            cell.cid = ((GsmCellLocation) location).getCid();
        } else if (location instanceof CdmaCellLocation) {
            // CDMA fields are mapped the same way as in the CellInfoCdma branch.
            cell.mnc = ((CdmaCellLocation) location).getSystemId();
            cell.lac = ((CdmaCellLocation) location).getNetworkId();
            cell.cid = ((CdmaCellLocation) location).getBaseStationId();
        } else {
            // Any other location type, null included, gives an empty list.
            return cells;
        }
        if (signalStrength != null) {
            // The GSM ASU reading is used even when the location is CDMA.
            cell.signalStrength = convertGsmSignal(signalStrength.getGsmSignalStrength());
        }
        cells.add(cell);
        return cells;
    }

    /**
     * GSM signal in ASU (0..31, 99 unknown) to dBm; unknown stays 99.
     */
    public static int convertGsmSignal(int asu) {
        // For example, 0 gives -113 dBm and 31 gives -51 dBm; 99 is passed through as the unknown
        // marker.
        return asu == 99 ? 99 : -113 + 2 * asu;
    }

    public static List<AmapWifi> toAmapWifiList(List<ScanResult> scanResults) {
        List<AmapWifi> wifis = new ArrayList<>();
        if (scanResults == null) {
            return wifis;
        }
        // now is read once, so every entry's age is measured against the same instant.
        long now = AppContext.clock.now();
        for (ScanResult result : scanResults) {
            AmapWifi wifi = new AmapWifi();
            wifi.mac = AddressHash.macToLong(result.BSSID);
            wifi.rssi = result.level;
            // ScanResult.timestamp is in microseconds since boot, the clock's base.
            wifi.timestamp = result.timestamp / 1000;
            wifi.lastUpdateUtcMills = AppContext.clock.currentTimeMillis() - (now - wifi.timestamp);
            wifis.add(wifi);
        }
        return wifis;
    }

    /**
     * The connected access point, or null without a connection.
     */
    public static AmapWifi toAmapWifi(WifiInfo info) {
        // No BSSID means no connected access point.
        if (info == null || info.getBSSID() == null) {
            return null;
        }
        AmapWifi wifi = new AmapWifi();
        wifi.mac = AddressHash.macToLong(info.getBSSID());
        wifi.rssi = info.getRssi();
        wifi.connected = true;
        // The connected entry carries no age; it is stamped with the current time.
        wifi.timestamp = AppContext.clock.now();
        wifi.lastUpdateUtcMills = AppContext.clock.currentTimeMillis();
        return wifi;
    }

    private static AmapCell newCell(String operator) {
        AmapCell cell = new AmapCell();
        // For "46000", mcc is parsed from "460" and mnc from "00", giving 460 and 0. Strings
        // shorter than five characters leave both unset.
        if (operator != null && operator.length() >= 5) {
            cell.mcc = parse(operator.substring(0, 3));
            cell.mnc = parse(operator.substring(3));
        }
        // These default stamps are overwritten in fromCellInfoList by the cell's own measurement
        // time.
        cell.timeStamp = AppContext.clock.now();
        cell.lastUpdateUtcMills = AppContext.clock.currentTimeMillis();
        return cell;
    }

    private static void setIds(AmapCell cell, String mcc, String mnc, int lac, long cid) {
        // A null mcc or mnc keeps the operator's value; lac and cid are always overwritten.
        if (mcc != null) {
            cell.mcc = parse(mcc);
        }
        if (mnc != null) {
            cell.mnc = parse(mnc);
        }
        cell.lac = lac;
        cell.cid = cid;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "46A" becomes 0 instead of failing the conversion.
            return 0;
        }
    }
}
