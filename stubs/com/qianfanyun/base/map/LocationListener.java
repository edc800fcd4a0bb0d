// Stand-in for the host app's location callback (not served).
package com.qianfanyun.base.map;

import com.qianfanyun.base.entity.LocationResultEntity;

public interface LocationListener {
    void locationSuccess(LocationResultEntity entity);

    void locationError(String message);
}
