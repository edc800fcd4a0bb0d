package system;

import handler.LooperHandle;

/**
 * The system state provider: state events by flag, and the state and permission queries.
 */
public interface SystemStateProvider {
    boolean startListening(SystemStateCallback callback, LooperHandle config);

    boolean stopListening(SystemStateCallback callback);

    boolean isAirplaneModeOn();

    boolean isScreenOn();

    boolean isLocationEnabled();

    boolean isLocationAvailable();

    boolean hasFineLocationPermission();

    boolean hasLocationPermission();

    boolean hasCoarseLocationPermission();

    boolean hasStoragePermission();

    boolean hasPhoneStatePermission();

    int getUnknownValue();

    int getPropertyValue(String key);

    boolean isActiveNetworkMetered();
}
