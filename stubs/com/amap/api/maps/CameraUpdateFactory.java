// Stand-in for the map SDK's camera change factory (a renderer, not rebuilt).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate zoomTo(float zoom) {
        return current -> new CameraPosition(current.target, zoom);
    }

    public static CameraUpdate zoomIn() {
        // Zoom is not clamped here, unlike the SDK's map, which keeps zoom within its range.
        return current -> new CameraPosition(current.target, current.zoom + 1);
    }

    public static CameraUpdate zoomOut() {
        return current -> new CameraPosition(current.target, current.zoom - 1);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return current -> new CameraPosition(latLng, current.zoom);
    }
}
