package loader;

import com.amap.location.support.bean.location.AmapLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.device.AppContext;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.log.Logger;
import app.net.StringUtils;
import handler.CacheStore;
import handler.ScanConfig;

/**
 * Downloads the file of the area around a fix (with isCityEnabled, of its whole city) from
 * getUrl() into dirPath/name on the given looper and hands it to loadFence: the fresh download,
 * else the copy kept from before. The first fix loads; later loads are asked for by load().
 */
public abstract class FileLoaderBase {
    public final String name;
    public final File file;
    public final CacheStore handler;
    public volatile AmapLocation lastLocation;

    public FileLoaderBase(String name, String dirPath, ScanConfig looper) {
        this.name = name;
        this.file = new File(dirPath, name);
        this.handler = AppContext.threads.createHandler(looper, null);
    }

    public abstract String getUrl();

    public abstract boolean isCityEnabled();

    public abstract void loadFence(File file, AmapLocation location);

    public void onLocation(AmapLocation location) {
        boolean first = lastLocation == null;
        lastLocation = location;
        if (first) {
            load();
        }
    }

    /** Loads around the last fix; nothing before the first fix. */
    public void load() {
        final AmapLocation location = lastLocation;
        if (location == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                download(location);
                if (file.exists()) {
                    loadFence(file, location);
                }
            }
        });
    }

    void download(AmapLocation location) {
        String url = getUrl();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        HttpRequest request = new HttpRequest();
        request.url = url + (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude()
                + "&lon=" + location.getLongitude() + "&city=" + (isCityEnabled() ? 1 : 0);
        AppContext.getHttpClient().send(request, (response, req) -> save(response));
    }

    void save(HttpResponse response) {
        if (response.statusCode != 200 || response.body == null) {
            Logger.warn(name, "fence file not loaded: " + response.statusCode);
            return;
        }
        File part = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(response.body);
        } catch (Exception e) {
            Logger.error(name, e);
            return;
        }
        part.renameTo(file);
    }
}
