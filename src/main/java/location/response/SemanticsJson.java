/*
 * Serialises APS semantics entries into a JSON array string, using the same key names and nesting
 * as ProtoSemanticsJson, so both parsing paths give the location result matching JSON.
 * semanticsToJson reads each entry through getters and nests the poi, building, block and area
 * objects. A helper returns null for a missing part or a failed put, and org.json removes a key
 * set to null, so those keys are left out. A null or empty list gives [].
 */
package location.response;

import com.autonavi.aps.protocol.aps.response.model.vo.fields.Semantics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SemanticsJson {
    public static String toJsonArray(List<Semantics> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            // Null entries are dropped, so the array may be shorter than the list.
            for (Semantics item : list) {
                if (item != null) {
                    arr.put(semanticsToJson(item));
                }
            }
        }
        return arr.toString();
    }

    public static JSONObject semanticsToJson(Semantics item) {
        // A JSONException, e.g. from a non-finite double, is swallowed, leaving only the keys put
        // before it.
        JSONObject obj = new JSONObject();
        try {
            obj.put("lon", item.getLon());
            obj.put("lat", item.getLat());
            obj.put("confidence", item.getConfidence());
            obj.put("scenes", item.getScenes());
            obj.put("poi", poiToJson(item.getPoi()));
            obj.put("building", buildingToJson(item.getBuilding()));
            obj.put("block", blockToJson(item.getBlock()));
            obj.put("area", areaToJson(item.getArea()));
            obj.put("scode", item.getScode());
        } catch (JSONException ignored) {

        }
        return obj;
    }

    /**
     * Null input or any failed put returns null, so a partial object is never nested.
     */
    public static JSONObject poiToJson(Semantics.Poi item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("floor", item.getFloor());
            obj.put("id", item.getId());
            obj.put("name", item.getName());
            obj.put("lon", item.getLon());
            obj.put("lat", item.getLat());
            obj.put("categoryIds", item.getCategoryIds());
            obj.put("extConfidence", item.getExtConfidence());
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    /**
     * Unlike the protobuf variant, buildings have their own type here, but the keys match
     * poiToJson, floor included.
     */
    public static JSONObject buildingToJson(Semantics.Building item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("floor", item.getFloor());
            obj.put("id", item.getId());
            obj.put("name", item.getName());
            obj.put("lon", item.getLon());
            obj.put("lat", item.getLat());
            obj.put("categoryIds", item.getCategoryIds());
            obj.put("extConfidence", item.getExtConfidence());
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    /**
     * Block and area objects carry the same six keys and no floor.
     */
    public static JSONObject blockToJson(Semantics.Block item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", item.getId());
            obj.put("name", item.getName());
            obj.put("lon", item.getLon());
            obj.put("lat", item.getLat());
            obj.put("categoryIds", item.getCategoryIds());
            obj.put("extConfidence", item.getExtConfidence());
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    public static JSONObject areaToJson(Semantics.Area item) {
        if (item == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", item.getId());
            obj.put("name", item.getName());
            obj.put("lon", item.getLon());
            obj.put("lat", item.getLat());
            obj.put("categoryIds", item.getCategoryIds());
            obj.put("extConfidence", item.getExtConfidence());
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }
}
