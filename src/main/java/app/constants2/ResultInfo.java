/*
 * Carries a result's code, confidence, discern type and message, and turns them into a JSONObject;
 * a JSONException is swallowed, so keys put before the failure stay in the returned object.
 */
package app.constants2;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultInfo {
    public int code;
    public int confidence;
    public int discernType;
    public String msg = "";

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("confidence", confidence);
            obj.put("discernType", discernType);
            obj.put("msg", msg);
        } catch (JSONException e) {
            // ignore
        }
        return obj;
    }


}
