/*
 * Builds default request parameters as JSON. ensureDeviceIds fills missing adiu and tid in
 * HeaderConfig from DeviceInfo, and fillParams then sets each device field only when it is absent
 * or empty, URL-encoding six of them in UTF-8. fillParams also defaults option flags only when the
 * key is missing and overwrites a few keys every time. buildParams runs the two in that order on a
 * new object.
 */
package app.iod;

import java.net.URLEncoder;

import device.DeviceInfo;
import app.header.HeaderConfig;
import app.net.StringUtils;

import org.json.JSONObject;

public class RequestParams {

    public static void ensureDeviceIds() {
        // Only empty ids are replaced; an id that is already set stays as it is.
        if (StringUtils.isEmpty(HeaderConfig.getAdiu())) {
            HeaderConfig.setAdiu(DeviceInfo.getDeviceAdiu());
        }

        if (StringUtils.isEmpty(HeaderConfig.getTid())) {
            HeaderConfig.setTid(DeviceInfo.getDeviceTid());
        }
    }

    public static void fillParams(JSONObject params) {
        // An exception at any key stops filling there and is swallowed, so keys filled earlier
        // remain and later ones are missing.
        try {
            // optString treats a key that holds an empty string as missing, so it gets
            // overwritten, unlike the has() checks further down.
            if (StringUtils.isEmpty(params.optString("adiu", ""))) {
                params.put("adiu", HeaderConfig.getAdiu());
            }

            if (StringUtils.isEmpty(params.optString("diu", ""))) {
                params.put("diu", HeaderConfig.getDiu());
            }

            if (StringUtils.isEmpty(params.optString("tid", ""))) {
                params.put("tid", HeaderConfig.getTid());
            }

            if (StringUtils.isEmpty(params.optString("channel", ""))) {
                params.put("channel", DeviceInfo.getChannel());
            }


            if (StringUtils.isEmpty(params.optString("dip", ""))) {
                // Encoding before storing means a space arrives as "+" and non-ASCII characters
                // arrive as percent-escaped UTF-8 bytes.
                params.put("dip", URLEncoder.encode(DeviceInfo.getDip(), "UTF-8"));
            }
            if (StringUtils.isEmpty(params.optString("div", ""))) {
                params.put("div", URLEncoder.encode(DeviceInfo.getDiv(), "UTF-8"));
            }
            if (StringUtils.isEmpty(params.optString("dibv", ""))) {
                params.put("dibv", URLEncoder.encode(DeviceInfo.getDibv(), "UTF-8"));
            }
            if (StringUtils.isEmpty(params.optString("dic", ""))) {
                params.put("dic", URLEncoder.encode(DeviceInfo.getDic(), "UTF-8"));
            }
            if (StringUtils.isEmpty(params.optString("diu2", ""))) {
                params.put("diu2", URLEncoder.encode(DeviceInfo.getDiu2(), "UTF-8"));
            }
            if (StringUtils.isEmpty(params.optString("diu3", ""))) {
                params.put("diu3", URLEncoder.encode(DeviceInfo.getDiu3(), "UTF-8"));
            }
            if (StringUtils.isEmpty(params.optString("cifa", ""))) {
                params.put("cifa", DeviceInfo.getCifa());
            }


            // has() keeps any present value, even an empty one.
            if (!params.has("die")) {
                params.put("die", "Unknown");
            }

            if (!params.has("did")) {
                params.put("did", "Unknown");
            }

            if (!params.has("from")) {
                params.put("from", "Unknown");
            }

            // netloc, gpsstatus and nbssid are overwritten whatever the caller set.
            params.put("netloc", "0");
            params.put("gpsstatus", "0");

            params.put("nbssid", "0");

            if (!params.has("reversegeo")) {
                params.put("reversegeo", "0");
            }

            if (!params.has("wait1stwifi")) {
                params.put("wait1stwifi", "0");
            }

            if (!params.has("autoup")) {
                params.put("autoup", "1");
            }

            if (!params.has("fetchoffdatamobile")) {
                params.put("fetchoffdatamobile", "1");
            }

            if (!params.has("enableofflineloc")) {
                params.put("enableofflineloc", "1");
            }

            // These two are forced to the integer 1, not the string "1" used for the defaulted
            // flags.
            params.put("upcolmobile", 1);
            params.put("enablegetreq", 1);
            if(!params.has("loc_scene"))
            params.put("loc_scene", "0");
        } catch (Exception e) {
            //ignore
        }
    }

    public static JSONObject buildParams() {
        // Runs first so HeaderConfig already holds adiu and tid when fillParams copies them.
        ensureDeviceIds();
        JSONObject params = new JSONObject();
        fillParams(params);
        return params;
    }


}
