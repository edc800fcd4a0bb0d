/*
 * Round-trips a FlatBuffers Config table. Ten strings are created first, then createConfig adds
 * them with a byte type, a byte level and a long timestamp. After finishing, getRootAsConfig reads
 * each field back. A table built with no fields reads its absent string as null.
 */
package app.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ConfigTableTest {

    @Test
    public void recordBuiltWithCreateConfigReadsBackFieldByField() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        String[] s = {"name", "key", "title", "cn", "host", "/path", "sig", "region", "token", "http://u"};
        int[] o = new int[s.length];
        for (int k = 0; k < s.length; k++) {
            // FlatBuffers cannot create a string while a table is open, so all strings are built
            // before createConfig starts the table.
            o[k] = b.createString(s[k]);
        }
        // Argument order: type 3, name, appKey, level 7, title, country, host, path, timestamp,
        // signature, region, token, url. The read array follows the same order.
        ConfigTable.finishConfigBuffer(b, ConfigTable.createConfig(b, (byte) 3, o[0], o[1], (byte) 7,
                o[2], o[3], o[4], o[5], 1234567890123L, o[6], o[7], o[8], o[9]));

        ConfigTable t = ConfigTable.getRootAsConfig(ByteBuffer.wrap(b.sizedByteArray()));
        assertEquals(3, t.getType());
        assertEquals(7, t.getLevel());
        assertEquals(1234567890123L, t.getTimestamp());
        String[] read = {t.getName(), t.getAppKey(), t.getTitle(), t.getCountry(), t.getHost(), t.getPath(),
                t.getSignature(), t.getRegion(), t.getToken(), t.getUrl()};
        for (int k = 0; k < s.length; k++) {
            assertEquals(s[k], read[k]);
        }
        // The byte view covers just the 4 UTF-8 bytes of "name".
        assertEquals(4, t.getNameBytes().remaining());

        // an absent field reads as null
        ConfigTable.startConfig(b = new FlatBufferBuilder());
        ConfigTable.finishConfigBuffer(b, ConfigTable.endConfig(b));
        assertNull(ConfigTable.getRootAsConfig(ByteBuffer.wrap(b.sizedByteArray())).getName());
    }
}
