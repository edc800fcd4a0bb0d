/*
 * View of the location runtime: active and paused flags, indoor or outdoor, available radios and
 * sensors, mode and priority, timing values, score and counters. setActive is its only mutator.
 */
package app.location.config;

public interface LocationState {

    boolean isActive();

    boolean isPaused();

    boolean isIndoor();

    boolean isOutdoor();


    boolean isGpsEnabled();

    boolean isNetworkEnabled();

    boolean isWifiAvailable();

    boolean isSensorReady();


    int getMode();

    int getPriority();

    long getStartTime();

    long getElapsed();

    long getIntervalMs();


    boolean isTestMode();

    boolean isDebug();

    boolean isCharging();

    void setActive(boolean active);

    double getScore();

    int getRetryCount();

    int getAccuracyLevel();

    long getLastFixTime();

    long getTimeout();
}
