package com.dorbevex.android.internal.utils;

import java.io.File;

public class FileSystem {
  /**
   * Utility class must not be instantiated.
   */
  private FileSystem() {
  }

  /**
   * Deletes a file, or a folder with all it holds.
   *
   * @return true when nothing is left
   */
  public static boolean delete(File file) {
    // listFiles gives null for a plain file, so only folders recurse.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    // A file that is already gone also counts as deleted.
    return file.delete() || !file.exists();
  }
}
