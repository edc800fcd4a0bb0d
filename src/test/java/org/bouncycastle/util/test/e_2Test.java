/*
 * Checks that e_2 asked for 12 bits reports 12 and yields 2 bytes, rounded up to whole bytes. It
 * also checks that e_2(true) reports prediction resistance and that 256 bits give 32 bytes that
 * differ between calls.
 */
package org.bouncycastle.util.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.bouncycastle.crypto.prng.EntropySource;
import org.junit.Test;

public class e_2Test {
  @Test
  public void sourceGivesWholeBytesForItsBitsFreshEachTime() {
    EntropySource source = new e_2(true).get(12);
    assertEquals(12, source.entropySize());
    assertEquals(2, source.getEntropy().length);
    assertTrue(source.isPredictionResistant());
    EntropySource wide = new e_2(false).get(256);
    assertEquals(32, wide.getEntropy().length);
    assertFalse(Arrays.equals(wide.getEntropy(), wide.getEntropy()));
  }
}
