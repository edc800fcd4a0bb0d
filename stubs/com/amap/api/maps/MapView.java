// Stand-in for the map SDK's map view (a renderer, not rebuilt): an empty view that holds one AMap.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private AMap map;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new AMap();
    }

    public AMap getMap() {
        return map;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /** Releases the map; getMap gives null afterwards. */
    public void onDestroy() {
        resumed = false;
        map = null;
    }

    public boolean isResumed() {
        return resumed;
    }
}
