package com.talvotor.musicstudio3;

import java.io.File;

/**
 * File name helpers.
 */
public final class FileExtensions {
  private FileExtensions() {
  }

  /** The extension after the last dot of the name, without the dot; "" if there is none. */
  public static String getExtension(String path) {
    final String name = new File(path).getName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  public static String getExtension(File file) {
    return getExtension(file.getName());
  }

  // InstrumentManager: makes the folder if it is missing and returns it
  public static File ensureDirectory(File dir) {
    dir.mkdirs();
    return dir;
  }
}
