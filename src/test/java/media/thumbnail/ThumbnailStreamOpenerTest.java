/*
 * Tests ThumbnailStreamOpener against a fake MediaStore thumbnail provider registered under the
 * thumbnails authority. thumbnailQuerier asks that provider for the mini-kind thumbnail of the
 * image whose id is the last path segment of the image Uri. The provider answers with the file
 * path stored for that id. The test writes a small EXIF JPEG, an empty file and a path with no
 * file behind it, and checks that only the real one opens. It also checks that the orientation is
 * read from the file's EXIF through DefaultImageHeaderParser.
 */
package media.thumbnail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailStreamOpenerTest {
  /** MediaStore's thumbnail table on the device: image id to thumbnail file path. */
  public static class Thumbnails extends ContentProvider {
    /**
     * Static so that the test fills it and the instance Robolectric creates reads it. It is never
     * cleared, so entries stay for later tests in the same run.
     */
    public static final Map<String, String> PATHS = new HashMap<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      // args[1] is the image id, the querier's second selection argument, and the kind in args[0]
      // is not checked. An id with no entry gives an empty cursor rather than null.
      if (PATHS.containsKey(args[1])) {
        cursor.addRow(new Object[] {PATHS.get(args[1])});
      }
      return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  /** Queries MediaStore for the mini thumbnail of an image Uri. */
  public static ContentQuerier thumbnailQuerier(ContentResolver resolver) {
    // The last path segment of an image Uri built with ContentUris.withAppendedId(..., 1) is "1",
    // the key the fake provider looks up.
    return uri -> resolver.query(Images.Thumbnails.EXTERNAL_CONTENT_URI,
        new String[] {Images.Thumbnails.DATA},
        Images.Thumbnails.KIND + " = ? AND " + Images.Thumbnails.IMAGE_ID + " = ?",
        new String[] {String.valueOf(Images.Thumbnails.MINI_KIND), uri.getLastPathSegment()},
        null);
  }

  /** A JPEG header whose EXIF block holds only the orientation tag. */
  public static byte[] exifJpeg(int orientation) {
    // Builds a new array on each call, so two calls with the same value compare equal by content.
    // The argument is cast to a single byte.
    return new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34,
        'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
        0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0,
        (byte) 0xFF, (byte) 0xD9};
  }

  @Test
  public void opensTheQueriedThumbnailAndReadsItsOrientation() throws Exception {
    // The provider must be registered before the resolver is queried, or the querier finds no
    // table.
    Robolectric.setupContentProvider(Thumbnails.class, Images.Thumbnails.EXTERNAL_CONTENT_URI.getAuthority());
    File dir = RuntimeEnvironment.getApplication().getCacheDir();
    File thumb = new File(dir, "thumb.jpg");
    Files.write(thumb.toPath(), exifJpeg(6));
    File empty = new File(dir, "empty.jpg");
    Files.write(empty.toPath(), new byte[0]);
    // Id 1 maps to the real thumbnail, 2 to the empty file, and 3 to a file that does not exist.
    // Id 4 has no entry at all.
    Thumbnails.PATHS.put("1", thumb.getPath());
    Thumbnails.PATHS.put("2", empty.getPath());
    Thumbnails.PATHS.put("3", new File(dir, "gone.jpg").getPath());

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    ThumbnailStreamOpener opener = new ThumbnailStreamOpener(List.of(new DefaultImageHeaderParser()),
        thumbnailQuerier(resolver), new LruArrayPool(), resolver);
    try (InputStream in = opener.openStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 1))) {
      // The stream's bytes equal the file's exactly, so the opener hands back the thumbnail
      // unchanged.
      assertArrayEquals(exifJpeg(6), in.readAllBytes());
    }
    // Ids 2, 3 and 4 all give null: an empty file, a missing file and no row.
    for (long id = 2; id <= 4; id++) {
      assertNull(opener.openStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id)));
    }
    // Orientation 6 comes from the EXIF written above, and a file that does not exist gives -1.
    assertEquals(6, opener.getOrientation(Uri.fromFile(thumb)));
    assertEquals(-1, opener.getOrientation(Uri.fromFile(new File(dir, "gone.jpg"))));
  }
}
