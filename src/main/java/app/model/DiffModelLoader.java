/*
 * Downloads a model for one location. load posts a task to the handler's looper, and that task
 * builds a JSON body from device fields, the model name, the area level and the location as one
 * point, then sends it. The reply is parsed into a feature part, an obs part and a config part.
 * Outcomes reach the subclass through onResult, with 200 for success and a server code or a
 * negative code otherwise. The volatile loading flag is shared between the caller and the posted
 * task, and it drops loads that overlap a pending one.
 */
package app.model;

import com.amap.api.col._3sl.ModelPart;
import com.amap.api.col._3sl.ModelResponse;
import com.amap.location.support.bean.location.AmapLocation;

import java.util.List;

import handler.MessageHandler;
import handler.LooperHandle;
import app.device.AppContext;
import app.header.HeaderConfig;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the area level for the request body and handle every outcome in onResult.
 */
public abstract class DiffModelLoader {
    public static final String TAG = "DiffModelLoader";
    public String url;
    public String modelName;
    public MessageHandler handler;
    /**
     * Set while a request is pending; load calls made meanwhile are dropped, not queued. Cleared
     * from the posted task or its callback; volatile keeps that write visible to the caller.
     */
    public volatile boolean loading;
    /**
     * 模型下载区域级别
     */
    public abstract int getAreaLevel();

    /**
     * 模型下载回调
     *
     * @param errorCode 200:下载成功  其他错误码：失败
     */
    public abstract void onResult(int errorCode, byte[] featureData, byte[] obsData, String config);

    /**
     * Binds the handler to the given looper, so each request is built and sent on that looper's
     * thread, not on the caller's.
     */
    public DiffModelLoader(LooperHandle looper, String modelName, String url) {
        this.modelName = modelName;
        this.url = url;
        handler = AppContext.handlerPool.createHandler(looper, null);
    }

    public void load(AmapLocation location) {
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
                    algorithm.put("version", "1.0.0");
                    JSONArray algorithmList = new JSONArray();
                    algorithmList.put(algorithm);

                    JSONObject version = new JSONObject();
                    version.put("algName", modelName);
                    // An empty version is always sent here, so no locally stored model version is
                    // reported to the server.
                    version.put("version", "");
                    JSONArray ver = new JSONArray();
                    ver.put(version);

                    JSONObject data = new JSONObject();
                    data.put("modelVersionList", ver);

                    JSONObject location0 = new JSONObject();
                    // Coordinates are sent as integer microdegrees, truncated toward zero: a
                    // latitude of 39.9087654 becomes 39908765, and -12.5 becomes -12500000.
                    location0.put("lat", (int)(location.getLatitude()*1e6));
                    location0.put("lon",  (int)(location.getLongitude()*1e6));
                    location0.put("type", 1);
                    JSONArray points = new JSONArray();
                    points.put(location0);

                    data.put("points", points);
                    JSONArray areas = new JSONArray();
                    areas.put(data);

                    JSONObject body = new JSONObject();
                    body.put("license", "<LICENSE_KEY>");
                    body.put("common", common);
                    body.put("algorithmList", algorithmList);
                    // The area level comes from the subclass and is read on the handler thread
                    // while the body is built.
                    body.put("areaLevel", getAreaLevel());
                    body.put("areaList", areas);

                    // getBytes() with no argument uses the platform default charset, which is
                    // UTF-8 on Android.
                    request.body = body.toString().getBytes();
                    AppContext.getHttpClient().send(request, new HttpClient.Callback() {
                        @Override
                        public void onResponse(HttpResponse response, HttpRequest request) {
                            Logger.info(TAG, "model download response:" + (response == null?"no res":response.statusCode));
                            // Cleared before any onResult call, so a subclass may start the next
                            // load from inside onResult.
                            loading = false;
                            // The codes are: -1 for no response, the HTTP status when it is not
                            // 200, -4 for an empty body, the server's code when it is not 200, -2
                            // for no algorithms, -3 for fewer than three parts, -5 for a throw
                            // while parsing, and -6 for a throw while building or sending.
                            if (response == null) {
                                onResult(-1, null,null, null);
                            } else if (response.statusCode!= 200) {
                                onResult(response.statusCode, null,null,null);
                            } else if (response.body != null) {
                                boolean reported = false;
                                try {
                                    ModelResponse modelResponse = ModelResponse.parse(response.body);
                                    if (modelResponse.code != 200) {
                                        onResult(modelResponse.code,null, null,null);
                                    } else if (modelResponse.algorithms.size() == 0) {
                                        onResult(-2,null, null,null);
                                    } else {
                                        List<ModelPart> list = modelResponse.getAlgorithm(0).parts;
                                        // At least three parts are required, but their names are
                                        // not checked. A reply with three parts, none named meta,
                                        // obs or config, still reports 200 with null data and an
                                        // empty config.
                                        if (list == null || list.size()<3) {
                                            onResult(-3,null,null,null);
                                        } else {
                                            String configStr = "";
                                            byte[] featureData = null;
                                            byte[] obsData = null;
                                            // Parts are matched by name in any order. Unknown
                                            // names are skipped, and a repeated name keeps the
                                            // last payload.
                                            for (ModelPart item : list) {
                                                if ("meta".equals(item.name)) {
                                                    featureData = item.payload.toByteArray();
                                                } else if ("obs".equals(item.name)) {
                                                    obsData = item.payload.toByteArray();
                                                } else if ("config".equals(item.name)) {
                                                    // The config part is decoded as UTF-8. When no
                                                    // config part arrives, the empty string is passed
                                                    // instead of null.
                                                    configStr = new String(item.payload.toByteArray(), "UTF-8");
                                                }
                                            }
                                            reported = true;
                                            onResult(200, featureData, obsData, configStr);
                                        }
                                    }
                                } catch (Throwable e) {
                                    Logger.exception(TAG, e);
                                    // A throw from onResult(200) is not reported again as -5.
                                    if (!reported) onResult(-5,null,null,null);
                                }
                            } else {
                                onResult(-4, null,null,null);
                            }
                        }
                    });
                } catch (Throwable e) {
                    // Covers throws while building the body or handing the request to the client.
                    // The flag is cleared first, so the -6 report may start a new load.
                    loading = false;
                    onResult(-6, null,null,null);
                    Logger.exception(TAG, e);
                }
            }
        });
    }
}
