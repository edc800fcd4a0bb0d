package tunnelconfig;

/**
 * One channel of the up-tunnel: its path on the server, the request timeout and, where the
 * channel repeats, its period (0: heartbeats only when asked, uploads at once).
 */
public class TunnelParams {
    public String path;

    public int timeout = 10000;

    public long interval;

    public TunnelParams() {}

    public TunnelParams(String path, long interval) {
        this.path = path;
        this.interval = interval;
    }
}
