/*
 * Fetches a multi-version model descriptor. loadModel posts a task to the handler's looper, and
 * that task sends a JSON body with device fields, the model name and id, the area level and the
 * stored version. It then reads the first part of the first algorithm in the reply. When that part
 * is modified, its version is saved per model name in Preferences for the next request, and
 * onModelReady receives the changed flag, the version and the setting text. Failures are only
 * logged and produce no callback. The volatile loading flag, shared with the posted task, drops
 * overlapping loads.
 */
package app.model;

import com.amap.api.col._3sl.ModelResponse;

import handler.MessageHandler;
import handler.LooperHandle;
import app.device.AppContext;
import app.header.HeaderConfig;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.log.Logger;
import app.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多版本模型下载
 */

public abstract class ModelLoader {
    public static final String TAG = "ModelLoader";
    public String url;
    public String modelName;
    public MessageHandler handler;
    /**
     * Set while a request is pending, and load calls made meanwhile are dropped. It is cleared at
     * the end of the response callback or when building the request throws.
     */
    public volatile boolean loading;

    /**
     * Sent as the area's id in the request body.
     */
    public abstract int getModelId();

    public abstract int getAreaLevel();

    /**
     * Called only after a 200 reply whose first algorithm has a part. isModified is the inverse of
     * that part's notModified flag, and configStr is its setting.
     */
    public abstract void onModelReady(boolean isModified, long version, String configStr);

    public ModelLoader(LooperHandle looper, String modelName, String url) {
        this.modelName = modelName;
        this.url = url;
        handler = AppContext.handlerPool.createHandler(looper, null);
    }

    /**
     * Returns the version saved by the last modified reply for this model name, or an empty string
     * if none was saved. The key is model_eTag_ plus the model name, so loaders with the same name
     * share it.
     */
    public final String getETag() {
        return Preferences.getString("model_eTag_" + modelName, "");
    }

    public final void setETag(String version) {
        Preferences.putString("model_eTag_" + modelName, version);
    }

    /**
     * Equivalent to loadModel(false), which sends the stored version.
     */
    public void load() {
        loadModel(false);
    }

    public void loadModel(boolean optimize) {
        if (loading) return;
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = new HttpRequest();
                    request.addHeader("Content-Type", "application/octet-stream");
                    request.prepare();
                    request.url = url;

                    JSONObject common = new JSONObject();
                    common.put("adiu", HeaderConfig.getAdiu());
                    common.put("oaid", HeaderConfig.getOaid());
                    common.put("diu", HeaderConfig.getDiu());
                    common.put("utdid", HeaderConfig.getTid());
                    common.put("brand", HeaderConfig.getBrand());
                    common.put("model", HeaderConfig.getModel());
                    common.put("mac", HeaderConfig.getMac());
                    common.put("osVer", HeaderConfig.getSdkInt());
                    common.put("productVer", HeaderConfig.getSdkVersion());
                    common.put("productName", HeaderConfig.getSdkName());
                    common.put("adcode", HeaderConfig.getDic());

                    JSONObject algorithm = new JSONObject();
                    algorithm.put("name", modelName);
                    algorithm.put("version", "1.0.00");
                    JSONArray algorithmList = new JSONArray();
                    algorithmList.put(algorithm);

                    JSONObject version = new JSONObject();
                    version.put("algName", modelName);
                    // With optimize true, an empty version is sent in place of the stored one.
                    version.put("version", optimize?"":getETag());
                    JSONArray ver = new JSONArray();
                    ver.put(version);

                    JSONObject data = new JSONObject();
                    data.put("id", getModelId());
                    data.put("modelVersionList", ver);
                    JSONArray areas = new JSONArray();
                    areas.put(data);

                    JSONObject body = new JSONObject();
                    body.put("license", "<LICENSE_KEY>");
                    body.put("common", common);
                    body.put("algorithmList", algorithmList);
                    body.put("areaLevel", getAreaLevel());
                    body.put("areaList", areas);

                    request.body = body.toString().getBytes();
                    AppContext.getHttpClient().send(request, new HttpClient.Callback() {
                        @Override
                        public void onResponse(HttpResponse response, HttpRequest request) {
                            Logger.info(TAG, "model download response:" + (response == null ? "no res" : response.statusCode));
                            // A missing response, an empty body or a non-200 status falls through
                            // with no callback, and only loading is cleared.
                            if (response != null && response.body != null && response.statusCode == 200) {
                                try {
                                    ModelResponse modelResponse = ModelResponse.parse(response.body);
                                    if (modelResponse.code == 200) {
                                        if (modelResponse.algorithms.size() > 0) {
                                            // A null parts list throws here and is caught below,
                                            // so it is logged like the other failures.
                                            if (modelResponse.getAlgorithm(0).parts.size() > 0) {
                                                long version = modelResponse.getAlgorithm(0).getPart(0).version;
                                                boolean isModified = !modelResponse.getAlgorithm(0).getPart(0).notModified;
                                                String setting = modelResponse.getAlgorithm(0).getPart(0).setting;
                                                Logger.info(TAG, "model ready to load. isModified:" + isModified + ", setting:" + setting + ", version:" + version);
                                                // The version is stored as its decimal string, so
                                                // 1024 becomes "1024". It is stored only when the
                                                // part is modified, so a not-modified reply keeps
                                                // the stored value.
                                                if (isModified) setETag(version+"");
                                                // Called for both modified and not-modified replies.
                                                // A throw from it is caught and logged below.
                                                onModelReady(isModified, version, setting);
                                            } else {
                                                Logger.error(TAG, "model data is 0");
                                            }
                                        } else {
                                            Logger.error(TAG, "model algorithm is 0");
                                        }
                                    } else {
                                        Logger.error(TAG, "model info error：" + modelResponse.code + "," + modelResponse.message);
                                    }
                                } catch (Throwable e) {
                                    Logger.exception(TAG, e);
                                }
                            }
                            // Cleared only after onModelReady returns, so a load started from
                            // inside onModelReady is dropped. This line is reached even when
                            // parsing or the callback throws.
                            loading = false;
                        }
                    });
                } catch (Throwable e) {
                    // Covers throws while building the body or handing the request to the client.
                    // No callback is made.
                    loading = false;
                    Logger.exception(TAG, e);
                }
            }
        });
    }
}
