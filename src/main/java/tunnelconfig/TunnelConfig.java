package tunnelconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the up-tunnel's server is and the header fields sent with every request to it.
 */
public class TunnelConfig {
    /** The server's base address, such as "http://host:port"; each channel's path follows it. */
    public String url;

    public Map<String, String> fields = new HashMap<>();
}
