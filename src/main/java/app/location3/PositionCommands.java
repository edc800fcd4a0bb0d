package app.location3;

import org.json.JSONObject;

import app.log.Logger;

/**
 * Takes the host's positioning status reports: the last one is kept, as JSON, and logged.
 */
public class PositionCommands {
    public static volatile JSONObject lastStatus;

    public static void onStatusChanged(int eventType, int step, long timestamp, long mileage, String extras) {
        try {
            lastStatus = new JSONObject().put("event", eventType).put("step", step)
                    .put("time", timestamp).put("mileage", mileage).put("extras", extras);
            Logger.info("position", lastStatus.toString());
        } catch (Exception e) {
            Logger.error("position", e);
        }
    }
}
