package app.scene;

/**
 * Told of every scene event (see DataReporter); it acts on the type it listens to (getPriority).
 */
public interface SceneCallback {
    void onSceneChanged(int type);

    long getPriority();
}
