/*
 * Runs the GNSS algorithms on one background looper thread: the public send and request methods
 * turn calls into handler messages, and AlgoMessageHandler starts or stops measurement collection
 * and keeps algoMap of active algorithm types with their inputs. Each measurement callback appends
 * to a bounded buffer and calls dispatchAlgos, which runs at most one algorithm per event. The
 * satellite solver has first priority, then RTK, drift checking and software AGNSS. It fills that
 * algorithm's SolverInput with the cached location, fix, satellite list and timestamps. start must
 * complete its looper callback, which sets running, before any send method has an effect, and stop
 * posts a destroy message that tears the components down on the looper.
 */
package app.location.gnss;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.api.MeasurementsCallback;
import app.location.api.StatusCallback;
import app.header.HeaderConfig;
import app.log.Logger;
import handler.MessageHandler;
import handler.ThreadCallback;
import app.looper.LooperThread;
import handler.MessageCallback;
import handler.LooperHandle;
import app.stats.StatsReporter;
import gnss.nav.AlgoDataHub;
import gnss.solver.AgnssSoftRequester;
import gnss.solver.EphemerisTracker;
import gnss.solver.GnssDriftChecker;
import gnss.solver.RtkSolver;
import gnss.solver.SatelliteSolver;
import gnss.solver.SolverConfig;
import gnss.solver.SolverInput;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * GNSS算法管理器
 */
public class GnssAlgoManager {

    /**
     * Static, so this flag is shared by every instance. startRgm and stopRgm use it to register
     * and unregister the measurement and ephemeris sources only once.
     */
    private static boolean started;

    /**
     * gnss算法线程
     */
    private LooperHandle looperThread;
    /**
     * gnss算法线程
     */
    private LooperThread looper;
    /**
     * gnss算法线程handler
     */
    private MessageHandler handler;
    /**
     * GPS星历计算器
     */
    private EphemerisTracker ephemerisTracker;

    /**
     * 星历导航计算器
     */
    private AlgoDataHub navEngine;

    /**
     * 普通RTK 定位算法
     */
    private RtkSolver rtkSolver;

    /**
     * 软件RTK 请求算法
     */
    private AgnssSoftRequester agnssRequester;

    /**
     * 漂移检查算法
     */
    private GnssDriftChecker driftChecker;

    /**
     * 超视距
     */
    private SatelliteSolver satelliteSolver;

    /**
     * 3dma 探测模块
     */
    private ThreeDmaDetector threeDmaDetector;

    /**
     * 上次定位地址,原始数据
     */
    private AmapLocation lastLocation;

    /**
     * 上次定位地址时钟时间
     */
    private long lastLocationTime;

    /**
     * 上次定位的tick时间
     */
    private long lastLocationClock;

    /**
     * 上次FIX状态的定位地址 原始数据
     */
    private AmapLocation lastFix;

    /**
     * 是否运行算法
     */
    private volatile boolean running = false;

    /**
     * 读写锁
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * 当前卫星列表
     */
    private List<AmapSatellite> satellites;

    /**
     * 卫星时间
     */
    private long satelliteTime;

    /**
     * the satellite clock time
     */
    private long satelliteClock;

    /**
     * 算法请求,超视距新方案还是超视距
     */
    private HashMap<Integer, SolverInput> algoMap = new HashMap<>();

    /**
     * 是否是高频
     */
    private boolean highRate = false;

    /**
     * GNSS原始数据缓存
     */
    private List<AmapGnssMeasurementsEvent> measurementEvents = new CopyOnWriteArrayList<>();

    /**
     * RGM状态
     */
    private int rgmStatus;

    /**
     * GPS原始数据监听
     */
    private MeasurementsCallback measurementListener =
            new MeasurementsCallback() {
                // Runs on the looper thread, because startRgm registers this callback with
                // looperThread.
                @Override
                public void onMeasurements(List<AmapGnssMeasurement> amapGnssMeasurements, AmapGnssClock clock) {
                    AmapGnssMeasurementsEvent event =
                            new AmapGnssMeasurementsEvent(amapGnssMeasurements, clock);
                    // Keeps at most SolverConfig.maxMeasurementEvents entries by dropping the
                    // oldest once the list grows past it. With a limit of 3, a fourth event evicts
                    // the first.
                    measurementEvents.add(event);
                    if (measurementEvents.size() > SolverConfig.maxMeasurementEvents) {
                        measurementEvents.remove(0);
                    }
                    // Every new measurement event is the trigger for running the registered
                    // algorithms.
                    dispatchAlgos();
                }


                @Override
                public void onStatusChanged(int status) {
                }
            };

    public GnssAlgoManager() {
    }

    /**
     * GnssAlgoManager first run
     */
    public void start(boolean isRemoteProcess) {
        // Only the remote process starts the algorithm thread, and not under SDK type 12.
        if (!isRemoteProcess) return;
        // The SDK type is checked here as well, because the caller only decides whether this is
        // the remote process.
        if (HeaderConfig.getSdkType() == 12) return;

        // A second start while running is ignored. running only turns true inside onLooperReady,
        // so a start repeated before the thread is ready builds another thread.
        if (!running) {
            if (HeaderConfig.sdkType == 8) {
                Logger.debug("gnssalgo", "init");
            }
            // init thread
            looper = AppContext.threads.newThread(
                    "GnssAlgoManager", THREAD_PRIORITY_BACKGROUND, new ThreadCallback() {
                        @Override
                        public void onLooperReady(LooperHandle looperThread) {
                            if (HeaderConfig.getSdkType() == 8) {
                                Logger.debug("gnssalgo",
                                        "onAmapLooperPrepared, isRemoteProcess:" + isRemoteProcess +
                                                ", localCloud:" +
                                                ConfigProvider.ConfigStore.getInstance().toString());
                            }
                            // Every component below is built on the looper thread, so the handler
                            // and solvers belong to that thread.
                            GnssAlgoManager.this.looperThread = looperThread;
                            handler = AppContext.threads.createHandler(
                                    looperThread, new AlgoMessageHandler());

                            // 星历更新初始化
                            ephemerisTracker = new EphemerisTracker(looperThread);

                            navEngine = new AlgoDataHub();

                            // Each config section falls back to an empty JSONObject when it is
                            // absent. An exception here skips the rest, so later sections and the
                            // 3DMA detector may stay unset.
                            try {
                                SolverConfig.parseRtk(ConfigProvider.ConfigStore.getInstance()
                                        .getJson("gnssrtk", new JSONObject()));
                                SolverConfig.parseSoft(ConfigProvider.ConfigStore.getInstance()
                                        .getJson("gnsssoft", new JSONObject()));
                                SolverConfig.parseDrift(ConfigProvider.ConfigStore.getInstance()
                                        .getJson("gnssdrift", new JSONObject()));
                                SolverConfig.parse3dma(ConfigProvider.ConfigStore.getInstance()
                                        .getJson("gnss3dma", new JSONObject()));
                                if (HeaderConfig.sdkType == 8) {
                                    Logger.debug("gnssalgo",
                                            "GnssAlgoConfig.s3dmaEnable:" + SolverConfig.threeDmaEnable);
                                }
                                if (SolverConfig.threeDmaEnable) {
                                    // The detector exists only when 3DMA is enabled in config.
                                    // Every later use of threeDmaDetector checks for null.
                                    threeDmaDetector = new ThreeDmaDetector(looperThread);
                                }
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                            // Set even when config parsing failed, so messages are accepted from
                            // here on.
                            running = true;
                        }
                    }
            );
            // Only after this does onLooperReady run. Until then handler is null and sendMessage
            // drops messages.
            looper.start();
        }
    }


    /**
     * 接受定位/汇报位置
     *
     * @param loc the location info
     */
    public void onLocation(final AmapLocation loc) {
        this.lastLocation = loc;
        // Records UTC time and tick time separately. The drift check compares the UTC value, and
        // isMeasurementFresh compares the tick value.
        lastLocationTime = AppContext.clock.utcTime();
        lastLocationClock = AppContext.clock.tickTime();
        //发送给3dma, 用于fence的下载
        if (threeDmaDetector != null) {
            // Lets the detector load fences and track whether the location lies inside one.
            threeDmaDetector.feedLocation(loc);
        }
    }

    /**
     * 接受FIX状态的定位
     */
    public void onFixLocation(AmapLocation loc) {
        this.lastFix = loc;
        // Stamps the caller's location object in place with the current UTC time.
        loc.setLocationUtcTime(AppContext.clock.utcTime());
        //发送给3dma, 用于fence的下载
        if (threeDmaDetector != null) {
            threeDmaDetector.feedLocation(loc);
        }
    }

    /**
     * destroy the thread
     */
    public void stop() {
        // Does nothing unless start reached onLooperReady.
        if (!running) {
            return;
        }
        tickRunning = false;
        MessageHandler lt;
        // Swapping the handler out under the write lock means that, once this returns, no
        // sendMessage call (which holds the read lock) can still post to it.
        lock.writeLock().lock();
        lt = handler;
        handler = null;
        lock.writeLock().unlock();

        if (lt != null) {
            // Drops queued start, request and remove messages so that the destroy message is the
            // last one the looper handles.
            lt.removeCallbacksAndMessages(null);
            lt.sendEmpty(MSG_DESTROY);
        }

        running = false;
    }

    /**
     * 设置高频
     *
     * @param highRate 是否是高频
     */
    public void setHighRate(boolean highRate) {
        this.highRate = highRate;
        // The interval is 90% of the sampling period: 900 ms at high rate, 4500 ms otherwise.
        SolverConfig.measurementInterval = (highRate ? 1000 : 5000) * 0.9f;
    }





    /**
     * 发送启动消息
     */
    public void sendStart() {
        if (!running) {
            return;
        }
        // Queued, not run directly, so the work happens on the algorithm thread.
        sendMessage(MSG_START, 0, null);
    }

    /**
     * 发送停止消息
     */
    public void sendPause() {
        if (!running) {
            return;
        }
        sendMessage(MSG_PAUSE, 0, null);
    }

    /**
     * 发送注销算法消息
     */
    public void removeAlgo(int type) {
        if (!running) {
            return;
        }
        // The type goes in arg1 and is read back from there in AlgoMessageHandler.
        sendMessage(MSG_REMOVE_ALGO, type, null);
    }

    /**
     * 请求算法
     *
     * @param type  算法类型
     * @param input 输入参数
     */
    public void requestAlgo(int type, SolverInput input) {
        if (!running) {
            return;
        }
        // The input travels as the message object. A null input is discarded when the message is
        // handled.
        sendMessage(MSG_REQUEST_ALGO, type, input);
    }

    /**
     * 发送消息
     *
     * @param what message.what
     * @param arg1 message.arg1
     * @param obj  message.obj
     */
    private void sendMessage(int what, int arg1, Object obj) {
        // The read lock lets several callers send at once while stop cannot clear handler midway.
        // After stop, handler is null and the message is dropped.
        lock.readLock().lock();
        try {
            if (handler != null) {
                handler.sendFullMessage(what, arg1, 0, obj);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Every case runs on the looper thread, which is why algoMap and the solvers are used without
     * locking.
     */
    private final class AlgoMessageHandler implements MessageCallback {
        @Override
        public void onMessage(
                int what, int arg1, int arg2, Object obj) {
            switch (what) {
                case MSG_START:
                    startRgm();
                    break;
                case MSG_PAUSE:
                    stopRgm();
                    break;
                case MSG_REQUEST_ALGO:
                    // A request without input registers nothing and does not start measurement
                    // collection.
                    if (obj == null) {
                        return;
                    }
                    SolverInput input = (SolverInput) obj;
                    registerAlgo(arg1, input);
                    break;
                case MSG_REMOVE_ALGO:
                    unregisterAlgo(arg1);
                    break;
                // Unregisters the listeners and releases native 3DMA, ephemeris and navigation
                // resources before quitting the looper. Quitting comes last so the earlier steps
                // still run on this thread.
                case MSG_DESTROY:
                    stopRgm();
                    AppContext.gnss.getManager().unregisterStatusCallback(satelliteListener);
                    AppContext.algo.destroy3dma();
                    if (ephemerisTracker != null) {
                        ephemerisTracker.unregister();
                    }
                    if (navEngine != null) {
                        navEngine.release();
                    }
                    if (looperThread != null) {
                        looperThread.quit();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 注销算法
     *
     * @param type 算法类型
     */
    private void unregisterAlgo(int type) {
        // Removing an unknown type is harmless; the rest of the method still runs.
        algoMap.remove(type);
        Logger.info("gnssalgo", "remove gnss algo " +
                "type is : " + type);

        if (type == SATELLITE_SOLVER_TYPE) {
            AppContext.gnss.getManager().unregisterStatusCallback(satelliteListener);
        }

        // Measurement collection stops only when no algorithm is left and neither config flag asks
        // to keep it running.
        if (algoMap.size() == 0 && !SolverConfig.keepRgmRunning
                && !SolverConfig.forceRgmRunning) {
            stopRgm();
        }

        // Stopping the AGNSS type also cancels its periodic stats tick.
        if (type == AGNSS_REQUESTER_TYPE && handler != null) {
            handler.cancel(tickTask);
            tickRunning = false;
        }
    }

    /**
     * 注册算法(增加打点)
     *
     * @param type  算法类型
     * @param input the algo data
     */
    private void registerAlgo(int type, SolverInput input) {
        // Started first so that measurements flow for the algorithm being added. startRgm is a
        // no-op if collection is already on.
        startRgm();
        // Registering the same type again replaces its earlier input.
        algoMap.put(type, input);
        if (type == SATELLITE_SOLVER_TYPE) {
            AppContext.gnss.getManager().registerStatusCallback(satelliteListener, looperThread);
        }
        Logger.info("gnssalgo", "request gnss algo " +
                "type is : " + type);

        // Restarts the stats tick from zero for each AGNSS request, with a first delay of 1000 ms
        // at high rate or 5000 ms otherwise.
        if (type == AGNSS_REQUESTER_TYPE && handler != null) {
            tickCount = 0;
            tickRunning = true;
            handler.cancel(tickTask);
            handler.postDelayed(tickTask, highRate ? 1000 : 5000);
        }
        // Without RTK, a drift-check request is dispatched at once rather than waiting for the
        // next measurement event.
        if (!algoMap.containsKey(RTK_SOLVER_TYPE)) {
            if (type == DRIFT_CHECK_TYPE) {
                dispatchAlgos();
            }
        }
    }

    /**
     * // 打开搜星
     */
    private void startRgm() {
        if (!started) {
            // Raw measurements are registered only on SDK level 26 and above; dispatchAlgos also
            // returns early below that level.
            if (HeaderConfig.getSdkInt() >= 26) {
                AppContext.gnss.getManager().registerMeasurementsCallback(measurementListener, looperThread);
            }
            ephemerisTracker.register();
            // The returned status gates dispatchAlgos, which only runs algorithms when it equals
            // 1.
            rgmStatus = AppContext.algo.startRgm();
            Logger.info("gnssalgo", "rgm start");
        }
        started = true;
    }

    /**
     * 关闭搜星
     */
    private void stopRgm() {
        if (started) {
            if (HeaderConfig.getSdkInt() >= 26) {
                AppContext.gnss.getManager().unregisterMeasurementsCallback(measurementListener);
            }
            AppContext.algo.stopRgm();
            // Resetting the status blocks dispatching until the next successful startRgm.
            rgmStatus = 0;
            Logger.info("gnssalgo", "rgm stop");
        }
        started = false;
    }

    private static final int THREAD_PRIORITY_BACKGROUND = 10;

    /**
     * 发送到算法端,统一到算法管理器,由算法线程统一管理消息
     */
    private static final int MSG_START = 0;

    /**
     * 发送到算法端
     */
    private static final int MSG_PAUSE = 1;

    /**
     * 算法请求
     */
    private static final int MSG_REQUEST_ALGO = 2;

    /**
     * 算法注销
     */
    private static final int MSG_REMOVE_ALGO = 3;

    private static final int MSG_DESTROY = 4;


    /**
     * RTK算法
     */
    private static final int RTK_SOLVER_TYPE = 0;

    private static final int AGNSS_REQUESTER_TYPE = 1;

    private static final int DRIFT_CHECK_TYPE = 2;

    private static final int SATELLITE_SOLVER_TYPE = 3;

    /**
     * 安全时间窗
     * 单位ms
     */
    private static final int CLOCK_SAFE_LIMIT = 1200;

    /**
     * 打点事件基础id
     */
    private static final int EVENT_ID_TICK_HIGH = 100780;
    private static final int EVENT_ID_TICK_LOW = 100790;

    /**
     * Counts seconds of AGNSS activity: the tick adds 1 per 1-second tick at high rate and 5 per
     * 5-second tick otherwise.
     */
    private int tickCount;
    private boolean tickRunning;
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!tickRunning) {
                return;
            }
            // High rate example: the first run gives tickCount 1, so 100780 + 1 = 100781, and the
            // fifth run gives 5, so 100783. At low rate the first run already gives 5, so the low
            // base never gets the +1 or +2 buckets.
            tickCount += highRate ? 1 : 5;
            int eventId = highRate ? EVENT_ID_TICK_HIGH : EVENT_ID_TICK_LOW;
            if (tickCount < 2) {
                eventId += 1;
            } else if (tickCount < 5) {
                eventId += 2;
            } else if (tickCount < 30) {
                eventId += 3;
            } else if (tickCount < 60) {
                eventId += 4;
            } else {
                eventId += 5;
            }
            StatsReporter.report(eventId);
            // Reschedules itself while the handler exists. tickRunning, checked at the start, ends
            // the loop.
            if (handler != null) {
                handler.postDelayed(tickTask, highRate ? 1000 : 5000);
            }
        }
    };

    /**
     * 算法装发
     */
    private void dispatchAlgos() {
        // The early returns require collection on, SDK level 26 or above, an RGM status of 1, at
        // least one registered algorithm and ephemeris data the tracker reports as ready.
        if (!started) {
            return;
        }

        if (HeaderConfig.getSdkInt() < 26) {
            return;
        }

        if (rgmStatus != 1) {
            return;
        }

        if (algoMap.size() == 0) {
            return;
        }

        if (!ephemerisTracker.isNavOk()) {
            return;
        }

        //超视距
        //3dma状态显示激活中, 且符合时钟规则的时间源
        if (algoMap.containsKey(SATELLITE_SOLVER_TYPE)
                && threeDmaDetector != null && threeDmaDetector.isActive()
                && isMeasurementFresh()) {
            SolverInput input = algoMap.get(SATELLITE_SOLVER_TYPE);
            if (input == null) {
                return;
            }
            input.setMeasurements(measurementEvents);
            input.setLocation(lastLocation);
            input.setLocationTime(lastLocationTime);
            input.setLocationClock(lastLocationClock);
            input.setFixLocation(lastFix);
            input.setFenceId(threeDmaDetector.getCurrentFenceId());
            input.setSatellites(satellites, satelliteTime, satelliteClock);
            // Solvers are created lazily on first dispatch and reused afterwards.
            if (satelliteSolver == null) {
                satelliteSolver = new SatelliteSolver(0);
            }
            satelliteSolver.solve(input);
        } else if (algoMap.containsKey(RTK_SOLVER_TYPE)) {
            // 普通RTK算法
            SolverInput input = algoMap.get(RTK_SOLVER_TYPE);
            if (input == null) {
                return;
            }
            input.setMeasurements(measurementEvents);
            input.setLocation(lastLocation);
            input.setLocationTime(lastLocationTime);
            input.setLocationClock(lastLocationClock);
            input.setFixLocation(lastFix);
            // Takes the navigation data before the engine is first initialised or updated for this
            // dispatch.
            input.setNavData(navEngine.getNavData());
            if (rtkSolver == null) {
                rtkSolver = new RtkSolver();
                // navEngine.init runs only once, together with the first RTK solver creation.
                navEngine.init();
            }
            navEngine.update();
            rtkSolver.solve(input);
        } else if (algoMap.containsKey(DRIFT_CHECK_TYPE)) {
            // 漂移检查
            SolverInput input = algoMap.get(DRIFT_CHECK_TYPE);
            if (input == null) {
                return;
            }
            input.setMeasurements(measurementEvents);
            input.setLocation(lastLocation);
            input.setHighRate(highRate);
            input.setLocationTime(lastLocationTime);
            input.setLocationClock(lastLocationClock);
            if (driftChecker == null) {
                driftChecker = new GnssDriftChecker();
            }
            // Example: a location at UTC 10,000 ms checked at 11,500 ms is 1500 ms old, over the
            // 1200 ms limit. Drift checking then unregisters itself, which can also stop
            // measurement collection.
            if (lastLocationTime != 0) {
                long clockDiffInMillis = AppContext.clock.utcTime() - lastLocationTime;
                if (clockDiffInMillis > CLOCK_SAFE_LIMIT) {
                    unregisterAlgo(DRIFT_CHECK_TYPE);
                    return;
                }
            }
            AmapGnssMeasurementsEvent lastEvent = getLatestEvent();
            // The drift check runs only when the newest measurement's UTC time is within 500 ms of
            // the last location time.
            if (lastEvent != null && Math.abs(lastEvent.unixTimeMillis - lastLocationTime) < 500) {
                driftChecker.checkDrift(input);
            }
        } else if (algoMap.containsKey(AGNSS_REQUESTER_TYPE)) {
            // 软件AGNSS
            SolverInput input = algoMap.get(AGNSS_REQUESTER_TYPE);
            if (input == null) {
                return;
            }
            input.setMeasurements(measurementEvents);
            input.setLocation(lastLocation);
            input.setFixLocation(lastFix);
            input.setLocationTime(lastLocationTime);
            input.setLocationClock(lastLocationClock);
            input.setHighRate(highRate);
            if (agnssRequester == null) {
                agnssRequester = new AgnssSoftRequester();
            }
            agnssRequester.requestAgnss(input);
        }
    }

    private AmapGnssMeasurementsEvent getLatestEvent() {
        // Returns null for an empty buffer, which makes isMeasurementFresh false.
        if (measurementEvents == null || measurementEvents.size() == 0) {
            return null;
        }
        return measurementEvents.get(measurementEvents.size() - 1);
    }

    /**
     * 最新GNSS原始数据与定位时间、卫星时间都在安全时间窗之内,认为是有效值
     */
    private boolean isMeasurementFresh() {
        AmapGnssMeasurementsEvent gnssMeaEvent = getLatestEvent();
        if (gnssMeaEvent == null) {
            return false;
        }

        // Both comparisons use tick times: satelliteTime holds the tick value stored by
        // satelliteListener. Example: an event at tick 5000, a location at 4200 and satellites at
        // 6100 give differences of 800 and 1100, both within 1200, so the measurement counts as
        // fresh.
        return Math.abs(gnssMeaEvent.tickTime - lastLocationClock)
                <= CLOCK_SAFE_LIMIT
                && Math.abs(gnssMeaEvent.tickTime - satelliteTime) <= CLOCK_SAFE_LIMIT;
    }

    /**
     * GPS卫星实时状态监听
     */
    private StatusCallback satelliteListener =
            new StatusCallback() {
                @Override
                public void onSatelliteChanged(int satCntUsed, float averageSnr,
                                               List<AmapSatellite> satellites) {
                    // Registered only while the satellite solver is registered, and called on the
                    // looper thread. It stores the tick time in satelliteTime and the UTC time in
                    // satelliteClock.
                    GnssAlgoManager.this.satellites = satellites;
                    GnssAlgoManager.this.satelliteTime = AppContext.clock.tickTime();
                    GnssAlgoManager.this.satelliteClock = AppContext.clock.utcTime();
                }

                @Override
                public void onFirstFix(int timeToFirstFix) {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onStopped() {

                }
            };

}
