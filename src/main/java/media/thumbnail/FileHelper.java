/*
 * Gives ThumbnailStreamOpener File objects for paths, plus their existence and length, through one
 * replaceable object.
 */
package media.thumbnail;

import java.io.File;

/**
 * File system access for {@link ThumbnailStreamOpener}.
 */
public class FileHelper {
  /**
   * The int argument is neither stored nor read.
   */
  public FileHelper(int unused) {}

  public File get(String path) {
    return new File(path);
  }

  public boolean exists(File file) {
    return file.exists();
  }

  public long length(File file) {
    return file.length();
  }
}
