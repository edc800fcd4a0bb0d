/*
 * Turns each host status report into one JSON log line, and no failure reaches the caller.
 */
package app.location3;

import org.json.JSONObject;

import app.log.Logger;

/**
 * Takes the host's positioning status reports and logs each, as JSON.
 */
public class PositionCommands {

    public static void onStatusChanged(int eventType, int step, long timestamp, long mileage, String extras) {
        try {
            // For example, (2, 1, t, 500, null) logs event 2, step 1, the time and mileage 500;
            // org.json leaves out the extras key when it is null.
            JSONObject status = new JSONObject().put("event", eventType).put("step", step)
                    .put("time", timestamp).put("mileage", mileage).put("extras", extras);
            Logger.info("position", status.toString());
        } catch (Exception e) {
            Logger.error("position", e);
        }
    }
}
