package geo.offset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateOffsetTest {
  @Test
  public void shiftsWgsPointToGcj() {
    // Tian'anmen: the GCJ-02 point lies about 530 m east and 150 m north.
    double[] gcj = CoordinateOffset.transformOffset(116.391305, 39.907333);
    assertEquals(116.397546, gcj[0], 1e-6);
    assertEquals(39.908734, gcj[1], 1e-6);
  }
}
