package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A factory class that produces a unique signature for the current version of app using the app's
 * package information version code.
 *
 * <p>If the versionCode is not available as an identifier a new UUID is returned.
 */
public final class AppVersionSignature {
  public static final String TAG = "AppVersionSignature";
  public static final ConcurrentMap<String, com.bumptech.glide.load.Key> signatureCache =
      new ConcurrentHashMap<>();

  @Nullable
  public static PackageInfo getPackageInfo(@NonNull Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      context.getPackageName();
      return null;
    }
  }

  @NonNull
  public static String getVersionString(@Nullable PackageInfo packageInfo) {
    // Without package info a random UUID is used. Because getSignature caches per package name, it
    // stays the same for the process lifetime.
    return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
  }

  /** Returns an {@code com.bumptech.glide.load.Key} based on the app's version code. */
  @NonNull
  public static com.bumptech.glide.load.Key getSignature(@NonNull Context context) {
    String packageName = context.getPackageName();
    // One signature per package name for the life of the process; putIfAbsent makes racing callers
    // share whichever value was stored first.
    com.bumptech.glide.load.Key result = signatureCache.get(packageName);
    if (result == null) {
      result = createSignature(context);
      com.bumptech.glide.load.Key alreadyInCache = signatureCache.putIfAbsent(packageName, result);
      if (alreadyInCache != null) {
        result = alreadyInCache;
      }
    }
    return result;
  }

  @NonNull
  public static com.bumptech.glide.load.Key createSignature(@NonNull Context context) {
    PackageInfo packageInfo = getPackageInfo(context);
    String versionCode = getVersionString(packageInfo);
    return new ObjectKey(versionCode);
  }

  @VisibleForTesting
  public static void clearCache() {
    signatureCache.clear();
  }
}
