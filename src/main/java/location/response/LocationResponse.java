/*
 * Turns an HTTP location reply into an AmapLocationNetwork. The constructor decodes the body and,
 * depending on the configured header mode, either parses it as a protobuf response or passes it
 * through the APS protocol client, then hands the result to the matching static mapper. Both
 * mappers copy state, the first position, address, POI, floor, control, semantics and park data
 * into a new result, and stamp it with AppContext.MonotonicClock.getUtcTime(). Both may also
 * overwrite the shared static ResponseCache.data with Wi-Fi bytes. Any parse failure or rejected
 * status leaves the public field null, so callers of getLocationNetwork must check for null.
 */
package location.response;

import com.amap.api.col._3sl.ProtoLocation;
import com.amap.api.col._3sl.ProtoSemantics;
import com.amap.api.col._3sl.ProtoPoiStatus;
import com.amap.api.col._3sl.ProtoAddress;
import com.amap.api.col._3sl.ProtoLocationResponse;
import com.amap.api.col._3sl.ProtoState;
import com.amap.api.col._3sl.ProtoControl;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.autonavi.aps.protocol.aps.common.enums.Status;
import com.autonavi.aps.protocol.aps.response.model.a.ApsResponseModel;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.Semantics;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.Address;
import com.google.protobuf.ByteString;

import java.util.List;

import aps.client.ApsProtocolClientUtil;
import client.ResponseCache;
import app.device.AppContext;
import app.header.HeaderConfig;
import app.http.HttpResponse;
import app.log.Logger;
import app.net.StringUtils;

public class LocationResponse {
    /**
     * Stays null when the body is empty, when parsing throws, or when the mapper rejects the
     * status; it is assigned only after a mapper returns.
     */
    public AmapLocationNetwork locationNetwork;

    public LocationResponse(HttpResponse httpResponse) {
        try {
            // decodeBody is passed true; a null or empty result stops here and leaves
            // locationNetwork null.
            byte[] responseBytes =
                    httpResponse.decodeBody(httpResponse.body, true);
            if (responseBytes == null || responseBytes.length <= 0) {
                Logger.warn("LocationResponseV59", "response is null");
                return;
            }

            // The configured service type decides which protocol the response is parsed with
            if (HeaderConfig.getMode().equals("WANXIANG")) {
                // Only the exact, case-sensitive mode WANXIANG takes this protobuf branch.
                ProtoLocationResponse response = ProtoLocationResponse.parse(responseBytes);
                locationNetwork = parseProtoResponse(response);
            } else {
                ApsResponseModel aResponse = ApsProtocolClientUtil.getInstance().parseResponse(responseBytes);
                locationNetwork = parseResponseModel(aResponse);
            }
        } catch (Exception e) {
            // Parse and mapping failures are caught alike, so no exception escapes the
            // constructor. Because assignment happens only after the mapper returns, the field
            // stays null here.
            Logger.errorThrowable("LocationResponseV59", "Failed to parse PB response", e);
        }
    }


    /**
     * Maps the protobuf response and returns null unless status equals 1. Later blocks overwrite some
     * fields set by earlier ones, so keep the block order.
     */
    public static AmapLocationNetwork parseProtoResponse(ProtoLocationResponse response) {
        // Any status other than 1 is rejected before any shared state, such as ResponseCache.data,
        // is touched.
        if (response.status != 1) {
            Logger.error("LocationResponseV59", "Failed to code" + response.status);
            return null;
        }

        AmapLocationNetwork locationNetwork = new AmapLocationNetwork();
        ProtoState state = response.getState();
        if (state != null) {
            // These state fields are stored as strings. The coord written here is replaced further
            // down whenever a control block exists.
            locationNetwork.setRetype(String.valueOf(state.retype));
            locationNetwork.setRdesc(String.valueOf(state.rdesc));
            locationNetwork.setResubtype(String.valueOf(state.resubtype));
            locationNetwork.setCoord(String.valueOf(state.coord));
            locationNetwork.setScenarioConfidence(state.scenarioConfidence);
            ByteString wifiInfoList = state.wifiInfo;
            // Only a non-empty Wi-Fi payload replaces the shared cache, so an empty one leaves the
            // cache as it was.
            if (wifiInfoList != null && wifiInfoList.size() != 0) {
                ResponseCache.data = wifiInfoList.toByteArray();
            }

            if (!StringUtils.isEmpty(state.mainCell)) {
                locationNetwork.setMainCell(state.mainCell);
            }
        }

        if (response.locations.size() > 0) {
            // Only the first location is used; later entries are ignored.
            ProtoLocation location = response.getLocation(0);

            try {
                // Coordinates arrive as integer millionths of a degree, e.g. 116397128 becomes
                // 116.397128.
                locationNetwork.setLongitude(location.longitude / 1.0E6D);
                locationNetwork.setLatitude(location.latitude / 1.0E6D);
                locationNetwork.setAccuracy(location.accuracy);
                // Speed is divided by 100 and then by 3.6, the km/h to m/s factor: a raw 3600
                // becomes 36 and then 10.0.
                locationNetwork.setSpeed(location.speed / 100.0F / 3.6F);
                locationNetwork.setBearing(location.bearing);
                locationNetwork.setAltitude(location.altitude);
            } catch (Exception e) {
                Logger.warnThrowable("LocationResponseV59", "Parse location error", e);
                // On any failure, the fields already set keep their values, accuracy is forced to
                // a fixed 3891 and the error flag is raised.
                locationNetwork.setAccuracy(3.891E3F);
                locationNetwork.setError(true);
            }
        }

        ProtoAddress address = response.getAddress();
        if (address != null) {
            // Unlike the APS mapper, the address fields are copied without emptiness checks, so
            // blank or null values are stored too.
            locationNetwork.setAdcode(address.adcode);
            locationNetwork.setCitycode(address.citycode);
            locationNetwork.setCountry(address.country);
            locationNetwork.setProvince(address.province);
            locationNetwork.setCity(address.city);
            locationNetwork.setDistrict(address.district);
            locationNetwork.setRoad(address.road);
            locationNetwork.setStreet(address.street);
            locationNetwork.setNumber(address.number);
            locationNetwork.setAoiname(address.aoiname);
            locationNetwork.setDesc(address.desc);
            if (address.pois.size() > 0) {
                // Only the first POI's name is kept.
                locationNetwork.setPoiname(address.getPoi(0).name);
            }
        }

        ProtoPoiStatus poiStatus = response.getPoiStatus();
        if (poiStatus != null) {
            if (!StringUtils.isEmpty(poiStatus.poiid)) {
                locationNetwork.setPoiid(poiStatus.poiid);
            }
            if (!StringUtils.isEmpty(poiStatus.floor)) {
                try {
                    // Every F is stripped before parsing, so 3F gives 3 and -1F gives -1. A value
                    // such as B1 still fails, is logged at debug level, and leaves the floor
                    // unset.
                    locationNetwork.setFloor(Integer.parseInt(poiStatus.floor.replace("F", "")));
                } catch (NumberFormatException e) {
                    Logger.debug("LocationResponseV59", "Invalid floor: " + e);
                }
            }
        }

        ProtoControl controlInfo = response.getControl();
        if (controlInfo != null) {
            // Overrides the coord string taken from state: a true flag maps to "0" and false maps
            // to "1".
            locationNetwork.setCoord(controlInfo.coord ? "0" : "1");
            if (!StringUtils.isEmpty(controlInfo.controlType)) {
                locationNetwork.setControlType(controlInfo.controlType);
            }
        }

        List<ProtoSemantics> semantics = response.semantics;
        // The emptiness check means an empty list leaves semantics unset, whereas the APS path
        // would store an empty JSON array.
        if (semantics != null && !semantics.isEmpty()) {
            String semanticsJsonString = ProtoSemanticsJson.toJsonArray(semantics);
            if (!StringUtils.isEmpty(semanticsJsonString)) {
                locationNetwork.setSemantics(semanticsJsonString);
            }
        }

        ByteString parkInfoList = response.parkInfo;
        if (parkInfoList != null && parkInfoList.size() != 0) {
            // Park info is stored as raw bytes under the optional attribute key parkInfo.
            locationNetwork.putOptAttr("parkInfo", response.parkInfo.toByteArray());
        }

        // The timestamp comes from the monotonic clock helper at parse time, not from the reply.
        // Server error is always 0 on this path.
        locationNetwork.setLocationUtcTime(AppContext.MonotonicClock.getUtcTime());
        locationNetwork.setServerError(0);
        return locationNetwork;
    }

    /**
     * Maps the APS response model and returns null when there is none or its status is not
     * SUCCESS.
     */
    public static AmapLocationNetwork parseResponseModel(ApsResponseModel aResponse) {
        // A null model, or any status other than SUCCESS, yields null without touching
        // ResponseCache.
        if (aResponse == null || aResponse.getStatus() != Status.SUCCESS) {
            return null;
        }
        AmapLocationNetwork locationNetwork = new AmapLocationNetwork();
        if (aResponse.getState() != null) {
            locationNetwork.setRetype(aResponse.getState().getRetype() + "");
        }

        // Retype stays empty only when there is no state; this is logged and mapping carries on.
        if (StringUtils.isEmpty(locationNetwork.getRetype())) {
            Logger.warn("LocationResponseV59", "get retype is null:" + StringUtils.describe(locationNetwork, ""));
        }

        if (aResponse.getState() != null) {
            locationNetwork.setRdesc(aResponse.getState().getRdesc() + "");
        }
        Address address = aResponse.getAddress();
        // Each address field is copied only when it is non-empty, so blank ones keep the result's
        // defaults. The road name is read from a nested road object.
        if (address != null) {
            if (!StringUtils.isEmpty(address.getAdcode())) {
                locationNetwork.setAdcode(address.getAdcode());
            }
            if (!StringUtils.isEmpty(address.getCitycode())) {
                locationNetwork.setCitycode(address.getCitycode());
            }
            if (!StringUtils.isEmpty(address.getCountry())) {
                locationNetwork.setCountry(address.getCountry());
            }
            if (!StringUtils.isEmpty(address.getProvince())) {
                locationNetwork.setProvince(address.getProvince());
            }
            if (!StringUtils.isEmpty(address.getCity())) {
                locationNetwork.setCity(address.getCity());
            }
            if (!StringUtils.isEmpty(address.getDistrict())) {
                locationNetwork.setDistrict(address.getDistrict());
            }

            if (address.getRoad() != null && !StringUtils.isEmpty(address.getRoad().getName())) {
                locationNetwork.setRoad(address.getRoad().getName());
            }

            if (!StringUtils.isEmpty(address.getStreet())) {
                locationNetwork.setStreet(address.getStreet());
            }

            if (!StringUtils.isEmpty(address.getNumber())) {
                locationNetwork.setNumber(address.getNumber());
            }

            if (!StringUtils.isEmpty(address.getAoiname())) {
                locationNetwork.setAoiname(address.getAoiname());
            }

            if (address.getPois() != null && address.getPois().size() > 0 && !StringUtils.isEmpty(address.getPois().get(0).getName())) {
                locationNetwork.setPoiname(address.getPois().get(0).getName());
            }

            if (!StringUtils.isEmpty(address.getDesc())) {
                locationNetwork.setDesc(address.getDesc());
            }
        }
        // Accuracy, longitude and latitude each have their own try, so one failing getter does not
        // stop the others. Each failure writes a fixed fallback value and sets the error flag.
        if (aResponse.getPositions() != null && aResponse.getPositions().size() > 0) {
            try {
                locationNetwork.setAccuracy(aResponse.getPositions().get(0).getAccuracy());
            } catch (Exception e) {
                locationNetwork.setAccuracy(3891);
                locationNetwork.setError(true);
            }
            try {
                locationNetwork.setLongitude(aResponse.getPositions().get(0).getLon());
            } catch (Exception e) {
                locationNetwork.setLongitude(-9999999);
                locationNetwork.setError(true);
            }
            try {
                locationNetwork.setLatitude(aResponse.getPositions().get(0).getLat());
            } catch (Exception e) {
                locationNetwork.setLatitude(-9999999);
                locationNetwork.setError(true);
            }
        }
        if (!StringUtils.isEmpty(aResponse.getPoiid())) {
            locationNetwork.setPoiid(aResponse.getPoiid());
        }
        if (!StringUtils.isEmpty(aResponse.getFloor())) {
            try {
                // Uses the same F-stripping as the protobuf path, but failures are reported
                // through Logger.exception.
                locationNetwork.setFloor(Integer.parseInt(aResponse.getFloor().replace("F", "")));
            } catch (Exception e) {
                Logger.exception(e);
            }
        }
        if (aResponse.getWifiInfo() != null) {
            // Any non-null Wi-Fi value, even an empty one, replaces the shared cache.
            ResponseCache.data = aResponse.getWifiInfo();
        }
        if (!StringUtils.isEmpty(aResponse.getMainCell())) {
            locationNetwork.setMainCell(aResponse.getMainCell());
        }

        byte[] park = aResponse.getParkInfo();
        if (park != null) {
            locationNetwork.putOptAttr("parkInfo", park);
        }

        List<Semantics> semantics = aResponse.getSemantics();
        if (semantics != null) {
            // A non-null empty list still produces the string [], which passes the emptiness check
            // and is stored.
            String semanticsStr = SemanticsJson.toJsonArray(semantics);
            if (!StringUtils.isEmpty(semanticsStr)) {
                locationNetwork.setSemantics(semanticsStr);
            }
        }
        // Coord, server error, scenario confidence and resubtype are set unconditionally here,
        // unlike the protobuf path, where they depend on the state or control blocks.
        locationNetwork.setCoord(aResponse.isCoord() ? "0" : "1");
        locationNetwork.setServerError(aResponse.isServerError() ? 1 : 0);

        locationNetwork.setScenarioConfidence(aResponse.getScenarioConfidence());

        locationNetwork.setResubtype(aResponse.getResubtype() + "");

        if (aResponse.getControlType() != null) {
            locationNetwork.setControlType(aResponse.getControlType());
        }
        locationNetwork.setHDBluetoothLocation(aResponse.isHdBluetooth());


        locationNetwork.setLocationUtcTime(AppContext.MonotonicClock.getUtcTime());
        return locationNetwork;
    }

    public AmapLocationNetwork getLocationNetwork() {
        return locationNetwork;
    }
}
