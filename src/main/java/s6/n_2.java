package s6;

import com.bumptech.glide.util.Util;

/** Hash helpers. */
public final class n_2 {
  private n_2() {}

  /** Folds the object's hash code into the accumulator (31 * acc + hash, 0 for null). */
  public static int r(Object object, int accumulator) {
    return Util.hashCode(object, accumulator);
  }
}
