/*
 * Holds one URL's request limits: allowed daily time windows, a minimum interval between passes,
 * and an expiry. Raw config strings arrive either from response headers through update or from
 * storage through load. Both paths call parseConfig, which turns the strings into buckets, an
 * expiry instant and an interval; update then saves the raw strings under the prefixed key.
 * LocalGateway calls getBucketWaitMillis, then getIntervalWaitMillis, and records passes with
 * setLastPassTime.
 */
package app.location.gateway;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.AppContext;
import app.log.Logger;
import app.net.StringUtils;

import org.json.JSONObject;

/**
 * 请求限制 策略控制
 */
public class LimitStrategy {

    public static final String LOG_TAG = "LimitStrategy";

    /**
     * Same value as GatewayPrefs.STRATEGY_KEY_PREFIX; each stored key is this prefix plus the
     * host-and-path key.
     */
    public static final String STRATEGY_KEY_PREFIX = "GATEWAY_STRATEGY_";

    /**
     * 时间段范围限制,_分隔,例如 03:00-05:00秒 的时间范围在限制，输入为(3600 * 3)-(3600 * 2)
     */
    public static final String KEY_TIME_RANGES = "LIMIT-T";

    /**
     * 本策略的过期时间，从更新时间开始计算，最长30天,单位 小时
     */
    public static final String KEY_EXPIRE_HOURS = "LIMIT-E";

    /**
     * 请求限制间隔时间，默认0秒，不限制最短时间，单位 秒
     */
    public static final String KEY_INTERVAL = "LIMIT-I";

    public static final String KEY_STRATEGY_TYPE = "LIMIT-S";


    public static final String KEY_UPDATE_TIME = "UPDATE-TIME";

    /**
     * SimpleDateFormat formats in the device's default time zone.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public String urlKey;

    public String timeRangesConfig;

    public String expireHoursConfig;

    public String intervalConfig;

    public long updateTimeMillis;

    /**
     * Absolute epoch milliseconds. 0 means no valid expiry, which makes
     * getExpirationRemainingMillis return 0, so the strategy counts as expired.
     */
    public long expirationTimeMillis;

    public int limitIntervalMillis;

    /**
     * Kept in memory only: not saved, not loaded and not cleared by reset, so a reloaded strategy
     * starts with no recorded pass.
     */
    public long lastPassTimeMillis = 0;

    /**
     * Each entry is {start, end} in seconds of the day, inclusive at both ends, with 0 <= start <=
     * end <= 86400. The copy-on-write list lets readers iterate while parseConfig rebuilds it.
     */
    public final List<int[]> validTimeBuckets = new CopyOnWriteArrayList<>();

    public static final int SECONDS_PER_DAY = 86400; // 一天中有效秒数最大值

    public static final int SECONDS_PER_HOUR = 3600;


    public LimitStrategy(String urlKey) {
        this.urlKey = urlKey;
        this.reset();
    }

    /**
     * Clears the config and derived values but keeps urlKey and lastPassTimeMillis.
     */
    public void reset() {
        this.timeRangesConfig = "";
        this.expireHoursConfig = "";
        this.intervalConfig = "";
        this.updateTimeMillis = 0;
        this.expirationTimeMillis = 0;
        this.limitIntervalMillis = 0;
        this.validTimeBuckets.clear();
    }


    public void destroy() {
        Logger.info(LOG_TAG, urlKey + " strategy destory");
        reset();
        // Also deletes the stored copy, so loadStrategies will not bring it back.
        GatewayPrefs.remove(STRATEGY_KEY_PREFIX + urlKey);
    }


    public final String formatSeconds(int seconds) {
        // 3661 gives "1:1:1"; the fields are not zero-padded.
        int h = seconds / SECONDS_PER_HOUR;
        int m = (seconds % SECONDS_PER_HOUR) / 60;
        int s = seconds % 60;
        return h + ":" + m + ":" + s;
    }

    public String formatTime(long timestamp) {
        return dateFormat.format(timestamp);
    }

    public long getExpirationRemainingMillis() {
        long now = AppContext.clock.currentTimeMillis();
        // Never negative; when expiry is 0 the result is 0.
        return Math.max(this.expirationTimeMillis - now, 0);
    }

    public long getIntervalWaitMillis(long currentTimeMillis) {
        // Example: with a 60000 ms interval, a last pass at 1000 and now at 21000, the wait is
        // 60000 - 20000 = 40000 ms. Before any pass the last pass is 0, so a current clock value
        // gives no wait.
        long waitTime = this.limitIntervalMillis - (currentTimeMillis - this.lastPassTimeMillis);
        if (this.limitIntervalMillis > 0 && waitTime > 0) {
            return waitTime;
        }
        return 0;
    }

    /**
     * 获取强制限制的时间窗口等待时间
     *
     * @return 距离下个可用窗口的时间
     */
    public long getBucketWaitMillis(long currentTimeMillis) {
        long waitTime = 0;
        if (!this.validTimeBuckets.isEmpty()) {
            // 北京时间当前秒
            int currentSecond = (int) ((currentTimeMillis / 1000 + SECONDS_PER_HOUR * 8) % SECONDS_PER_DAY);
            // Starts at a full day, so if no bucket supplies a start the wait is 86,400,000 ms.
            int nextBucketWaitSecond = SECONDS_PER_DAY;
            for (int[] bucket : validTimeBuckets) {
                if (bucket == null || bucket.length != 2) {
                    continue;
                }
                if (bucket[0] <= currentSecond && currentSecond <= bucket[1]) {
                    // 当前时间在有效时间范围内
                    return 0;
                } else {
                    // A start already passed today is next due tomorrow.
                    int diff = (bucket[0] - currentSecond + SECONDS_PER_DAY) % SECONDS_PER_DAY;
                    // diff is 0 only when the start equals the current second, and the range check
                    // above already accepts that case.
                    if (diff > 0 && diff < nextBucketWaitSecond) {
                        // 寻找下个区间开始到现在时间最近的起点
                        nextBucketWaitSecond = diff;
                    }
                }
            }
            // With bucket [10800, 18000] at second 7200, diff is 3600, giving 3,600,000 ms; at
            // second 21600 it is 75600, giving 75,600,000 ms.
            waitTime = nextBucketWaitSecond * 1000L;
        }
        return waitTime;
    }

    public final void parseConfig() {
        // 时间范围
        this.validTimeBuckets.clear();

        if (!StringUtils.isEmpty(this.timeRangesConfig)) {
            try {
                // "10800-7200_36000-3600" gives the buckets [10800, 18000] and [36000, 39600]. A
                // range that fails the bounds check is dropped quietly. A malformed range throws
                // and stops parsing of the rest, while buckets added before it stay.
                String[] bucketStringList = this.timeRangesConfig.split("_");
                for (String bucketStr : bucketStringList) {
                    String[] t = bucketStr.split("-");
                    // 时间区间，例如 03:00-05:00秒 的时间范围在限制，输入为(3600 * 3)-(3600 * 2)
                    int start = Integer.parseInt(t[0]);
                    // The second number is a duration added to start, not an end time.
                    int end = start + Integer.parseInt(t[1]);

                    if (start >= 0 && end >= start && end <= SECONDS_PER_DAY) {
                        this.validTimeBuckets.add(new int[]{start, end});
                    }
                }
            } catch (Exception e) {
                Logger.exception(e);
            }
        }

        // 限制过期时间
        this.expirationTimeMillis = 0;

        // Expiry counts from updateTimeMillis: 24 hours with an update time U gives U +
        // 86,400,000. Values outside 1 to 720 hours, or values that can't be parsed, leave expiry
        // at 0, which marks the strategy as expired.
        if (!StringUtils.isEmpty(this.expireHoursConfig)) {
            try {
                // 限制过期时间
                long expireHours = Long.parseLong(this.expireHoursConfig);
                if (expireHours > 0L && expireHours <= 24 * 30) { // 最长30天
                    this.expirationTimeMillis = expireHours * SECONDS_PER_HOUR * 1000 + this.updateTimeMillis;
                }
            } catch (Exception e) {
                Logger.exception(e);
            }
        }

        // 限制访问间隔，0不限制
        this.limitIntervalMillis = 0;

        if (!StringUtils.isEmpty(this.intervalConfig)) {
            try {
                int interval = Integer.parseInt(this.intervalConfig);
                if (interval > 0 && interval <= SECONDS_PER_DAY) { // 默认0秒, 最长一天
                    // The cap is 86400 seconds, and 86,400,000 ms still fits in an int.
                    this.limitIntervalMillis = interval * 1000;
                }
            } catch (Exception e) {
                Logger.exception(e);
            }
        }
    }

    /**
     * 更新通过时间
     *
     * @param timeMillis 通过时间
     */
    public void setLastPassTime(long timeMillis) {
        this.lastPassTimeMillis = timeMillis;
    }

    public void load() {
       // Resetting first means a missing or corrupt stored entry leaves an empty strategy that
       // already counts as expired.
       reset();

        String s = GatewayPrefs.getString(STRATEGY_KEY_PREFIX + this.urlKey, "");
        if (!StringUtils.isEmpty(s)) {
            try {
                JSONObject object = new JSONObject(s);
                this.timeRangesConfig = object.optString(KEY_TIME_RANGES, "");
                this.expireHoursConfig = object.optString(KEY_EXPIRE_HOURS, "");
                this.intervalConfig = object.optString(KEY_INTERVAL, "");
                // Keeps the stored update time, so reloading does not extend the expiry.
                this.updateTimeMillis = object.optLong(KEY_UPDATE_TIME, 0);
                parseConfig();
            } catch (Exception e) {
                Logger.exception(e);
            }
        }
    }


    public void update(String timeRanges, String expireHours, String interval) {
        this.timeRangesConfig = timeRanges;
        this.expireHoursConfig = expireHours;
        this.intervalConfig = interval;
        // Expiry restarts from now on every update, even when the expiry hours are unchanged.
        this.updateTimeMillis = AppContext.clock.currentTimeMillis();
        parseConfig();
        save();
        if (AppContext.debug) {
            Logger.debug(LOG_TAG, urlKey + " update:\n" + toString());
        }
    }

    public void save() {
        try {
            JSONObject urlLimit = new JSONObject();
            urlLimit.put(KEY_TIME_RANGES, timeRangesConfig);
            urlLimit.put(KEY_EXPIRE_HOURS, expireHoursConfig);
            urlLimit.put(KEY_INTERVAL, intervalConfig);
            urlLimit.put(KEY_UPDATE_TIME, updateTimeMillis);
            // Only the raw strings and the update time are stored; parseConfig rebuilds the
            // buckets, expiry and interval on load.
            GatewayPrefs.putString(STRATEGY_KEY_PREFIX + urlKey, urlLimit.toString());
        } catch (Exception e) {
            Logger.exception(e);
        }
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mUrlKey:").append(this.urlKey).append("\n");
        // True only while the expiry lies in the future.
        builder.append("valid:").append(getExpirationRemainingMillis() > 0).append("\n");
        builder.append("mUpdateTimeMillis:").append(formatTime(this.updateTimeMillis)).append("\n"); // 更新时间
        builder.append("mExpirationTimeMillis:").append(formatTime(this.expirationTimeMillis)).append("\n"); // 过期时间
        builder.append("mLimitIntervalMillis:").append(this.limitIntervalMillis).append("\n"); // 访问间隔
        builder.append("mLastPassTime:").append(this.lastPassTimeMillis).append("\n"); // 访问时间
        builder.append("mValidTimeBuckets:");
        for (int[] t : validTimeBuckets) {
            builder.append("[").append(formatSeconds(t[0])).append(",").append(formatSeconds(t[1])).append("] ");
        }
        builder.append("\n");
        return builder.toString();
    }
}
