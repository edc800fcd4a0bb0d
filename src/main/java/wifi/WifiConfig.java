package wifi;

/** Wi-Fi settings shared by the indoor locators. */
public class WifiConfig {
    /** How many scans the Wi-Fi sort looks back on ("wifi_window"). */
    public static int windowSize = 5;
}
