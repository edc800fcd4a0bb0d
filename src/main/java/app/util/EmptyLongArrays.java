/*
 * Provides four separate zero-length long arrays, each created once at class load.
 */
package app.util;

public final class EmptyLongArrays
{
  public static final long[] emptyA, emptyB, emptyC, emptyD;

  static
  {
    emptyA = new long[0];
    emptyB = new long[0];
    emptyC = new long[0];
    emptyD = new long[0];
  }
}
