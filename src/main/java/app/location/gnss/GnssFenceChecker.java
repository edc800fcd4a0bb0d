/*
 * Decides for each GNSS fix whether a fence-bound solver session should run, and returns a status
 * code of 1, 2 or 3 to the caller. checkLocation works in a fixed order: config and SDK gate,
 * fence match in FenceLocator, recording in FenceRecorder, recorder confirmation, timeout check,
 * then solver start and, for non-whitelisted fences, network updates. The solver's ResultCallback
 * and checkLocation share the waiting, active and startTime flags. Solver status 1 restarts the
 * timeout clock when leaving waiting mode, and status 2 holds waiting mode. start() and stop() act
 * only on a change of active, and stop() also removes network updates.
 */
package app.location.gnss;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import app.device.AppContext;

import app.fence.FenceLocator;
import app.fence.FenceRecorder;

import app.header.HeaderConfig;

import listener.ListenerWrapper;

import app.net.StringUtils;

import app.stats.StatsReporter;

import handler.MessageHandler;
import handler.LooperHandle;

import gnss.solver.FenceInfo;
import gnss.solver.ResultCallback;
import gnss.solver.SolverConfig;

public class GnssFenceChecker {

    /**
     * Filled from the current fence in start(); it carries the solver callback set in the
     * constructor.
     */
    public FenceInfo fenceInfo;
    /**
     * True from start() until stop(); it makes requestAlgo go out once per session.
     */
    public boolean active = false;
    public FenceLocator locator;
    public GnssAlgoManager listener;
    public FenceRecorder recorder;
    public MessageHandler handler;
    /**
     * Tracks whether networkCallback is registered, so that startNetwork and stopNetwork stay
     * paired.
     */
    public boolean networkRegistered = false;
    /**
     * Stays empty unless buildTag finds both brand and mac; it is appended to the fence id in the
     * recorded track string.
     */
    public String tag;
    /**
     * Holds elapsedRealtime when the session started or last left waiting mode. Zero means no
     * timeout is measured.
     */
    public long startTime;
    /**
     * Forced-waiting mode, set by solver status 2. While it is true, the timeout check is skipped
     * and fixes get subtype 772.
     */
    public boolean waiting = false;

    /**
     * Runs on the handler's looper every 3000 ms once startNetwork registers it. Only correct
     * fixes are forwarded to the listener.
     */
    public ListenerWrapper networkCallback = new ListenerWrapper(64) {

        @Override
        public void onNetworkLocation(AmapLocationNetwork loc, AmapFps fps) {
            if (loc != null && loc.isCorrect() && listener != null) {
                listener.onFixLocation(loc);
            }
        }

    };

    /*
     * 初始化界址状态监测
     * @param: config: 采集线程和网络监听线程
     * @param: listener: GNSS算法结果监听器
     */
    public GnssFenceChecker(LooperHandle config, GnssAlgoManager listener) {
        fenceInfo = new FenceInfo();
        tag = "";
        handler = AppContext.handlerPool.createHandler(config, null);
        this.listener = listener;
        locator = new FenceLocator(config);
        recorder = new FenceRecorder(handler);

        ResultCallback cb = new ResultCallback() {

            @Override
            public void onLocation(int status, AmapLocation loc) {
                switch (status) {
                    case 1:

                        // Leaving waiting mode restarts the timeout window. For example, a status
                        // 1 at elapsedRealtime 50000 sets startTime to 50000.
                        if (waiting) {
                            startTime = AppContext.MonotonicClock.elapsedRealtime();
                        }
                        waiting = false;
                        break;

                    case 2:
                        // 进入强制等待模式
                        waiting = true;
                        break;

                    case 3:
                        // Status 3 also ends the locator session with true, while status 4 only
                        // stops.
                        locator.endSession(true);
                        stop();
                        break;

                    case 4:
                        stop();
                        break;
                }
            }
        };

        fenceInfo.setCallback(cb);
        buildTag();
    }

    /**
     * 使用界址检索和网络定位增强定位位置检测
     * @param loc 定位位置
     * @return 访问状态码
     */
    public int checkLocation(AmapLocation loc) {
        // 版本确认
        if (!SolverConfig.enabled || HeaderConfig.getSdkInt() < 26 || loc == null) {
            // No state changes here, so a session that is already running is left as it is.
            return 2;
        }

        // 界址检索
        if (!locator.match(loc)) {
            // Clearing startTime gives the next fence entry a fresh window from start().
            startTime = 0;
            stop();
            return 2;
        }

        // 输入log
        String track = locator.getCurrentFence().fenceId + "." + tag;
        // The track is the fence id, a dot, then the tag. For example, fence "f1" with tag "x.y"
        // gives "f1.x.y".
        recorder.record(locator.getCurrentFence().fenceId, track);

        // 统计确认
        if (!recorder.isConfirmed()) {
            // The solver is not started until the recorder confirms the fence.
            return 2;
        }

        // 超时监测
        if (!waiting
                && startTime != 0
                && (AppContext.MonotonicClock.elapsedRealtime() - startTime > SolverConfig.timeout)) {
            // A strict comparison: with a timeout of 60000 and startTime 10000, an elapsedRealtime
            // of 70001 times out but 70000 does not. active is read before stop() clears it, so
            // only a running session is ended.
            boolean running = active;
            stop();
            // 超时纳入统计, once: startTime stays set, so later fixes in the fence time out again
            if (running) locator.endSession(true);
            return 2;
        }

        // 启动算法
        start();

        // 强制输出
        if (waiting) {
            // By here start() has run, and it does nothing if the session is already active.
            if (loc.getSubType() != 768)
                loc.setSubType(772);
        }

        // 判断是否可以监测网络结果
        if (!locator.getCurrentFence().whitelisted) {
            // 提前监测网络
            startNetwork();
            // A non-whitelisted fence returns 3 even in waiting mode, and it skips the stats
            // report.
            return 3;
        }

        // 打点
        if (waiting && locator.getCurrentFence() != null) {
            // Reports the fence's reportInfo only in waiting mode; otherwise the method returns 3.
            StatsReporter.report(100772, locator.getCurrentFence().reportInfo.getBytes());
        }

        // 等待算法结果
        return waiting ? 1 : 3;
    }

    /*
     * 启动界址监测算法
     */
    public final void start() {
        // Requires a current fence in the locator, which checkLocation ensures through match.
        // Solver id 0 is used here and in removeAlgo.
        if (!active) {
            waiting = false;
            startTime = AppContext.MonotonicClock.elapsedRealtime();
            fenceInfo.setArea(locator.getCurrentFence().area);
            fenceInfo.setParams(locator.getCurrentFence().params);
            fenceInfo.setFenceId(locator.getCurrentFence().fenceId);

            if (listener != null) {
                listener.requestAlgo(0, fenceInfo);
            }
        }
        active = true;
    }

    /**
     * 停止算法
     */
    public final void stop() {
        // 停止算法
        if (active) {
            // removeAlgo goes out only when active, so repeated stop() calls are harmless.
            if (listener != null) {
                listener.removeAlgo(0);
            }
            waiting = false;

            // 停止网络
            stopNetwork();
        }
        active = false;
    }

    /*
     * 生成tag
     * @param: 无
     * @return: 无
     */
    public final void buildTag() {
        // tag生成
        String brand = HeaderConfig.getBrand();
        String mac = HeaderConfig.getMac();
        // If either value is empty, tag keeps its previous value, which is empty after
        // construction.
        if (StringUtils.isEmpty(brand) || StringUtils.isEmpty(mac)) {
            return;
        }
        brand = brand.replaceAll(" ", "-");
        brand = brand.toLowerCase();
        mac = mac.toLowerCase();
        // For example, brand "Foo Bar" with mac "AA" gives "aa.foo-bar".
        tag = mac + "." + brand;
    }

    public final void startNetwork() {
        // Registers at most once per stop and needs a handler to supply the looper.
        if (!networkRegistered && handler != null) {
            networkCallback.setInterval(3000);
            networkCallback.setContinuous(true);
            AppContext.networkLocator.requestUpdates(networkCallback, false, handler.getLooper());
            networkRegistered = true;
        }
    }

    public final void stopNetwork() {
        // The flag is cleared even when nothing was registered.
        if (networkRegistered) {
            AppContext.networkLocator.removeUpdates(networkCallback);
        }
        networkRegistered = false;
    }
}
