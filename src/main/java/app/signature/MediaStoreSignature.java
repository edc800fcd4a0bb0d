/*
 * A cache key built from a MIME type, a modification time and an orientation. Two keys are equal
 * only when all three match.
 */
package app.signature;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class MediaStoreSignature implements com.bumptech.glide.load.Key {
  @NonNull public final String mimeType;
  public final long dateModified;
  public final int orientation;

  public MediaStoreSignature(
      @Nullable String mimeType,
      long dateModified,
      int orientation) {
    // A null MIME type is stored as an empty string, so equals, hashCode and the digest never see
    // null.
    this.mimeType = mimeType != null ? mimeType : "";
    this.dateModified = dateModified;
    this.orientation = orientation;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    // Writes twelve bytes, eight for the long dateModified and then four for orientation, before
    // the MIME type bytes.
    messageDigest.update(
        ByteBuffer.allocate(12).putLong(dateModified).putInt(orientation).array());

    byte[] mimeBytes = mimeType.getBytes(com.bumptech.glide.load.Key.CHARSET);
    messageDigest.update(mimeBytes);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MediaStoreSignature that = (MediaStoreSignature) o;

    if (dateModified != that.dateModified) {
      return false;
    }
    if (orientation!=that.orientation) {
      return false;
    }

    return mimeType.equals(that.mimeType);
  }

  @Override
  public int hashCode() {
    int result = mimeType.hashCode();
    // Folds the long's upper 32 bits into the lower ones before narrowing, so both halves affect
    // the hash.
    result = 31 * result + (int) (dateModified ^ (dateModified >>> 32));
    result = 31 * result + orientation;
    return result;
  }
}
