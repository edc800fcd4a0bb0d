package app.pellaza;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The measured time, in ms, that the last record of each data tag took from the tunnel's work
 * thread to the server's answer. Written on the work thread, read from any thread.
 */
public class TunnelInfo {
    public final ConcurrentHashMap<Integer, Long> times = new ConcurrentHashMap<>();

    public void setTime(int dataTag, long time) {
        times.put(dataTag, time);
    }

    /** -1 until a record of that tag has reached the server. */
    public long getTime(int dataTag) {
        Long time = times.get(dataTag);
        return time == null ? -1 : time;
    }
}
