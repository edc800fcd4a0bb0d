package s6;

import com.bumptech.glide.util.Preconditions;

/** Argument checks. */
public final class l_2 {
  private l_2() {}

  /** Returns obj; throws NullPointerException with the message when obj is null. */
  public static <T> T f(T obj, String message) {
    return Preconditions.checkNotNull(obj, message);
  }
}
