package org.bouncycastle.util.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import entropy.SeedSource;
import org.junit.Test;

public class e_2Test {
  @Test
  public void sourceGivesWholeBytesForItsBitsFreshEachTime() {
    SeedSource source = new e_2(true).get(12);
    assertEquals(12, source.size());
    assertEquals(2, source.getBytes().length);
    assertTrue(source.isPredictionResistant());
    SeedSource wide = new e_2(false).get(256);
    assertEquals(32, wide.getBytes().length);
    assertFalse(Arrays.equals(wide.getBytes(), wide.getBytes()));
  }
}
