package gnss.solver;

import org.json.JSONObject;

/**
 * The GNSS algorithms' cloud settings, read from the config blocks gnssrtk, gnsssoft, gnssdrift
 * and gnss3dma. Times are in ms.
 */
public class SolverConfig {
    /** Fence-gated RTK session on, and its longest run. */
    public static volatile boolean enabled;
    public static volatile long timeout = 60000;
    /** Where the RTK session's fence file is fetched. */
    public static volatile String rtkFenceUrl = "";
    public static volatile int maxMeasurementEvents = 10;
    public static volatile float measurementInterval = 4500;
    public static volatile boolean keepRgmRunning;
    public static volatile boolean forceRgmRunning;

    public static volatile long softInterval = 5000;
    public static volatile int softMode = 4;
    public static volatile int softRecordMode;

    public static volatile String driftAlgo = "spp";
    public static volatile int driftRecordMode;

    public static volatile boolean threeDmaEnable;
    public static volatile String fenceUrl = "";
    public static volatile String modelUrl = "";
    public static volatile String modelDirName = "v1";

    /** Where the last ephemeris file came from, as delivered with it. */
    public static volatile String ephemerisSource;

    public static void parseRtk(JSONObject json) {
        enabled = json.optBoolean("enable", false);
        timeout = json.optLong("timeout", timeout);
        rtkFenceUrl = json.optString("fence_url", rtkFenceUrl);
        maxMeasurementEvents = json.optInt("max_events", maxMeasurementEvents);
        keepRgmRunning = json.optBoolean("keep_rgm", false);
        forceRgmRunning = json.optBoolean("force_rgm", false);
        SolverFlags.rtkEnabled = enabled;
        SolverFlags.dgpsEnabled = json.optBoolean("dgps", false);
    }

    public static void parseSoft(JSONObject json) {
        softInterval = json.optLong("interval", softInterval);
        softMode = json.optInt("mode", softMode);
        softRecordMode = json.optInt("record_mode", 0);
    }

    public static void parseDrift(JSONObject json) {
        driftAlgo = json.optString("algo", driftAlgo);
        driftRecordMode = json.optInt("record_mode", 0);
    }

    public static void parse3dma(JSONObject json) {
        threeDmaEnable = json.optBoolean("enable", false);
        fenceUrl = json.optString("fence_url", fenceUrl);
        modelUrl = json.optString("model_url", modelUrl);
        modelDirName = json.optString("model_dir", modelDirName);
    }
}
