package codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encoding of header values.
 */
public class StringCodec {

    public static String encode(String text) {
        return encodeWith(text, "UTF-8");
    }

    public static String encodeWith(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
