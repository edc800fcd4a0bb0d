/*
 * Runs a configured list of mock-location detection strategies against a location and returns the
 * first hit as a ResultInfo. The singleton reads its strategy codes and settings from a cached
 * JSON preference once, at construction. requestLocation stores the location and callback and runs
 * locate; a result code of 9 starts the Scheduler, which starts every strategy and posts a delayed
 * tick. The tick reruns locate on the stored location, changes 9 to 8, reports non-zero results,
 * hands the result to the callback and stops the strategies.
 */
package location.discern;

import app.discern.SelfAppCheck;
import app.discern.InstalledPackageCheck;
import app.discern.UidCheck;
import app.discern.UidPackageCheck;
import appcheck.ProcessCheck;
import app.constants2.ResultInfo;

import sensor.SensorStrategy;

import com.amap.location.type.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import location.diagnosis.DiagnosisLocationProvider;
import location.diagnosis.NetworkLocationProvider;

import app.stats.StatsReporter;

import handler.MessageHandler;
import handler.LooperHandle;

import locating.LocateOptions;

import app.log.Logger;

import app.device.AppContext;

import app.prefs.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模拟定位识别器，多策略方式
 */
public class LocationDiscern {

    /**
     * 模拟定位识别策略，云侧提供
     */
    private List<LocationStrategy> strategies = new CopyOnWriteArrayList<>();

    /**
     * Replaced on every accepted requestLocation call; tickTask does nothing while it is null and
     * otherwise delivers its result here.
     */
    private LocateOptions callback;

    /**
     * Latest non-null location given to requestLocation; the delayed tick reruns the strategies on
     * this one, not on anything newer.
     */
    private Location lastLocation;

    private Scheduler scheduler;

    private MessageHandler handler;

    /**
     * Worker looper that backs the handler and is passed to every strategy constructor.
     */
    private LooperHandle config;

    /**
     * When false, requestLocation returns code -1 without running any strategy.
     */
    private boolean enabled;

    // 初始化
    private LocationDiscern() {
        config = AppContext.workerLooper;
        handler = AppContext.handlerFactory.createHandler(config, null);
        scheduler = new Scheduler();
        // loadConfig is private and called only here, so preference changes made after the first
        // getInstance are not picked up.
        enabled = loadConfig();
    }

    /**
     * Class initialisation creates INSTANCE once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final LocationDiscern INSTANCE = new LocationDiscern();

        public static LocationDiscern getInstance() {
            return INSTANCE;
        }
    }

    public static LocationDiscern getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Walks strategies in list order and skips nulls. Any Throwable gives code 7 with the
     * exception message plus a stats report, and when nothing matched a fresh ResultInfo is
     * returned, so the result is never null.
     */
    private ResultInfo locate(Location location) {
        ResultInfo resultInfo = null;
        try{
            for(int i = 0;i < strategies.size();i++){
                LocationStrategy strategy = strategies.get(i);
                if(strategy != null) {
                    ResultInfo result = strategy.locate(location);
                    // 返回值
                    if (result != null && result.code != 0) {
                        // Example: if strategies 11 and 12 both return code 1, normal mode returns
                        // 11's result without calling 12, while test mode calls and logs both and
                        // still returns 11's.
                        if (!DiscernConfig.testMode) {
                            return result;
                        } else {
                            // 多结果时保留第一个
                            if (resultInfo == null) {
                                resultInfo = result;
                            }
                        }
                    }
                    if(DiscernConfig.testMode){
                        Logger.debug("VALocationDiscern", "type:" + strategy.sourceCode + "," + (result != null ? result.toJson().toString() : "null"));
                    }
                }

            }
        } catch (Throwable e) {
            resultInfo = new ResultInfo();
            resultInfo.code = 7;
            resultInfo.msg = e.getMessage();
            // String.valueOf turns a null message into "null" before getBytes.
            StatsReporter.report(102143, String.valueOf(e.getMessage()).getBytes());
        }
        // 多结果处理
        if(resultInfo == null){
            resultInfo = new ResultInfo();
        }
        return resultInfo;
    }

    /**
     * 定位请求，上报模拟定位信息，同步返回
     * @param location 上次定位结果
     * @param locateOptions 选项
     * @return 识别结果
     */
    public ResultInfo requestLocation(Location location, LocateOptions locateOptions){
        ResultInfo resultInfo = new ResultInfo();
        try{
            // -1 (disabled configuration) and -2 (null location) are produced here, before any
            // strategy runs.
            if(!enabled) {
                resultInfo.code = -1;
                resultInfo.msg = "cloud error";
                return resultInfo;
            }
            // 缓存数据
            if(location == null){
                resultInfo.code = -2;
                return resultInfo;
            }
            // Stored before locate so the delayed tick can reuse the same location and deliver to
            // the same options.
            lastLocation = location;
            callback = locateOptions;
            resultInfo = locate(location);
            // 开启监听
            if(9 == resultInfo.code){
                scheduler.start();
            }
            return resultInfo;

        } catch (Exception e) {
            Logger.error("VALocationDiscern", e);
        }
        return resultInfo;
    }

    /**
     * Maps a configured code string to a strategy, returning null for any other value. Because
     * matching is exact, a code with spaces such as " 13" from a comma-and-space list also gives
     * null.
     */
    private LocationStrategy createStrategy(String code){
        LocationStrategy strategy = null;
        switch (code){
            case "13":
                strategy = new InstalledPackageCheck(config, 1, 13, 0);
                break;
            case "21":
                strategy = new ProcessCheck(config, 2, 21);
                break;
            case "14":
                strategy = new UidPackageCheck(config, 1, 14, 0);
                break;
            case "15":
                strategy = new SelfAppCheck(config, 1, 15, 0);
                break;
            case "29":
                strategy = new UidCheck(config, 2, 29, 0);
                break;
            case "31":
                strategy = new SensorStrategy(config, 3, 31);
                break;
            case "11":
                strategy = new DiagnosisLocationProvider(config, 1, 11, 0);
                break;
            case "12":
                strategy = new NetworkLocationProvider(config, 1, 12, 0);
                break;
        }
        return strategy;
    }

    /**
     * Cancels the pending tick and stops the strategies; it does nothing when the scheduler is not
     * running.
     */
    public void stopLocating(){
        scheduler.stop();
    }

    /**
     * Reads the "VALoc" preference; an invalid string falls back to an empty object, so every
     * default applies: enabled, all eight strategy codes, and the interval and test flag left
     * unchanged. Returns false when disabled or when no code yields a strategy.
     */
    private boolean loadConfig(){
        String cache = Preferences.getString("VALoc", "");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(cache);
        } catch (JSONException e) {
        }
        if(jsonObject == null) {
            jsonObject = new JSONObject();
        }
        boolean enable = jsonObject.optInt("enable", 1) == 1;
        if(!enable){
            Logger.info("VALocationDiscern", "config error:" + enable);
            return false;
        }
        // Example: "13,99" builds only InstalledPackageCheck, logs "config error:99", and still
        // returns true.
        String stagy = jsonObject.optString("stagy", "11,12,13,14,15,21,29,31");
        String[] stageArray = stagy.split(",");
        // 初始化策略列表
        strategies.clear();
        for(String code: stageArray){
            LocationStrategy strategy = createStrategy(code);
            if(strategy != null){
                strategies.add(strategy);
            } else {
                Logger.info("VALocationDiscern", "config error:" + code);
            }
        }
        if(strategies.size() == 0){
            Logger.warn("VALocationDiscern", "stagy config in 0");
            return false;
        }
        String apps = jsonObject.optString("apps", "");
        String[] appArray = apps.split(",");
        if(appArray != null && appArray.length > 0){
            DiscernConfig.appList = appArray;
        }
        // Missing keys keep the current static values, so the DiscernConfig defaults apply.
        DiscernConfig.intervalSeconds = jsonObject.optInt("time", DiscernConfig.intervalSeconds);
        DiscernConfig.testMode = jsonObject.optBoolean("test", DiscernConfig.testMode);
        return true;
    }

    /**
     * 间隔时间后回调识别结果
     */
    private class Scheduler {

        /**
         * Guards start and stop so repeated calls neither restart the strategies nor post a second
         * tick.
         */
        private boolean running;

        /**
         * Runs once, intervalSeconds after start, on the handler; its closing stop() stops the
         * strategies, so only another code-9 request schedules a new tick.
         */
        public Runnable tickTask = new Runnable() {
            @Override
            public void run() {
                if(callback != null){
                    ResultInfo resultOut = locate(lastLocation);
                    if(resultOut.code == 9){
                        // Results delivered by the tick carry 8 where the immediate call would
                        // return 9.
                        resultOut.code = 8;
                    }
                    if(resultOut.code != 0) {
                        StatsReporter.report(102142, resultOut.toJson().toString().getBytes());
                    }
                    callback.onResult(resultOut);
                    stop();
                }
            }
        };

        /**
         * 启动定位策略，开始计时
         */
        public void start(){
            if(running){
                return ;
            }
            for(int i = 0;i < strategies.size();i++){
                LocationStrategy strategy = strategies.get(i);
                if(strategy != null) {
                    strategy.start();
                }
            }
            // Cancelling before posting leaves at most one pending tick.
            handler.cancel(tickTask);
            // Example: the default of 3 seconds gives a 3000 ms delay.
            handler.postDelayed(tickTask, DiscernConfig.intervalSeconds * 1000);
            running = true;
        }

        public void stop(){
            if(!running){
                return ;
            }
            handler.cancel(tickTask);
            for(int i = 0;i < strategies.size();i++){
                LocationStrategy strategy = strategies.get(i);
                if(strategy != null) {
                    strategy.stop();
                }
            }
            running = false;
        }
    }
}
