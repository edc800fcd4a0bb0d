/*
 * Round-trip tests for ByteUtils covering hex with and without a prefix and separator, fixed-width
 * integer packing in either byte order, splitting a long into two ints, and Base64 text.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteUtilsTest {
  @Test
  public void hexEndianBase64AndPacking() {
    byte[] bytes = {0x0a, (byte) 0xfe, 0x03};
    assertEquals("0x0a:0xfe:0x03", ByteUtils.bytesToHex(bytes, "0x", ":"));
    assertArrayEquals(bytes, ByteUtils.hexToBytes("0x0a:0xfe:0x03", "0x", ":"));
    assertArrayEquals(bytes, ByteUtils.hexToBytes("0afe03", null, null));
    assertArrayEquals(new byte[] {0x12, 0x34, 0x56}, ByteUtils.intToBytes(0x123456, 3, true));
    // 0x123456 in three bytes is 12 34 56 when the flag is true and 56 34 12 when it is false, so
    // true means big-endian.
    assertArrayEquals(new byte[] {0x56, 0x34, 0x12}, ByteUtils.intToBytes(0x123456, 3, false));
    assertEquals(0x0102_0304, ByteUtils.readInt(ByteUtils.intToBytesBE(0x0102_0304), 0));
    assertEquals(-2L, ByteUtils.readLong(ByteUtils.longToBytes(-2L, 8, true), 0));
    assertEquals((short) -300, ByteUtils.readShort(ByteUtils.shortToBytes((short) -300, 2, true), 0));
    int[] halves = ByteUtils.longToInts(0x7fff_0000_ffff_fffeL);
    // The high half 0x7fff0000 comes first. The low half 0xfffffffe reads as -2 once held in a
    // signed int, and combineInts puts the two back together.
    assertArrayEquals(new int[] {0x7fff_0000, -2}, halves);
    assertEquals(0x7fff_0000_ffff_fffeL, ByteUtils.combineInts(halves[0], halves[1]));
    // Encoded text ends in a newline, yet the decoder accepts the string without it. Invalid
    // Base64 gives null instead of throwing.
    assertEquals("aGVsbG8=\n", ByteUtils.encodeToString("hello"));
    assertEquals("hello", ByteUtils.decodeToString("aGVsbG8="));
    assertNull(ByteUtils.decodeToString("*not base64*"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void hexOfWrongLengthIsRefused() {
    // Five hex digits cannot make whole bytes.
    ByteUtils.hexToBytes("0afe0", null, null);
  }

  @Test(expected = IllegalArgumentException.class)
  public void tooManyBytesForTheTypeAreRefused() {
    // An int fills only four bytes, so asking for five is refused.
    ByteUtils.intToBytes(1, 5, true);
  }
}
