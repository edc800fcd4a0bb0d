// Stand-in for the map SDK's camera change (a renderer, not rebuilt): turns one camera into the next.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public interface CameraUpdate {
    CameraPosition apply(CameraPosition current);
}
