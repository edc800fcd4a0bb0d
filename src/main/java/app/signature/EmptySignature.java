/*
 * A cache key that writes nothing into the disk-cache digest, so it adds nothing to a key.
 * getInstance returns the shared EMPTY instance.
 */
package app.signature;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

/**
 * A Signature that adds no entropy to cache key
 */
public final class EmptySignature implements com.bumptech.glide.load.Key {

  public static final EmptySignature EMPTY = new EmptySignature(0);

  public EmptySignature(){}

  @NonNull
  public static EmptySignature getInstance() {
    return EMPTY;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {}

  @Override
  public String toString() {
    return "EmptySignature";
  }

  public EmptySignature(int ignored) {}
}
