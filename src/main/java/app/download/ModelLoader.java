package app.download;

import java.io.File;

import app.device.AppContext;
import app.fence.FenceLoader;
import handler.MessageHandler;
import handler.LooperHandle;

/**
 * Gets a model file, key/fileName under dir, on the given looper: the copy already there
 * (fromCache true), else a download of getUrl()/key/fileName (fromCache false), else null.
 */
public abstract class ModelLoader {
    public final String name;
    public final String dir;
    public final MessageHandler handler;

    public ModelLoader(String name, String dir, LooperHandle looper) {
        this.name = name;
        this.dir = dir;
        handler = AppContext.threads.createHandler(looper, null);
    }

    public abstract String getUrl();

    public abstract void parseFile(File file, boolean fromCache);

    public void loadFile(final String key, final String fileName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir + "/" + key, fileName);
                if (file.exists()) {
                    parseFile(file, true);
                } else {
                    parseFile(FenceLoader.download(getUrl() + "/" + key + "/" + fileName, file) ? file : null, false);
                }
            }
        });
    }
}
