package com.talvotor.musicstudio3;

import java.io.File;

/** File name helpers of the wave editor. */
public final class FileNames {
  private FileNames() { /* static helpers */ }

  /** The name without folder and extension: /a/take.wav gives take. */
  public static String baseName(String path) {
    final String name = new File(path).getName();
    final int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  /** The path without the extension: /a/take.wav gives /a/take. */
  public static String pathWithoutExtension(File file) {
    return new File(file.getParentFile(), baseName(file.getPath())).getPath();
  }
}
