/*
 * Receives software-solved locations; both solvers here pass status -1.
 */
package gnss.solver;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * 软件定位回调
 */
public interface ResultCallback {
    void onLocation(int status, AmapLocation amapLocation);
}
