/*
 * A synthetic response for a request held back by a gateway limit. limitType tells whether a time
 * window or a minimum interval blocked it, and retryAfterMillis holds the wait. Status and error
 * codes start at -1, with an empty header map.
 */
package app.location.gateway;

import java.util.HashMap;

import app.http.HttpResponse;

/**
 * 受限的请求
 */
public class LimitRequest extends HttpResponse {

    /**
     * 限制类型
     */
    public final static int TYPE_BUCKET = 1;

    public final static int TYPE_INTERVAL = 2;

    public long retryAfterMillis;

    public long requestTimeMillis;

    public Object attachment;

    public int limitType;

    public LimitRequest(int limitType) {
        super(0);
        this.limitType = limitType;
        this.statusCode = -1;
        this.errorCode = -1;
        this.headers = new HashMap<>();
    }

}
