/*
 * Serialises protobuf semantics entries into a JSON array string for the location result.
 * toJsonArray calls semanticsToJson for each entry, which nests objects built by the four helpers
 * under the keys poi, building, block and area. A helper returns null for a missing input or a
 * failed put, and org.json drops a key whose value is null, so such keys are simply absent. A null
 * or empty list gives the string [].
 */
package location.response;

import com.amap.api.col._3sl.ProtoSemantics;
import com.amap.api.col._3sl.ProtoBlock;
import com.amap.api.col._3sl.ProtoPoi;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtoSemanticsJson {
    public static String toJsonArray(List<ProtoSemantics> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {

            // Null entries are skipped rather than written as JSON null, so the array can be
            // shorter than the list.
            for (ProtoSemantics item : list) {
                if (item != null) {
                    arr.put(semanticsToJson(item));
                }
            }
        }
        return arr.toString();
    }

    /**
     * A JSONException, such as org.json raises for a non-finite double, is swallowed, so the
     * object may hold only the keys put before the failure.
     */
    public static JSONObject semanticsToJson(ProtoSemantics item) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("lon", item.lon);
            obj.put("lat", item.lat);
            obj.put("confidence", item.confidence);
            obj.put("scenes", item.scenes);
            obj.put("poi", poiToJson(item.getPoi()));
            obj.put("building", buildingToJson(item.getBuilding()));
            obj.put("block", blockToJson(item.getBlock()));
            obj.put("area", areaToJson(item.getArea()));
            obj.put("scode", item.scode);
        } catch (JSONException ignored) {

        }
        return obj;
    }

    /**
     * Returns null for a missing POI or any failed put, so a partial object is never nested.
     */
    public static JSONObject poiToJson(ProtoPoi item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("floor", item.floor);
            obj.put("id", item.id);
            obj.put("name", item.name);
            obj.put("lon", item.lon);
            obj.put("lat", item.lat);
            obj.put("categoryIds", item.categoryIds);
            obj.put("extConfidence", item.extConfidence);
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    /**
     * Building data uses the same ProtoPoi type and key set as poiToJson, including floor.
     */
    public static JSONObject buildingToJson(ProtoPoi item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("floor", item.floor);
            obj.put("id", item.id);
            obj.put("name", item.name);
            obj.put("lon", item.lon);
            obj.put("lat", item.lat);
            obj.put("categoryIds", item.categoryIds);
            obj.put("extConfidence", item.extConfidence);
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    /**
     * Blocks carry no floor; area data shares this ProtoBlock type and the same six keys.
     */
    public static JSONObject blockToJson(ProtoBlock item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", item.id);
            obj.put("name", item.name);
            obj.put("lon", item.lon);
            obj.put("lat", item.lat);
            obj.put("categoryIds", item.categoryIds);
            obj.put("extConfidence", item.extConfidence);
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    public static JSONObject areaToJson(ProtoBlock item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", item.id);
            obj.put("name", item.name);
            obj.put("lon", item.lon);
            obj.put("lat", item.lat);
            obj.put("categoryIds", item.categoryIds);
            obj.put("extConfidence", item.extConfidence);
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }
}
