/*
 * Decides when the 3DMA algorithm may be fed by tracking whether locations fall inside downloaded
 * 3DMA fences. feedLocation posts each location to the looper thread and passes it to the fence
 * loader, which fetches and parses the fence list. When a location lies inside a fence and the
 * scene is 2, the fence's md5Id is used to download its model. ModelLoader unzips the model and
 * initialises native 3DMA, giving up after five failed attempts. isActive is true only while
 * inside a fence with 3DMA initialised, and leaving the fence destroys the native state and resets
 * the retry count.
 */
package app.location.gnss;

import com.amap.location.support.bean.location.AmapLocation;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.AppContext;
import app.fence.FenceRegion;
import app.fence.GeoFence;
import app.header.HeaderConfig;
import app.log.Logger;
import handler.MessageHandler;
import handler.LooperHandle;
import app.net.FileUtils;
import app.net.StringUtils;
import app.scene.DataReporter;
import android.util.Base64;
import gnss.solver.SolverConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 3DMA Detector
 *
 */
public class ThreeDmaDetector {


    private final MessageHandler handler;

    private final LooperHandle looperThread;

    /**
     * 模型文件loader
     */
    private final app.download.ModelLoader modelLoader;
    /**
     * 模型文件foler
     */
    private String modelDir = "";

    /**
     * 3dma fence loader
     */
    private final app.fence.FenceLoader fenceLoader;
    /**
     * 3dma fence 列表
     */
    private final List<Fence> fences = new CopyOnWriteArrayList<>();
    /**
     * 是否已加载到fence
     */
    private volatile boolean hasFences = false;
    /**3dma fence 管理器*/
    private final FenceRegion fenceRegion;

    /**
     * 3dma 模型已经进入
     */
    private boolean inFence;
    /**
     * 3dma 算法是否已经初始化
     */
    private boolean initialized = false;

    /**
     * 3dma算法初始化重试
     */
    private int retryCount;

    public ThreeDmaDetector(LooperHandle looperThread) {
        this.looperThread = looperThread;
        // The handler has no callback; it is used only to post Runnables onto the shared algorithm
        // looper.
        handler = AppContext.threads.createHandler(looperThread, null);
        modelLoader = new ModelLoader();

        fenceLoader = new FenceLoader();
        // Fences parsed by FenceLoader are handed to this region, which answers containment and
        // the current fence.
        fenceRegion = new FenceRegion("3dma", 2, 2);
    }

    public void feedLocation(AmapLocation location) {
        if (handler == null) {
            return;
        }

        // All fence and model state changes happen on the looper thread, the same thread that
        // reads isActive during dispatch.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (HeaderConfig.getSdkType() == 8) {
                    Logger.debug("GnssAlgo3DMADetector", "feedLocation, adcode:" + HeaderConfig.getDic());
                }
                //更新fence
                if (fenceLoader != null) {
                    if (HeaderConfig.sdkType == 8) {
                        Logger.debug("GnssAlgo3DMADetector",
                                "mFenceLoader.onLocationChanged(location)");
                    }
                    fenceLoader.onLocationChanged(location);
                }
                // Containment is tested only after at least one fence has been parsed. Before
                // that, locations only drive the fence loader.
                if (hasFences && location != null) {
                    boolean fence = fenceRegion.contains(location.getLatitude(), location.getLongitude());
                    // Being inside a fence is recorded only when the scene reported by
                    // DataReporter is 2. Otherwise this counts as outside and leaves any active
                    // fence.
                    if (fence && DataReporter.getScene() == 2) {
                        Fence locationFence = (Fence) fenceRegion.getCurrentFence();
                        inFence = true;
                        // While already initialised, no new model download is requested.
                        if (!isActive()) {
                            if (locationFence != null) {
                                if (HeaderConfig.sdkType == 8) {
                                    Logger.debug("GnssAlgo3DMADetector", "mModelDownLoader.loadFile"
                                            + locationFence.md5Id);
                                }
                                //下载模型
                                modelLoader.loadFile(locationFence.md5Id, "m.zip");
                            }
                        }
                    } else {
                        if (inFence) {
                            if (HeaderConfig.sdkType == 8) {
                                Logger.debug("GnssAlgo3DMADetector", "destroy3DMA");
                            }
                            // Native 3DMA is destroyed only if it was initialised. retryCount is
                            // reset so that the next fence gets a fresh five init attempts.
                            if (initialized) {
                                AppContext.algo.destroy3dma();
                                initialized = false;
                            }
                            retryCount = 0;
                            inFence = false;
                        }
                    }
                }
            }
        });
    }

    //判断是否可以喂合理值
    public boolean isActive() {
        // Inside a fence without a finished model init, this still reports inactive.
        if (inFence) {
            return initialized;
        }
        return false;
    }

    public String getCurrentFenceId() {
        // Returns an empty string when the region has no current fence.
        String fenceId = "";
        Fence locationFence = (Fence) fenceRegion.getCurrentFence();
        if (locationFence != null) {
            fenceId = locationFence.md5Id;
        }
        return fenceId;
    }

    /**
     * Fence 用于判断是否需要下载模型
     */
    public static class Fence extends GeoFence {
        /**
         * Identifies the fence's model download; it is empty when the JSON entry has no md5id.
         */
        public String md5Id = "";

        public Fence(double minLat, double maxLat, double minLng, double maxLng) {
            super(minLat, maxLat, minLng, maxLng);
        }

        public static Fence parse(String data) {
            return parseFence(data);
        }

        public static Fence parseFence(String data) {
            if (HeaderConfig.getSdkType() == 8) {
                Logger.debug("GnssAlgo3DMADetector", "getLocationFenceFromString" + data);
            }
            String decodedData;
            if (StringUtils.isEmpty(data)) {
                return null;
            }

            double minLat = 0, minLng = 0, maxLat = 0, maxLng = 0;

            try {
                // Flag 2 is Base64.NO_WRAP. The decoded text must be comma-separated in the order
                // minLat, minLng, maxLat, maxLng. Example: "1,2,3,4" gives minLat 1, minLng 2,
                // maxLat 3 and maxLng 4, passed reordered to the constructor.
                byte[] decodedBytes = Base64.decode(data, 2);
                decodedData = new String(decodedBytes);

                String[] edgePoint = decodedData.split(",");

                // Values after the fourth are ignored. Fewer than four values return null, and so
                // do unparsable numbers or bad Base64, via the catch.
                if (edgePoint.length >= 4) {
                    minLat = Double.parseDouble(edgePoint[0].trim());
                    minLng = Double.parseDouble(edgePoint[1].trim());
                    maxLat = Double.parseDouble(edgePoint[2].trim());
                    maxLng = Double.parseDouble(edgePoint[3].trim());
                    return new Fence(minLat, maxLat, minLng, maxLng);
                }
                return null;
            } catch (Exception e) {
                Logger.error(e);
                return null;
            }
        }

    }


    //读取3dma fences 数据
    class FenceLoader extends app.fence.FenceLoader {
        FenceLoader() {
            // Fence files are stored under the base directory and loaded on the shared algorithm
            // looper.
            super("3dmaFence", FileUtils.baseDir + "/3dma/fences", looperThread);
        }

        @Override
        public String getUrl() {
            if (HeaderConfig.getSdkType() == 8) {
                return "https://debug-storage.example/gnss-3fence";
            }
            return SolverConfig.fenceUrl;
        }

        @Override
        public boolean isLocationBased() {
            // True marks this loader as location based; feedLocation passes every location to it.
            return true;
        }

        @Override
        public void parseFile(File file, AmapLocation location) {
            if (file == null) {
                Logger.info("GnssAlgo3DMADetector", "file is null");
                return;
            }
            if (HeaderConfig.getSdkType() == 8) {
                Logger.debug("GnssAlgo3DMADetector", "mFenceLoader parseFile, file" +
                        file.getAbsolutePath());
            }

            String result = FileUtils.readString(file);
            if (StringUtils.isEmpty(result)) {
                Logger.info("GnssAlgo3DMADetector", "file read is null");
                return;
            }
            try {
                JSONArray fencesArray = new JSONArray(result);
                Fence fence;
                for (int i = 0; i < fencesArray.length(); i++) {
                    try {
                        // Each array entry is parsed on its own, so one malformed entry is logged
                        // and skipped without losing the others.
                        JSONObject fenceJson = (JSONObject) fencesArray.get(i);
                        fence = Fence.parseFence(fenceJson.optString("fence", ""));
                        if (fence != null) {
                            fence.md5Id = fenceJson.optString("md5id", "");
                            // Parsed fences are appended to the shared list; this method does not
                            // clear it first.
                            fences.add(fence);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }

                if (fences.size() > 0) {
                    // hasFences only ever turns true here, which enables containment checks in
                    // feedLocation.
                    hasFences = true;
                }
                fenceRegion.setFences(fences);
            } catch (Exception e) {
                Logger.error(e);
            }

        }
    }

    //模型下载
    class ModelLoader extends app.download.ModelLoader {

        ModelLoader() {
            // The model directory includes SolverConfig.modelDirName, read when the detector is
            // constructed.
            super("3dmaMode", FileUtils.baseDir + "/3dma/model/" + SolverConfig.modelDirName, looperThread);
        }

        @Override
        public String getUrl() {
            if (HeaderConfig.getSdkType() == 8) {
                return "https://debug-storage.example/gnss-3model";
            }
            return SolverConfig.modelUrl;
        }

        @Override
        public void parseFile(File file, boolean fromCache) {
            if (file == null) {
                return;
            }
            if (HeaderConfig.getSdkType() == 8) {
                Logger.debug("GnssAlgo3DMADetector", "mModelDownLoader parseFile, file" +
                        file.getAbsolutePath());
            }
            String enterPath = file.getAbsolutePath();
            // Extracts beside the archive. Example: .../3dma/model/d/abc/m.zip gives
            // .../3dma/model/d/abc/out.
            modelDir = enterPath.substring(0, enterPath.indexOf("m.zip")) + "out";
            boolean modelExtract = false;

            //模型是否正确解压
            File outDir = new File(modelDir);
            File[] outFiles = outDir.listFiles();
            // At least three entries in the out directory count as already extracted.
            if (outFiles != null && outFiles.length >= 3) {
                modelExtract = true;
            }
            // Unzips when nothing usable is extracted yet, and again whenever the file came from
            // cache.
            if (!modelExtract || fromCache) {
                try {
                    //解压文件
                    FileUtils.unzip(file.getAbsolutePath(), modelDir, true);
                    modelExtract = true;
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }

            //解压之后依然报错
            if (!modelExtract) {
                return;
            }

            // Example: four failed inits leave retryCount at 4, so one more try is allowed. A
            // fifth failure makes it 5 and blocks further inits until leaving a fence resets it.
            if (!initialized && retryCount < 5) {
                int ret = AppContext.algo.init3dma(modelDir);
                if (HeaderConfig.sdkType == 8) {
                    Logger.debug("GnssAlgo3DMADetector", "init3DMA:" + modelDir + ", init:" + ret);
                }
                // Only a return value of 1 counts as initialised, which makes isActive true while
                // inside the fence.
                initialized = ret == 1;
                if (!initialized) {
                    retryCount++;
                } else {
                    retryCount = 0;
                }
            }
        }
    }
}
