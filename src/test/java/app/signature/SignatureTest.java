/*
 * Tests Glide cache keys. Each pair is compared by equality and by the SHA-256 digest that each
 * key writes through updateDiskCacheKey. Keys from equal inputs must match on every count and keys
 * from different inputs must differ. The context-based app version key is checked for caching and
 * the UI mode key for night mode.
 */
package app.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
  private static byte[] digest(com.bumptech.glide.load.Key key) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    key.updateDiskCacheKey(md);
    return md.digest();
  }

  private static void assertSameKey(com.bumptech.glide.load.Key a, com.bumptech.glide.load.Key b) throws Exception {
    assertEquals(a, b);
    // Equal keys must also hash alike, so they behave as one entry in hash maps.
    assertEquals(a.hashCode(), b.hashCode());
    assertArrayEquals(digest(a), digest(b));
  }

  private static void assertOtherKey(com.bumptech.glide.load.Key a, com.bumptech.glide.load.Key b) throws Exception {
    assertNotEquals(a, b);
    assertFalse(java.util.Arrays.equals(digest(a), digest(b)));
  }

  @Test
  public void equalInputsGiveEqualKeysAndDigests() throws Exception {
    assertSameKey(new ObjectKey("a"), new ObjectKey("a"));
    assertOtherKey(new ObjectKey("a"), new ObjectKey("b"));
    // The empty signature writes nothing, so its digest equals that of no input.
    assertArrayEquals(digest(EmptySignature.getInstance()),
        MessageDigest.getInstance("SHA-256").digest());
    // A null MIME type and an empty one produce the same key.
    assertSameKey(new MediaStoreSignature(null, 5, 90), new MediaStoreSignature("", 5, 90));
    // Changing only the orientation, then only the MIME type, gives a different key each time.
    assertOtherKey(new MediaStoreSignature("image/png", 5, 90),
        new MediaStoreSignature("image/png", 5, 0));
    assertOtherKey(new MediaStoreSignature("image/png", 5, 90),
        new MediaStoreSignature("image/jpeg", 5, 90));
  }

  @Test(expected = NullPointerException.class)
  public void objectKeyRefusesNull() {
    new ObjectKey(null);
  }

  @Test
  public void appVersionKeyIsCachedPerPackageAndUiModeKeyFollowsNightMode() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The version key is cached statically, so the cache is cleared first to start from a fresh
    // entry.
    AppVersionSignature.clearCache();
    com.bumptech.glide.load.Key version = AppVersionSignature.getSignature(context);
    // A second lookup returns the cached instance, and a freshly created signature equals it.
    assertSame(version, AppVersionSignature.getSignature(context));
    assertSameKey(version, AppVersionSignature.createSignature(context));
    com.bumptech.glide.load.Key day = UiModeSignature.create(context);
    assertSameKey(day, UiModeSignature.create(context));
    // Night qualifiers change the configuration, so a key built from the application afterwards
    // differs from the day key.
    RuntimeEnvironment.setQualifiers("+night");
    assertOtherKey(day, UiModeSignature.create(RuntimeEnvironment.getApplication()));
  }
}
