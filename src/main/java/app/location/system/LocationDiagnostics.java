package app.location.system;

import android.location.Location;
import android.os.Build;

public final class LocationDiagnostics {

    /**
     * True for a fix that a mock or test provider made.
     */
    public static boolean isDiagnosable(Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }
}
