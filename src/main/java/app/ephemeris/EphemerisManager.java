package app.ephemeris;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.fence.FenceLoader;
import app.net.FileUtils;
import handler.MessageHandler;
import handler.LooperHandle;
import util.ExecutorHolder;

/**
 * The navigation (ephemeris) file for the GNSS algorithms. When a listener registers and no file
 * is held yet, the file that the cloud setting "ephemeris" names by its "url" is fetched, on the
 * SDK's executor, into the app's files. Each listener is told of the file on the looper it gave;
 * one that registers later is told at once.
 */
public class EphemerisManager {
    private static final EphemerisManager instance = new EphemerisManager();

    public final Map<EphemerisListener, MessageHandler> listeners = new HashMap<>();
    /** The kept file and the url it came from, once fetched. */
    public String path;
    public String source;
    public boolean fetching;

    public static EphemerisManager getInstance() {
        return instance;
    }

    public synchronized void addListener(EphemerisListener listener, LooperHandle looper) {
        MessageHandler handler = AppContext.threads.createHandler(looper, null);
        listeners.put(listener, handler);
        if (path != null) {
            tell(listener, handler);
        } else if (!fetching) {
            fetching = true;
            ExecutorHolder.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    fetch();
                }
            });
        }
    }

    public synchronized void removeListener(EphemerisListener listener) {
        listeners.remove(listener);
    }

    void fetch() {
        String url = ConfigProvider.ConfigStore.getInstance().getJson("ephemeris", new JSONObject()).optString("url");
        File file = new File(FileUtils.baseDir + "/ephemeris/nav");
        boolean fetched = FenceLoader.download(url, file);
        synchronized (this) {
            fetching = false;
            if (fetched) {
                path = file.getPath();
                source = url;
                for (Map.Entry<EphemerisListener, MessageHandler> entry : listeners.entrySet()) {
                    tell(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private void tell(final EphemerisListener listener, MessageHandler handler) {
        final String path = this.path;
        final String source = this.source;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEphemerisReady(path, source);
            }
        });
    }
}
