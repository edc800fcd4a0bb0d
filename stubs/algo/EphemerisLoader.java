// Stand-in for the native ephemeris loader behind AppContext.ephemeris: a navigation file
// loads (1) when it can be read and is not empty, else 0.
package algo;

import java.io.File;

public class EphemerisLoader {
    public int loadNavigation(String path) {
        File file = new File(path);
        return file.canRead() && file.length() > 0 ? 1 : 0;
    }
}
