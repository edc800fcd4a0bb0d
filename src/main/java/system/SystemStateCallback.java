package system;

import org.json.JSONObject;

/**
 * Receives the system state events whose flags it gives.
 */
public interface SystemStateCallback {
    long getFlags();

    void onEvent(long eventFlag, JSONObject data);
}
