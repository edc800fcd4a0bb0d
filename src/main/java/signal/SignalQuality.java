package signal;

/**
 * The GNSS signal-quality level last rated, -1 while unknown.
 */
public class SignalQuality {
    public static volatile int quality = -1;

    public static int getQuality() {
        return quality;
    }
}
