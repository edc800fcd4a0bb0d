package app.fence;

import com.amap.location.support.bean.location.AmapLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.device.AppContext;
import app.log.Logger;
import app.net.StreamUtils;
import app.net.StringUtils;
import handler.MessageHandler;
import handler.LooperHandle;

/**
 * Fetches a fence file from getUrl() into path once, on the given looper, and hands it to
 * parseFile: the fresh download, else the copy already at path, else null. A location-based
 * loader waits for the first location and sends it with the request.
 */
public abstract class FenceLoader {
    public final String name;
    public final String path;
    public final MessageHandler handler;
    private volatile boolean started;

    public FenceLoader(String name, String path, LooperHandle looper) {
        this.name = name;
        this.path = path;
        handler = AppContext.threads.createHandler(looper, null);
    }

    public abstract String getUrl();

    public abstract boolean isLocationBased();

    public abstract void parseFile(File file, AmapLocation location);

    public void onLocationChanged(final AmapLocation location) {
        if (started || (isLocationBased() && location == null)) {
            return;
        }
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = getUrl();
                if (!StringUtils.isEmpty(url) && isLocationBased()) {
                    url += (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude()
                            + "&lon=" + location.getLongitude();
                }
                File file = new File(path);
                if (!download(url, file) && !file.exists()) {
                    file = null;
                }
                parseFile(file, location);
            }
        });
    }

    /** Saves the body of a 200 answer from url to target; false when nothing was saved. */
    public static boolean download(String url, File target) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() != 200) {
                    return false;
                }
                target.getParentFile().mkdirs();
                File part = new File(target.getPath() + ".part");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    StreamUtils.copy(in, out);
                }
                return part.renameTo(target);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Logger.error("fenceloader", e);
            return false;
        }
    }
}
