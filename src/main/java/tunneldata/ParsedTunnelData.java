package tunneldata;

/**
 * A JSON record ready for the up-tunnel: its data tag and its text.
 */
public class ParsedTunnelData {
    public final int type;
    public final String data;

    public ParsedTunnelData(int type, String data) {
        this.type = type;
        this.data = data;
    }
}
