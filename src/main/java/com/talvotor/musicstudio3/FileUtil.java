package com.talvotor.musicstudio3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File copying of the wave editor. */
public final class FileUtil {
  private FileUtil() { /* static helpers */ }

  /** Copies src over dst; false when src is missing or the copy fails. */
  public static boolean copy(File src, File dst) {
    if (!src.isFile()) return false;
    try {
      Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
