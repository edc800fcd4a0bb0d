package a6;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A cache key: implementations add their identifying bytes to a digest and override equals and
 * hashCode.
 */
public interface b_2 {
  /** Charset for the string parts of a key. */
  Charset b = StandardCharsets.UTF_8;

  /** Adds this key's bytes to the given digest. */
  void b(MessageDigest messageDigest);
}
