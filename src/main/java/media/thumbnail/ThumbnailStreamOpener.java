/*
 * Reads the content behind a media Uri in two ways. getOrientation streams it straight from the
 * ContentResolver into Glide's header parsers. openStream instead asks the ContentQuerier for a
 * file path, checks that file through FileHelper, and opens it as a file Uri. Lookups that find
 * nothing give UNKNOWN_ORIENTATION or null, while a NullPointerException in openStream becomes a
 * FileNotFoundException.
 */
package media.thumbnail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

public class ThumbnailStreamOpener {
  public static final String TAG = "ThumbStreamOpener";
  /**
   * Shared by every instance built with the four-argument constructor.
   */
  public static final FileHelper DEFAULT_FILE_HELPER = new FileHelper(0);
  public final ContentQuerier cursorQuerier;
  public final List<ImageHeaderParser> parsers;
  public final ContentResolver resolver;
  public final ArrayPool arrayPool;
  public final FileHelper fileHelper;

  public ThumbnailStreamOpener(
      List<ImageHeaderParser> parsers,
      ContentQuerier cursorQuerier,
      ArrayPool arrayPool,
      ContentResolver resolver) {
    this(parsers, DEFAULT_FILE_HELPER, cursorQuerier, arrayPool, resolver);
  }

  public ThumbnailStreamOpener(
      List<ImageHeaderParser> parsers,
      FileHelper fileHelper,
      ContentQuerier cursorQuerier,
      ArrayPool arrayPool,
      ContentResolver resolver) {
    this.fileHelper = fileHelper;
    this.cursorQuerier = cursorQuerier;
    this.arrayPool = arrayPool;
    this.resolver = resolver;
    this.parsers = parsers;
  }

  /**
   * The orientation stays UNKNOWN_ORIENTATION when opening or parsing throws IOException or
   * NullPointerException. The stream is closed in finally, and a failed close is ignored.
   */
  public int getOrientation(Uri imageUri) {
    int orientation = ImageHeaderParser.UNKNOWN_ORIENTATION;
    InputStream is = null;
    try {
      is = resolver.openInputStream(imageUri);
      orientation = ImageHeaderParserUtils.getOrientation(parsers, is, arrayPool);
    } catch (IOException | NullPointerException e) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Objects.toString(imageUri);
      }
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {}
      }
    }
    return orientation;
  }

  /**
   * Returns null when the query gives no path, an empty path, or a file that is missing or
   * zero-length. A NullPointerException from the resolver is rethrown as FileNotFoundException,
   * with the original exception kept as its cause.
   */
  public InputStream openStream(Uri uri) throws FileNotFoundException {
    String filePath = getFilePath(uri);
    if (TextUtils.isEmpty(filePath)) {
      return null;
    }

    File file = fileHelper.get(filePath);
    if (!isValidFile(file)) {
      return null;
    }
    Uri fileUri = Uri.fromFile(file);
    try {
      return resolver.openInputStream(fileUri);
    } catch (NullPointerException e) {
      throw (FileNotFoundException)
          new FileNotFoundException("NPE opening uri: " + uri + " -> " + fileUri).initCause(e);
    }
  }

  public final boolean isValidFile(File file) {
    return fileHelper.exists(file) && 0 < fileHelper.length(file);
  }

  /**
   * Reads column 0 of the first row. Returns null for a null or empty cursor or a
   * SecurityException, and closes any cursor it obtained.
   */
  @Nullable
  public final String getFilePath(@NonNull Uri uri) {
    Cursor cursor = null;
    try {
      cursor =
          cursorQuerier.query(uri);
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }

      return cursor.getString(0);
    } catch (SecurityException ignored) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Objects.toString(uri);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }
}
