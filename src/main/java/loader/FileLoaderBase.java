package loader;

import com.amap.location.support.bean.location.AmapLocation;

import java.io.File;

import app.fence.FenceLoader;
import handler.LooperHandle;

/**
 * A fence file loader that can load again: the first fix loads the file of the area around it
 * (with isCityEnabled, of its whole city) into dirPath/name, and load() fetches it again around
 * the last fix. Each file that arrives goes to loadFence.
 */
public abstract class FileLoaderBase extends FenceLoader {
    public volatile AmapLocation lastLocation;

    public FileLoaderBase(String name, String dirPath, LooperHandle looper) {
        super(name, dirPath + "/" + name, looper);
    }

    public abstract boolean isCityEnabled();

    public abstract void loadFence(File file, AmapLocation location);

    /** A city's file is asked for without the fix. */
    @Override
    public boolean isLocationBased() {
        return !isCityEnabled();
    }

    @Override
    public void parseFile(File file, AmapLocation location) {
        if (file != null) {
            loadFence(file, location);
        }
    }

    public void onLocation(AmapLocation location) {
        lastLocation = location;
        onLocationChanged(location);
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
                String url = getUrl();
                if (isLocationBased()) {
                    url += (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude()
                            + "&lon=" + location.getLongitude();
                }
                File file = new File(path);
                download(url, file);
                parseFile(file.exists() ? file : null, location);
            }
        });
    }
}
