package tunneldata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a record of the form {"type": tag, "data": value}.
 */
public class TunnelParser {

    /** Throws when "type" is missing or not a number; gives null when there is no "data". */
    public static ParsedTunnelData parse(JSONObject object) throws JSONException {
        int type = object.getInt("type");
        Object data = object.opt("data");
        if (data == null || data == JSONObject.NULL) {
            return null;
        }
        return new ParsedTunnelData(type, data.toString());
    }
}
