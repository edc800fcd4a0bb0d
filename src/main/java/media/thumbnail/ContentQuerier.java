package media.thumbnail;

import android.database.Cursor;
import android.net.Uri;

/**
 * Looks up a thumbnail for a media Uri; the cursor's column 0 holds the thumbnail's file path.
 * Handed in by the caller of {@link ThumbnailStreamOpener}.
 */
public interface ContentQuerier {
  Cursor query(Uri uri);
}
