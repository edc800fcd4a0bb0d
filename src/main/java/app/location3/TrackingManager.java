package app.location3;

import org.json.JSONObject;

import app.scene.DataReporter;
import app.scene.SceneInfo;
import handler.LooperHandle;

/**
 * Tracks the host's location scene on the SDK's worker looper: while running, each scene the host
 * sets becomes the scene attached to fixes (source 1, the app).
 */
public class TrackingManager {
    private static final TrackingManager INSTANCE = new TrackingManager();

    public volatile LooperHandle looper;
    public volatile boolean running;

    public static TrackingManager getInstance() {
        return INSTANCE;
    }

    public void start(LooperHandle looper) {
        this.looper = looper;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void resume() {
        running = looper != null;
    }

    /** Takes "loc_scene"; throws when it is missing. */
    public void updateScene(JSONObject scene) throws Exception {
        int value = scene.getInt("loc_scene");
        if (running) {
            DataReporter.sceneInfo = new SceneInfo(1, String.valueOf(value));
        }
    }
}
