package app.scene;

/**
 * A scene that the app set, as it is attached to a fix's semantics: source (non-zero, 1 for the
 * app) and the scene.
 */
public class SceneInfo {
    public final int source;
    public final String scenes;

    public SceneInfo(int source, String scenes) {
        this.source = source;
        this.scenes = scenes;
    }
}
