/*
 * Rates each incoming location fix with a scene value and confidence. It draws on a native solver
 * fed by GNSS satellite status, raw GNSS measurements, recent network locations and navigation
 * road data. onConfigured stores the looper and initialises the model, and until the solver
 * reports success, modelReady stays false and both onLocationUpdate and onFixResult return at
 * once. Each onLocationUpdate checks how fresh every source is, starts or stops the satellite
 * listener, measurement callback and network request, and reads the shared iod, iodConfidence and
 * timestamp fields that those callbacks write. The result is written onto the location, reported
 * to DataReporter and put into NetworkLocatorParam.
 */
package app.iod;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.nl.NetworkLocatorParam;
import com.amap.location.support.util.CloudSdkUtils;

import java.io.File;
import java.util.List;

import app.guard.LocationGuarder;
import app.header.HeaderConfig;
import app.model.ModelLoader;
import app.net.DeviceSupport;
import app.net.StringUtils;
import app.net.FileUtils;
import app.location.api.MeasurementsCallback;
import app.location.api.StatusCallback;
import app.stats.StatsReporter;
import handler.LooperHandle;
import app.log.Logger;
import app.device.AppContext;
import listener.ListenerWrapper;
import app.scene.DataReporter;
import app.prefs.Preferences;

public class IodDiscern implements LocationManager.LocationDelegate {

  /**
   * Set only in onConfigured when initModel returns 1; gates onFixResult and onLocationUpdate.
   */
  public boolean modelReady = false;
  public long lastNetworkTime;
  public long lastMeasurementTime;
  /**
   * Reset to 0 by onPause, so satellite data counts as stale again after a pause;
   * lastMeasurementTime and lastNetworkTime are not reset there.
   */
  public long lastGnssTime;
  /**
   * -1 means no result; written by setIod and cleared back to -1 by the freshness checks and
   * onPause.
   */
  public int iod = -1;
  public int iodConfidence = -1;
  public boolean networkRequestActive = false;
  public boolean satelliteListening = false;
  public boolean measurementActive = false;
  public AmapLocationNetwork lastNetworkLocation;
  public AmapLocation lastLocation;
  /**
   * Throttle for both GNSS callbacks, which accept data only once intervalMs - 200 ms have passed;
   * with 2000 that is 1800 ms.
   */
  public int intervalMs = 2000;
  public LooperHandle looper;
  public ModelLoader modelLoader;
  public boolean gnssSubTypeFilter;
  /**
   * Only used in the final re-rating of scene 1, where it turns a main-road result into 0.
   */
  public boolean inFence;

  public String region;
  public boolean useMeasurements = true;

  public IodDiscern(int intervalMs, boolean useMeasurements, boolean gnssSubTypeFilter,
      String region) {
    this.intervalMs = intervalMs;
    this.useMeasurements = useMeasurements;
    this.gnssSubTypeFilter = gnssSubTypeFilter;
    this.region = region;
  }

  /**
   * Passes each result on with cache=false, so its own results never stop the request; a null
   * location is still forwarded and onFixResult drops it.
   */
  public ListenerWrapper networkRequest = new ListenerWrapper(32) {
    @Override
    public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
      if (location != null) {
        StatsReporter.report(100824);
        if (location.getLocType() == 1) {
          StatsReporter.report(100825);
        }
      }

      onFixResult(location, false);
    }
  };

  public StatusCallback satelliteListener = new StatusCallback() {
    @Override
    public void onFirstFix(int ttff) {

    }

    @Override
    public void onSatelliteChanged(int usedInFixCount, float meanCn0, List<AmapSatellite> satellites) {
      if (satellites == null) {
        return;
      }
      long now = AppContext.clock.now();
      // Too frequent
      if (now - lastGnssTime < intervalMs - 200) {
        return;
      }

      // The solver writes iod into index 0 and confidence into index 1; any slot it does not write
      // stays -1.
      int[] iodConf = new int[]{-1, -1};
      AppContext.solver.updateSatellites(satellites, now, iodConf);
      // save=false: solver-derived results only update the in-memory fields, unlike the rule-based
      // results in onLocationUpdate.
      setIod(now, iodConf[0], iodConf[1], false);
      lastGnssTime = now;

      // Only iod 0 or 1 can later be refined from a network fix, so the request is kept or started
      // for them and dropped otherwise; the return value of isNetworkFresh is not needed here,
      // only its side effect.
      if (iod == 1 || iod == 0) {
        isNetworkFresh(now);
      } else {
        stopNetworkRequest();
      }
      // Once satellite status arrives the raw measurement callback is released; it is restarted
      // only through isGnssFresh, which runs only when satellite data has gone stale.
      stopMeasurement();
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onStarted() {

    }
  };

  public MeasurementsCallback gnssMeasurementListener = new MeasurementsCallback() {
    @Override
    public void onMeasurements(List<AmapGnssMeasurement> measurements, AmapGnssClock clock) {
      if (measurements == null) {
        return;
      }
      long now = AppContext.clock.now();
      // Too frequent
      if (now - lastMeasurementTime < intervalMs - 200
          || lastLocation == null) {
        return;
      }

      int[] iodConf = new int[]{-1, -1};
      AppContext.solver.updateMeasurements(measurements, clock, now,
          lastLocation.getLatitude(),
          lastLocation.getLongitude(),
          lastLocation.getAltitude(), iodConf);
      setIod(now, iodConf[0], iodConf[1], false);
      lastMeasurementTime = now;

      if (iod == 1 || iod == 0) {
        isNetworkFresh(now);
      } else {
        stopNetworkRequest();
      }
    }

    @Override
    public void onStatusChanged(int status) {

    }
  };

  public final void startMeasurement() {
    // looper is only set by onConfigured, so nothing is registered before configuration.
    if (!measurementActive && looper != null) {
      AppContext.devices.gnss().registerMeasurementsCallback(gnssMeasurementListener, looper);
      measurementActive = true;
    }
  }

  public final void stopMeasurement() {
    if (measurementActive) {
      AppContext.devices.gnss().unregisterMeasurementsCallback(gnssMeasurementListener);
      measurementActive = false;
    }
  }

  public final boolean isLocalizationReady() {
    // True only while navigating and DataReporter.scene is not 7.
    return DataReporter.isNavigating() && DataReporter.scene != 7;
  }

  public final boolean isOnMainRoad() {
    // The navigation location is used only if it is at most 3000 ms old in UTC time; any one of
    // the listed road class, link type or form-way values counts as a main road.
    if (isLocalizationReady()
        && DataReporter.getLastLocation() != null
        && AppContext.clock.utcNow() - DataReporter.lastLocation.getLocationUtcTime() <= 3000) {
      return DataReporter.lastLocation.getRoadClass() == 0
          || DataReporter.lastLocation.getRoadClass() == 1
          || DataReporter.lastLocation.getRoadClass() == 2
          || DataReporter.lastLocation.getLinkType() == 4
          || DataReporter.lastLocation.getFormWay() == 3
          || DataReporter.lastLocation.getFormWay() == 6
          || DataReporter.lastLocation.getFormWay() == 8;
    }
    return false;
  }

  public final boolean isOnRamp() {
    // Same 3000 ms freshness rule as isOnMainRoad, but only link type 2 qualifies.
    return isLocalizationReady()
        && DataReporter.getLastLocation() != null
        && AppContext.clock.utcNow() - DataReporter.lastLocation.getLocationUtcTime() <= 3000
        && DataReporter.lastLocation.getLinkType() == 2;
  }

  @Override
  public void onFenceChanged(boolean inFence) {
    this.inFence = inFence;
  }

  @Override
  public void onConfigured(LooperHandle config) {
    // Stored first, because every start helper does nothing while looper is null.
    looper = config;

    // For SDK type 8 the model archive is unzipped from the working directory; its file name can
    // be overridden through CloudSdkUtils.
    if (HeaderConfig.getSdkType() == 8) {
      File iodZipFile = new File(System.getProperty("user.dir") + File.separator + CloudSdkUtils
          .getString("iod_model_name", "iod_model.zip"));
      String assetsFile = iodZipFile.getAbsolutePath();
      FileUtils.unzip(assetsFile, ".", true);
    }

    String modelDir = FileUtils.baseDir + "/gnss/model/GDRF";
    // The copy result decides whether solver initialisation is attempted at all.
    boolean success = FileUtils.copyAsset("model/GDRF", modelDir);
    if (HeaderConfig.sdkType == 8) {
      Logger.info("IodDiscern", "init release model success: " + success);
    }
    // When a model is downloaded, its info string is stored under iod_model_settings, the key
    // readModelBounds parses when initModel is called.
    modelLoader = new ModelLoader(config, "gnss_cn0_model",
        CloudSdkUtils.getString("model_url", "https://models.example/model/get")) {
      @Override
      public int getAreaLevel() {
        return 3;
      }

      @Override
      public int getModelId() {
        return 0;
      }

      @Override
      public void onModelReady(boolean download, long version, String info) {
        if (download) {
          Preferences.putString("iod_model_settings", info);
        }
      }
    };
    modelLoader.loadModel(false);
    if (success) {
      // A return code of 1 means success; any other code leaves modelReady false, so the class
      // stays inactive.
      int returnCode = AppContext.solver.initModel(modelDir, readModelBounds());
      if (returnCode == 1) {
        modelReady = true;
      } else {
        Logger.warn("IodDiscern", "init : " + returnCode);
      }
      if (HeaderConfig.sdkType == 8) {
        Logger.info("IodDiscern", "init iod success: " + returnCode);
      }
    } else {
      Logger.warn("IodDiscern", "assets is: " + success);
    }
  }

  @Override
  public void onPause() {
    // Releases every registration and forgets the current result; onStop behaves the same way.
    stopAll();
    iod = -1;
    iodConfidence = -1;
    lastGnssTime = 0;
  }

  @Override
  public void onStop() {
    onPause();
  }

  @Override
  public void onCachedLocation(AmapLocation location) {

  }

  @Override
  public void onFixResult(AmapLocation location, boolean cache) {
    if (!modelReady) {
      return;
    }
    if (location == null) {
      return;
    }

    // Only network locations are recorded. cache=true comes from onLocationUpdate, where the main
    // stream already delivered a network fix, so the dedicated request is stopped as redundant.
    if (location instanceof AmapLocationNetwork) {
      lastNetworkLocation = (AmapLocationNetwork) location;
      lastNetworkTime = AppContext.clock.now();

      if (cache) {
        stopNetworkRequest();
      }
    }
  }

  public final void setIod(long now, int iod, int confidence, boolean save) {
    this.iod = iod;
    this.iodConfidence = confidence;
    // save=true also persists the result through the solver; onLocationUpdate uses it for
    // rule-based results.
    if (save) {
      AppContext.solver.saveIod(now, iod, confidence);
    }
  }

  public final boolean isNetworkFresh(long now) {
    // Fresh means a network location no older than 3000 ms. When stale, a request starts only if
    // isGnssReady passes, and false is returned either way.
    if (now - lastNetworkTime > 3000 || lastNetworkLocation == null) {
      if (isGnssReady()) {
        startNetworkRequest();
      }
      return false;
    }
    return true;
  }

  public final boolean isSatelliteFresh(long now, AmapLocation location) {
    // Called on every check; the flag guard makes repeated calls register only once.
    startSatelliteListener();
    // With the default 2000 ms interval, satellite data older than 5000 ms is stale and the cached
    // iod is cleared, unless measurement results as recent hold it for isGnssFresh.
    if (now - lastGnssTime > intervalMs + 3000) {
      if (now - lastMeasurementTime > intervalMs + 3000) {
        iod = -1;
        iodConfidence = -1;
      }
      return false;
    }
    return true;
  }

  public final boolean isGnssFresh(long now, AmapLocation location) {
    // With useMeasurements off this source never counts, so the fallback chain in onLocationUpdate
    // decides.
    if (!useMeasurements) {
      return false;
    }
    startMeasurement();
    // With the default 2000 ms interval, a measurement result older than 5000 ms clears iod and
    // iodConfidence.
    if (now - lastMeasurementTime > intervalMs + 3000) {
      iod = -1;
      iodConfidence = -1;
      return false;
    }
    return true;
  }

  public void stopAll() {
    stopNetworkRequest();
    stopSatelliteListener();
    stopMeasurement();
  }

  public final double[] readModelBounds() {
    double maxLat = 27.69;
    double maxLng = 7.93;
    double minLat = 27.48;
    double minLng = 7.97;
    String iondata = "";
    // The stored string holds four comma-separated numbers in the order maxLat, maxLng, minLat,
    // minLng. With fewer than four items the defaults stay. Values are assigned one by one, so if
    // the third fails to parse, the first two keep their parsed values and the rest keep the
    // defaults.
    try {
      iondata = Preferences.getString("iod_model_settings", iondata);
      if (!StringUtils.isEmpty(iondata)) {
        String[] items = iondata.split(",");
        if (items.length >= 4) {
          maxLat = Double.parseDouble(items[0]);
          maxLng = Double.parseDouble(items[1]);
          minLat = Double.parseDouble(items[2]);
          minLng = Double.parseDouble(items[3]);
        }
      }
    } catch (Exception e) {
      Logger.error(e);
    }
    // The array keeps that same order for initModel.
    return new double[]{maxLat, maxLng, minLat, minLng};
  }

  public final boolean isGnssReady() {
    // Both providers must be enabled and DataReporter ready; each failed check reports a stats
    // code before returning false.
    if (!AppContext.devices.gnss().isGpsProviderEnabled()) {
      StatsReporter.report(100832);
      return false;
    }
    if (!AppContext.devices.gnss().isNetworkProviderEnabled()) {
      StatsReporter.report(100830);
      return false;
    }

    if (!DataReporter.isReady()) {
      StatsReporter.report(100830);
      return false;
    }
    return true;
  }

  public final void startNetworkRequest() {
    if (!networkRequestActive && looper != null) {
      // The 3000 ms timeout matches the freshness window in isNetworkFresh; caching is disabled.
      networkRequest.setTimeout(3000);
      networkRequest.setCacheEnabled(false);
      AppContext.networkRequests.startRequest(networkRequest, false, looper);
      networkRequestActive = true;
    }
  }

  public final void stopNetworkRequest() {
    if (networkRequestActive) {
      AppContext.networkRequests.stopRequest(networkRequest);
      networkRequestActive = false;
    }
  }

  public final void startSatelliteListener() {
    if (!satelliteListening && looper != null) {
      AppContext.devices.gnss().registerStatusCallback(satelliteListener, looper);
      satelliteListening = true;
    }
  }

  public final void stopSatelliteListener() {
    if (satelliteListening) {
      AppContext.devices.gnss().unregisterStatusCallback(satelliteListener);
      satelliteListening = false;
    }
  }

  @Override
  public void onLocationUpdate(AmapLocation location) {
    // Invalid fixes and fixes before the model is ready change nothing, not even lastLocation.
    if (!modelReady || !AmapLocation.isLocationCorrect(location)) {
      return;
    }

    lastLocation = location;
    onFixResult(location, true);

    long now = AppContext.clock.now();

    String provider = location.getProvider();
    // Only gps fixes are fed to the solver as a reference trajectory.
    if ("gps".equals(provider)) {
      AppContext.solver.feedGps(location.getLocationUtcTime(),
          AppContext.clock.now(),
          location.getLatitude(),
          location.getLongitude(),
          location.getAltitude(),
          location.getSpeed(),
          location.getBearing(),
          location.getAccuracy());
    }
    int scence, confidence;
    // A gps fix with accuracy at most 10 and speed at least 2.8 decides scene 2 with confidence
    // 100 on its own. It does not when the DeviceSupport check matches, the subtype is 770 and
    // gnssSubTypeFilter is set.
    if ("gps".equals(provider)
        && location.getAccuracy() <= 10
        && location.getSpeed() >= 2.8 && !(DeviceSupport.isHuaweiOrHonor()
        && location.getSubType() == 770 && gnssSubTypeFilter)) {
      scence = 2;
      confidence = 100;
      setIod(now, 2, 100, true);
      // Stop unused services
      stopAll();
    } else if (isSatelliteFresh(now, location)) {
      // Check satellite info is fresh
      scence = iod;
      confidence = iodConfidence;
      if (iod == 1 || iod == 0) {
        if (isNetworkFresh(now)) {
          String retype = lastNetworkLocation.getRetype();
          String resubtype = lastNetworkLocation.getResubtype();
          if (location.has("parkInfo")) {
            scence = 5;
            confidence = 70;
          } else if ("3".equals(retype) && "2".equals(resubtype)) {
            scence = 3;
            confidence = 90;
          } else if ("3".equals(retype) && "4".equals(resubtype)) {
            scence = 4;
            confidence = 90;
          }
        }
      }
    } else if (!"gps".equals(provider)) {
      if (isGnssFresh(now, location)) {
        // Check gnss info is fresh
        scence = iod;
        confidence = iodConfidence;
      } else if (isOnRamp()) {
        scence = 1;
        confidence = 101;
        setIod(now, 1, 101, true);
      } else if (isOnMainRoad()) {
        scence = 2;
        confidence = 102;
        setIod(now, 2, 102, true);
      } else if (isLocalizationReady() && LocationGuarder.getInstance().isTrackerReady()) {
        // Using localization track
        scence = 2;
        confidence = 103;
        setIod(now, 2, 103, true);
      } else {
        scence = 1;
        confidence = 50;
        setIod(now, 1, 50, true);
      }

      // Scene 2 skips network refinement; the other scenes get the same parkInfo and retype rules
      // as above.
      if (scence != 2) {
        // Check network info is fresh
        if (isNetworkFresh(now)) {
          String retype = lastNetworkLocation.getRetype();
          String resubtype = lastNetworkLocation.getResubtype();
          if (location.has("parkInfo")) {
            scence = 5;
            confidence = 70;
          } else if ("3".equals(retype) && "2".equals(resubtype)) {
            scence = 3;
            confidence = 90;
          } else if ("3".equals(retype) && "4".equals(resubtype)) {
            scence = 4;
            confidence = 90;
          }
        }
      }
    } else {
      // Ignore low accuracy gps
      scence = -1;
      confidence = -1;
    }

    // Re-rate scene 1 from the localization track when inside the model region
    if (scence == 1 && DataReporter.isInModelBounds(region) && LocationGuarder
        .getInstance().isTrackerReady()) {
      // On a ramp, scene 1 is kept. Otherwise a main road gives 2 unless inFence (inside a
      // specific fence) is set, and anything else gives 0.
      if (!isOnRamp()) {
        scence = (isOnMainRoad() && !inFence) ? 2 : 0;
        confidence = 105;
        setIod(now, scence, confidence, true);
      }
    }

    // Scene 0 is published as -1 in the optional attributes, while the iod fields still hold the
    // raw value.
    location.putOptAttr("scence", scence == 0 ? -1 : scence);
    location.putOptAttr("confidence",
        scence == 0 ? -1 : confidence);

    // Only scence -1 masks the stored fields. For example, a park refinement gives scence 5, yet
    // the location still receives the solver iod of 0 or 1.
    location.setIod(scence == -1 ? -1 : iod);
    location.setIodConfidence(scence == -1 ? -1 : iodConfidence);
    // Reported on every valid update, including when the result is -1.
    DataReporter.reportCommand("cmdappiod", iod, iodConfidence, null);

    // Non-network fixes borrow semantics and parkInfo from a network fix no older than 3000 ms.
    if (!(location instanceof AmapLocationNetwork)
        && lastNetworkLocation != null
        && now - lastNetworkTime <= 3000) {
      location.setSemantics(lastNetworkLocation.getSemantics());
      byte[] parkInfo = (byte[]) lastNetworkLocation.getOptAttr("parkInfo");
      if (parkInfo != null) {
        location.putOptAttr("parkInfo", parkInfo);
      }
    }

    if (scence != -1) {
      // Published as "iod,confidence", for example "1,101" after the ramp rule.
      String iodInfo = iod + "," + iodConfidence;
      NetworkLocatorParam.getInstance().put("iod", iodInfo);
    }
  }
}
