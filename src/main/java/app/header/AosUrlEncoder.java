package app.header;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

/**
 * Packs the header parameter string into the binary "in" value: deflated, then Base64.
 */
public class AosUrlEncoder {

    public static String encode(String params) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(buf)) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
    }
}
