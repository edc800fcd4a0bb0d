// Stand-in for the host app's map state callback (not served).
package com.qianfanyun.base.map;

public interface MapStateChangeListener {
    void getData(double lat, double lng);

    void mapLoadFinish();
}
