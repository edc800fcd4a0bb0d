/*
 * Applies gateway rules to outgoing HTTP requests: host rewriting from configured domain pairs,
 * and per-URL limits learned from server response headers. configure sets the switches and domain
 * map from a GatewayConfig and, when limits are on, loads stored strategies once. resolveRequest
 * rewrites the URL, then checks the strategy keyed by the resulting host plus path.
 * applyServerStrategy reads response headers to create, update or drop that strategy. Strategies
 * live in a concurrent map and are mirrored in GatewayPrefs.
 */
package app.location.gateway;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.AppContext;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.log.Logger;
import app.net.StringUtils;

public class LocalGateway {

    public static final String LOG_TAG = "LocalGateway";

    /**
     * Any domain pair whose source is this host is left out of the rewrite map, so requests to
     * this host keep their URL.
     */
    public static final String controlHost = "control.aps.example";

    public boolean enabled = false;

    public boolean initialized = false;

    public boolean domainRewriteEnabled;

    public boolean limitEnabled;

    /**
     * Maps a source host to its replacement host; rebuilt on every configure call.
     */
    public final Map<String, String> domainMap = new ConcurrentHashMap<>();

    /**
     * Keyed by host plus path from GatewayPrefs.getHostAndPath, the same value held as each
     * strategy's urlKey.
     */
    public final Map<String, LimitStrategy> limitStrategies = new ConcurrentHashMap<>();


    /**
     * 请求前处理：域名替换与限流判断
     */
    public LimitRequest resolveRequest(HttpRequest request) {
        // Returns a LimitRequest when a time window or interval blocks the request, otherwise
        // null. Either way, the request's URL and headers may be changed in place.
        if (this.enabled && request != null) {
            if (this.domainRewriteEnabled) {
                // Looks up the exact host that java.net.URL reports, so the port plays no part in
                // the match.
                String host = GatewayPrefs.getHost(request.url);
                if (!StringUtils.isEmpty(host)) {
                    String replaceHost = domainMap.get(host);
                    if (!StringUtils.isEmpty(replaceHost)) {
                        String oldUrl = request.url;
                        // Only the first occurrence, the authority, is swapped; the path and query
                        // keep theirs.
                        request.url = oldUrl.replaceFirst(Pattern.quote(host),
                                Matcher.quoteReplacement(replaceHost));
                        if (AppContext.debug) {
                            Logger.debug(LOG_TAG, "原始URL：" + oldUrl + "替换为:" + request.url);
                        }
                    }
                }
            }

            if (this.limitEnabled) {
                // Every request gets this header while limits are on, whether or not a strategy
                // exists for its URL.
                request.headers.put(LimitStrategy.KEY_STRATEGY_TYPE, "TI");

                // Computed after the rewrite, so the lookup uses the replacement host.
                String key = GatewayPrefs.getHostAndPath(request.url);
                if (!StringUtils.isEmpty(key)) {
                    LimitStrategy limitStrategy = this.limitStrategies.get(key);
                    if (limitStrategy != null && limitStrategy.getExpirationRemainingMillis() > 0) {
                        long now = AppContext.clock.currentTimeMillis();

                        long bucketWaitTime = limitStrategy.getBucketWaitMillis(now);
                        // Windows are checked before the interval, and the wait is capped by the
                        // remaining expiry. With 10 minutes left and a one-hour window wait, the
                        // result is 600,000 ms.
                        if (bucketWaitTime > 0) {
                            LimitRequest r = new LimitRequest(LimitRequest.TYPE_BUCKET);
                            r.retryAfterMillis = Math.min(bucketWaitTime, limitStrategy.getExpirationRemainingMillis());
                            return r;
                        }

                        long intervalWaitTime = limitStrategy.getIntervalWaitMillis(now);
                        if (intervalWaitTime > 0) {
                            LimitRequest r = new LimitRequest(LimitRequest.TYPE_INTERVAL);
                            r.retryAfterMillis = Math.min(intervalWaitTime, limitStrategy.getExpirationRemainingMillis());
                            return r;
                        }

                        // Only a request that passes both checks counts as a pass for the
                        // interval.
                        limitStrategy.setLastPassTime(now);

                    } else if (limitStrategy != null) {
                        // 过期策略删除
                        Logger.info(LOG_TAG, "strategy delete as timeout of " + limitStrategy.urlKey);
                        // An expired strategy is dropped from memory and storage on its first
                        // lookup, and this request is not limited.
                        limitStrategy.destroy();
                        this.limitStrategies.remove(key);
                    }
                }
            }
        }
        return null;
    }


    /**
     * 应用服务器下发策略
     */
    public void applyServerStrategy(HttpResponse response, HttpRequest request) {
        // Nothing is learned while limits are off, and a missing request or response is ignored.
        if (!this.enabled || request == null || response == null || !this.limitEnabled) {
            return;
        }

        try {
            String timeRangesConfig = response.getHeader(LimitStrategy.KEY_TIME_RANGES);
            String expireHoursConfig = response.getHeader(LimitStrategy.KEY_EXPIRE_HOURS);
            String intervalConfig = response.getHeader(LimitStrategy.KEY_INTERVAL);

            // Uses the request URL as it stands, which carries any host that resolveRequest
            // rewrote.
            String urlKey = GatewayPrefs.getHostAndPath(request.url);
            // A response with neither time ranges nor an interval deletes the strategy; expiry
            // hours on their own do not keep it.
            if (StringUtils.isEmpty(timeRangesConfig) && StringUtils.isEmpty(intervalConfig)) {
                LimitStrategy limitStrategy = this.limitStrategies.remove(urlKey);
                if (limitStrategy != null) {
                    Logger.info(LOG_TAG, "strategy delete as server of " + limitStrategy.urlKey);
                    limitStrategy.destroy();
                }
                return;
            }

            LimitStrategy limitStrategy = this.limitStrategies.get(urlKey);
            if (limitStrategy == null) {
                limitStrategy = new LimitStrategy(urlKey);
                this.limitStrategies.put(urlKey, limitStrategy);
            }

            // Replaces all three settings, stores them and restarts the expiry from the current
            // time.
            limitStrategy.update(timeRangesConfig, expireHoursConfig, intervalConfig);
        } catch (Exception e) {
            Logger.exception(e);
        }

    }

    public final void loadStrategies() {
        // Runs at most once per instance, even if configure is called again. After that,
        // strategies change only through applyServerStrategy and resolveRequest.
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        try {
            this.limitStrategies.clear();
            Set<String> keys = GatewayPrefs.getAllKeys();
            for (String key : keys) {
                if (!StringUtils.isEmpty(key) && key.startsWith(LimitStrategy.STRATEGY_KEY_PREFIX)) {
                    // Stripping the prefix gives back the host-and-path key.
                    String urlKey = key.replace(LimitStrategy.STRATEGY_KEY_PREFIX, "");
                    LimitStrategy limitStrategy = new LimitStrategy(urlKey);
                    limitStrategy.load();
                    if (AppContext.debug) {
                        Logger.debug(LOG_TAG, "init limit strategy:" + limitStrategy.toString());
                    }
                    // Strategies that have already expired at load time are deleted from storage
                    // rather than loaded.
                    if (limitStrategy.getExpirationRemainingMillis() > 0) {
                        limitStrategies.put(urlKey, limitStrategy);
                    } else {
                        Logger.info(LOG_TAG, "limit strategy delete when init of " + limitStrategy.urlKey);
                        limitStrategy.destroy();
                    }
                }
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
    }


    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * 更新配置
     */
    public void configure(GatewayConfig config) {
        this.enabled = config.enabled;
        // Both sub-switches need the main switch, so turning the gateway off turns off both
        // rewriting and limits.
        this.domainRewriteEnabled = config.domainPairingEnabled && this.enabled;
        this.limitEnabled = config.limitEnabled && this.enabled;

        this.domainMap.clear();
        if (config.domainPairingEnabled && !StringUtils.isEmpty(config.domainPairs)) {
            try {
                // 域名1_域名2&域名1_域名2
                String[] pairStringList = config.domainPairs.split("&");
                for (String pairString : pairStringList) {
                    String[] pair = pairString.split("_");
                    if (pair.length > 1 && !controlHost.equals(pair[0])) {
                        this.domainMap.put(pair[0], pair[1]);
                    }
                }
            } catch (Exception e) {
                Logger.exception(e);
            }
        }

        // 在内存初始化历史策略
        if (this.limitEnabled) {
            loadStrategies();
        }
        Logger.info(LOG_TAG, "update enable:" + this.enabled + "，domain:" + this.domainRewriteEnabled + "，limit:" + this.limitEnabled);
    }


}
