/*
 * Hands out a new, unconfigured GnssMeasurementRequest builder on each call, leaving every option
 * to the caller.
 */
package app.location.provider;

import android.location.GnssMeasurementRequest;

public final class GnssRequestFactory {

    /**
     * 创建空的测量请求构建器。
     *
     * @return 未预配置的构建器实例
     */
    public static GnssMeasurementRequest.Builder newBuilder() {
        return new GnssMeasurementRequest.Builder();
    }
}
