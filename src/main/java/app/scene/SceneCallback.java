package app.scene;

/**
 * Told when the scene of the type it listens to (getPriority) changes state.
 */
public interface SceneCallback {
    void onSceneChanged(int state);

    long getPriority();
}
