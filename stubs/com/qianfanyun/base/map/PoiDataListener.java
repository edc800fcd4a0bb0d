// Stand-in for the host app's POI search callback (not served).
package com.qianfanyun.base.map;

import com.qianfanyun.base.entity.PoisEntity;

import java.util.ArrayList;

public interface PoiDataListener {
    void getPoiDataSuccess(ArrayList<PoisEntity> pois);

    void getPoiDateError(String message);
}
