package gnss.rtk;

/**
 * Base64 with android.util.Base64's flags (0 default, 2 no line wrap).
 */
public final class Base64 {
    private Base64() {}

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
