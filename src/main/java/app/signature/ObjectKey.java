package app.signature;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import s6.l_2;

/**
 * A {@link a6.b_2} implementation that delegates to the {@link
 * #toString()} method of the {@link Object} passed in to the constructor. Never use objects that do
 * not produce reliable, unique strings with {@link #toString()} as keys.
 */
public final class ObjectKey implements a6.b_2 {
  public final Object object;

  public ObjectKey(@NonNull Object object) {
    this.object = l_2.f(object, "Argument must not be null");
  }

  @Override
  public void b(@NonNull MessageDigest messageDigest) {
    // The digest uses toString, but equals and hashCode use the object's own methods. Objects that
    // are equal but print differently produce different digests.
    messageDigest.update(object.toString().getBytes(a6.b_2.b));
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ObjectKey) {
      ObjectKey objectKey = (ObjectKey) o;
      return object.equals(objectKey.object);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return object.hashCode();
  }

  @Override
  public String toString() {
    return "ObjectKey{" + "object=" + object + '}';
  }
}
