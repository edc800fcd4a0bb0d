/*
 * A cache key that pairs the cached app-version key with the night-mode bits of the UI mode, so a
 * resource gets a separate key for each night-mode setting.
 */
package app.signature;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.util.Util;

/** Adds the UI mode to the wrapped {@link com.bumptech.glide.load.Key}. */
public final class UiModeSignature implements com.bumptech.glide.load.Key {
  public final com.bumptech.glide.load.Key wrappedKey;
  public final int uiMode;

  public UiModeSignature(int uiMode, com.bumptech.glide.load.Key wrappedKey) {
    this.uiMode = uiMode;
    this.wrappedKey = wrappedKey;
  }

  /** Creates a new {@code UiModeSignature} based on the given {@code context}. */
  @NonNull
  public static com.bumptech.glide.load.Key create(@NonNull Context context) {
    com.bumptech.glide.load.Key appVersionKey =
        AppVersionSignature.getSignature(context);
    // Masking keeps only the night-mode bits, so changes to other uiMode bits, such as the device
    // type, leave the key unchanged.
    int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return new UiModeSignature(uiMode, appVersionKey);
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    // The wrapped key's bytes go first, then uiMode as four big-endian bytes.
    wrappedKey.updateDiskCacheKey(messageDigest);
    messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof UiModeSignature) {
      UiModeSignature that = (UiModeSignature) other;
      // Equal only when both the night-mode value and the wrapped key are equal, which matches
      // hashCode combining the same two values.
      return uiMode == that.uiMode && wrappedKey.equals(that.wrappedKey);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Util.hashCode(wrappedKey, uiMode);
  }
}
