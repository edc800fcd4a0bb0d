// Stand-in for the map SDK's marker image (a renderer's type, not rebuilt): the drawable's id.
package com.amap.api.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
