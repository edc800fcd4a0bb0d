/*
 * Declares the contract of a satellite positioning engine that takes satellite lists, raw GNSS
 * measurements with clock data, platform location fixes, and observations with RTK link state.
 * Most calls pair their inputs with caller-owned int and double arrays (flags, values, result,
 * position) and return an int, while getLastError reports an error code apart from those returns.
 * Alongside solving it offers string and byte helpers for keys, hashing, licence checks, message
 * encoding, code and value formatting, and log lines. close and reset are the lifecycle calls it
 * declares.
 */
package gnss.rtk;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.security.gnssrtk.GnssObservation;
import com.amap.location.support.security.gnssrtk.LinkInfo;
import com.amap.location.support.security.gnssrtk.RtkSolM;

import java.util.List;

public interface GnssRtkEngine
{
    void close();

    int parseCode(String code);

    byte[] transformBytes(byte[] data, int k);

    int solveEpoch(long time, long elapsedTime, double latitude, double longitude, double altitude, float accuracy, float speed, float bearing);

    long hashKey(String key);

    String encodeMessage(String message, int type, int version, String key, int flags);

    int checkLicense(String s);

    void collectSatellites(List<AmapSatellite> satellites, long time, int[] flags);

    int getLastError();

    int getSatelliteName(int svid);

    void setOptions(String[] options);

    int observe(GnssObservation obs, long time, int flags[], double values[]);

    String formatValue(double value, int precision);

    void fillMeasurements(List<AmapGnssMeasurement> measurements, AmapGnssClock clock, long time, double latitude, double longitude, double altitude, int[] flags);

    int readPosition(String file, double[] position);

    void reset();

    String buildKey(String s, String s2, String s3);

    void setEpochWindow(long time, int start, int count);

    int mapStatus(int status);

    int countSatellites(List<AmapSatellite> satellites, long time);

    void reportFix(long time, double latitude, double longitude, float accuracy, List<String> messages);

    String formatLog(String tag, String message, int level);

    int getVersionCode();

    /**
     * solveFix is the only call that takes an observation, a satellite list and an AmapLocation
     * together, each paired with its own timestamp argument.
     */
    int solveFix(GnssObservation observation, long time, List<AmapSatellite> satellites, long satelliteTime, AmapLocation location, long locationTime, int[] flags, double[] result);

    /**
     * Besides the observation and its time, solveRtk takes two position-style double arrays
     * (antennaPos, base), the flags and result arrays, and the RtkSolM and LinkInfo objects.
     */
    int solveRtk(GnssObservation gnssObservation, long time, double[] antennaPos, double[] base, int[] flags, double[] result, RtkSolM rtkSolM, LinkInfo linkInfo);

    String formatCode(int type, int code, int version);
}
