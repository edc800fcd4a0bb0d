// Stand-in for the native GNSS algorithm host behind AppContext.algo: raw-measurement search
// on/off and the 3DMA model engine. A model folder counts as loaded when it holds files.
package algo;

import java.io.File;

public class GnssAlgo {
    public volatile boolean rgmRunning;
    public volatile String model3dma;

    public int startRgm() {
        rgmRunning = true;
        return 1;
    }

    public void stopRgm() {
        rgmRunning = false;
    }

    public int init3dma(String dir) {
        String[] files = new File(dir).list();
        if (files == null || files.length == 0) {
            return 0;
        }
        model3dma = dir;
        return 1;
    }

    public void destroy3dma() {
        model3dma = null;
    }
}
