// Stand-in for the SDK's native indoor/outdoor (IOD) engine behind AppContext.solver (an engine,
// not rebuilt): rates the scene from the satellites' signal strengths it is given.
package iod;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Rates the scene: 2 (open sky) when the mean C/N0 and the count of satellites above the
 * model's floor reach thresholds[0] and [1], 0 (indoor) when both stay under thresholds[2] and
 * [3] or fewer than the model's minimum are seen, else 1. The model is read from
 * model.properties in the model folder.
 */
public class IodSolver {
    public double cn0Floor = 20;
    public int minSatellites = 4;
    public double[] thresholds;
    public String ephemeris;

    /** 1 when the model folder's model.properties was read, -1 otherwise. */
    public synchronized int initModel(String modelDir, double[] thresholds) {
        Properties model = new Properties();
        try (InputStream in = new FileInputStream(new File(modelDir, "model.properties"))) {
            model.load(in);
            cn0Floor = Double.parseDouble(model.getProperty("cn0Floor", "20"));
            minSatellites = Integer.parseInt(model.getProperty("minSatellites", "4"));
        } catch (Exception e) {
            return -1;
        }
        this.thresholds = thresholds.clone();
        return 1;
    }

    public void updateSatellites(List<AmapSatellite> satellites, long now, int[] out) {
        List<Double> cn0s = new ArrayList<>();
        for (AmapSatellite satellite : satellites) {
            if (satellite != null && satellite.getCn0() > 0) {
                cn0s.add((double) satellite.getCn0());
            }
        }
        rate(cn0s, out);
    }

    public void updateMeasurements(List<AmapGnssMeasurement> measurements, AmapGnssClock clock, long now,
                                   double lat, double lon, double alt, int[] out) {
        List<Double> cn0s = new ArrayList<>();
        for (AmapGnssMeasurement measurement : measurements) {
            if (measurement != null && measurement.cn0DbHz > 0) {
                cn0s.add(measurement.cn0DbHz);
            }
        }
        rate(cn0s, out);
    }

    private synchronized void rate(List<Double> cn0s, int[] out) {
        if (thresholds == null) {
            return;
        }
        double sum = 0;
        int strong = 0;
        for (double cn0 : cn0s) {
            sum += cn0;
            if (cn0 > cn0Floor) {
                strong++;
            }
        }
        double mean = cn0s.isEmpty() ? 0 : sum / cn0s.size();
        if (cn0s.size() < minSatellites || (mean < thresholds[2] && strong < thresholds[3])) {
            out[0] = 0;
            out[1] = confidence(thresholds[2] - mean);
        } else if (mean >= thresholds[0] && strong >= thresholds[1]) {
            out[0] = 2;
            out[1] = confidence(mean - thresholds[0]);
        } else {
            out[0] = 1;
            out[1] = 50;
        }
    }

    /** 50 at the threshold, 5 more per dB beyond it, at most 99. */
    private static int confidence(double margin) {
        return (int) Math.min(99, 50 + Math.max(0, margin) * 5);
    }

    /** The engine keeps nothing between runs: saved scenes and fixes are not used by its rating. */
    public synchronized void saveIod(long time, int iod, int confidence) {
    }

    public synchronized void feedGps(long utcTime, long now, double lat, double lon, double alt,
                                     float speed, float bearing, float accuracy) {
    }

    /** 1 when the ephemeris file can be read, 0 otherwise. */
    public synchronized int loadEphemeris(String path) {
        if (!new File(path).canRead()) {
            return 0;
        }
        ephemeris = path;
        return 1;
    }
}
