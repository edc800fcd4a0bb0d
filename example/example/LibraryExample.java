/*
 * Runs two classes as one JUnit suite. OnAndroid runs under Robolectric and calls the Glide
 * cache-key signatures, an empty AbstractGlideModule, ThumbnailStreamOpener against a test
 * thumbnail provider, the coordinate-offset helpers and ByteUtils, printing each result.
 * BouncyCastle runs with the default runner and builds a j_2 from a string, from its own DER
 * encoding, from an X500Name and from another j_2, then asks an e_2 for an entropy source. Both
 * classes share ByteUtils.bytesToHex for hex output.
 */
package example;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.Images;

import app.glide.module.AbstractGlideModule;
import app.net.ByteUtils;
import app.net.CoordTransform;
import app.signature.AppVersionSignature;
import app.signature.EmptySignature;
import app.signature.MediaStoreSignature;
import app.signature.ObjectKey;
import app.signature.UiModeSignature;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import org.bouncycastle.crypto.prng.EntropySource;
import geo.offset.CoordinateOffset;
import media.thumbnail.ThumbnailStreamOpener;
import media.thumbnail.ThumbnailStreamOpenerTest;
import org.bouncycastle.jce.j_2;
import org.bouncycastle.util.test.e_2;
import org.bouncycastle.asn1.x500.X500Name;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Makes each public call of the library pieces on input it builds and prints the result. The
 * Bouncy Castle names run outside Robolectric, whose sandbox leaves org.bouncycastle to the
 * outer class loader.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({LibraryExample.OnAndroid.class, LibraryExample.BouncyCastle.class})
public class LibraryExample {
  // No RunWith here, so this class runs with JUnit's default runner and loads its classes from the
  // ordinary class loader.
  public static class BouncyCastle {
    @Test
    public void run() throws Exception {
      System.out.println("== X.509 name");
      // The name is built from a string. Its DER encoding then feeds a second instance, which is
      // compared back with equals.
      j_2 name = new j_2("CN=Test User, O=Example Org, C=CN");
      byte[] der = name.getEncoded();
      System.out.println("getName(): " + name.getName());
      System.out.println("getEncoded(): " + ByteUtils.bytesToHex(der, null, null));
      System.out.println("from DER: " + new j_2(der).getName() + ", equal: " + new j_2(der).equals(name));
      System.out.println("from X500Name: " + new j_2(new X500Name("CN=Other,C=CN")).getName());
      System.out.println("from another name: " + new j_2(name).getName());

      System.out.println("== entropy source");
      // The returned source's size, entropy bytes as hex and prediction-resistance flag are all
      // printed.
      EntropySource seed = new e_2(true).get(12);
      System.out.println("get(12): entropySize()=" + seed.entropySize() + " getEntropy()="
          + ByteUtils.bytesToHex(seed.getEntropy(), null, null) + " predictionResistant=" + seed.isPredictionResistant());
    }
  }

  @RunWith(RobolectricTestRunner.class)
  public static class OnAndroid {
    /**
     * Feeds whatever bytes the key writes through updateDiskCacheKey into SHA-256 and hexes the
     * 32-byte digest. Keys that write the same bytes therefore print identical strings.
     */
    private static String digest(com.bumptech.glide.load.Key key) throws Exception {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      key.updateDiskCacheKey(md);
      return ByteUtils.bytesToHex(md.digest(), null, null);
    }

    @Test
    public void run() throws Exception {
      Context context = RuntimeEnvironment.getApplication();

      System.out.println("== cache keys (SHA-256 of each key's bytes)");
      // Indices 0 and 1 are equal ObjectKeys and index 2 differs. The two MediaStoreSignatures
      // differ only in orientation (90 vs 0), so their digests show whether orientation enters the
      // key. Index 6 is the AppVersionSignature reused below.
      com.bumptech.glide.load.Key[] keys = {new ObjectKey("photo-1"), new ObjectKey("photo-1"), new ObjectKey("photo-2"),
          EmptySignature.getInstance(), new MediaStoreSignature("image/jpeg", 1700000000L, 90),
          new MediaStoreSignature("image/jpeg", 1700000000L, 0),
          AppVersionSignature.getSignature(context), UiModeSignature.create(context)};
      for (com.bumptech.glide.load.Key key : keys) {
        System.out.println(key.getClass().getSimpleName() + " " + digest(key));
      }
      System.out.println("ObjectKey(photo-1) equals ObjectKey(photo-1): " + keys[0].equals(keys[1])
          + ", equals ObjectKey(photo-2): " + keys[0].equals(keys[2]));
      // Compares by reference with a second getSignature call, so true means the same instance was
      // handed back.
      System.out.println("AppVersionSignature cached: "
          + (AppVersionSignature.getSignature(context) == keys[6]));

      System.out.println("== Glide module base");
      // An empty anonymous subclass exercises only the inherited defaults. Nulls are passed for
      // the other arguments, so the run completes only if those defaults never dereference them.
      AbstractGlideModule module = new AbstractGlideModule() {};
      module.applyOptions(context, null);
      module.registerComponents(context, null, null);
      System.out.println("no-op defaults ran; shouldParseManifest=" + module.shouldParseManifest());

      System.out.println("== thumbnail stream and orientation");
      // Registers the test thumbnail provider under the thumbnails URI's authority, so queries
      // from the querier reach it.
      Robolectric.setupContentProvider(ThumbnailStreamOpenerTest.Thumbnails.class,
          Images.Thumbnails.EXTERNAL_CONTENT_URI.getAuthority());
      File thumb = new File(context.getCacheDir(), "thumb-7.jpg");
      // The thumbnail file is written from the helper's bytes, built with argument 6.
      Files.write(thumb.toPath(), ThumbnailStreamOpenerTest.exifJpeg(6));
      // Maps id "7" to the file so image 7 has a thumbnail. Id 8 is never mapped.
      ThumbnailStreamOpenerTest.Thumbnails.PATHS.put("7", thumb.getPath());
      ContentResolver resolver = context.getContentResolver();
      ThumbnailStreamOpener opener = new ThumbnailStreamOpener(List.of(new DefaultImageHeaderParser()),
          ThumbnailStreamOpenerTest.thumbnailQuerier(resolver), new LruArrayPool(), resolver);
      Uri image = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 7);
      // try-with-resources closes the stream after its bytes are counted.
      try (InputStream in = opener.openStream(image)) {
        System.out.println("openStream(" + image + "): " + in.readAllBytes().length + " bytes");
      }
      System.out.println("openStream(image 8, no thumbnail): "
          + opener.openStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 8)));
      System.out.println("getOrientation(" + Uri.fromFile(thumb) + "): " + opener.getOrientation(Uri.fromFile(thumb)));
      System.out.println("getOrientation(missing file): "
          + opener.getOrientation(Uri.fromFile(new File(context.getCacheDir(), "none.jpg"))));

      System.out.println("== WGS-84 to GCJ-02");
      // Points are stored as {lon, lat}. transformOffset takes them in that order, while the
      // CoordTransform calls take latitude first (p[1], p[0]) and write results into the
      // one-element arrays.
      double[][] points = {{116.391305, 39.907333}, {2.3522, 48.8566}};
      for (double[] p : points) {
        // Fresh output arrays are created for each point, so a call that writes nothing cannot
        // show the previous point's values.
        double[] lat = new double[1];
        double[] lon = new double[1];
        System.out.println("transformOffset(" + p[0] + ", " + p[1] + "): "
            + Arrays.toString(CoordinateOffset.transformOffset(p[0], p[1])));
        boolean valid = CoordTransform.isTransformValid(p[1], p[0], lat, lon);
        System.out.println("isTransformValid: " + valid + " lat=" + lat[0] + " lon=" + lon[0]);
        valid = CoordTransform.reflectCoordinate(p[1], p[0], lat, lon);
        System.out.println("reflectCoordinate: " + valid + " lat=" + lat[0] + " lon=" + lon[0]);
      }

      System.out.println("== byte utilities");
      // Parses with a "0x" prefix and a ":" separator. Printed as signed Java bytes, 0x0a, 0xfe
      // and 0x03 are 10, -2 and 3.
      byte[] bytes = ByteUtils.hexToBytes("0x0a:0xfe:0x03", "0x", ":");
      System.out.println("hexToBytes(0x0a:0xfe:0x03): " + Arrays.toString(bytes)
          + ", bytesToHex back: " + ByteUtils.bytesToHex(bytes, "0x", ":"));
      // The flag selects byte order. 0x123456 in three bytes is 12 34 56 most-significant first
      // and 56 34 12 least-significant first.
      System.out.println("intToBytes(0x123456, 3, big): " + ByteUtils.bytesToHex(ByteUtils.intToBytes(0x123456, 3, true), null, " ")
          + ", little: " + ByteUtils.bytesToHex(ByteUtils.intToBytes(0x123456, 3, false), null, " "));
      // In 32-bit two's complement, -5 is ff ff ff fb, so a matching read returns -5.
      System.out.println("readInt(intToBytesBE(-5)): " + ByteUtils.readInt(ByteUtils.intToBytesBE(-5), 0));
      // 0x7fff0000fffffffe holds 0x7fff0000 (2147418112) in its high 32 bits and 0xfffffffe (-2 as
      // an int) in its low 32 bits. The round trip feeds halves[0] and halves[1] back to
      // combineInts.
      int[] halves = ByteUtils.longToInts(0x7fff0000fffffffeL);
      System.out.println("longToInts(0x7fff0000fffffffe): " + Arrays.toString(halves)
          + ", combineInts back: 0x" + Long.toHexString(ByteUtils.combineInts(halves[0], halves[1])));
      String encoded = ByteUtils.encodeToString("hello");
      // trim only affects the printed text; the untrimmed string is what goes to decodeToString.
      System.out.println("encodeToString(hello): " + encoded.trim() + ", decodeToString: " + ByteUtils.decodeToString(encoded));
    }
  }
}
