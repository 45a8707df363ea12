package com.talvotor.musicstudio3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File copying of the wave editor. */
public final class FileUtil {
  FileUtil() { /* static helpers; AppModel.files is one */ }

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

  /** A free name for a copy of the file in its folder: "name 2.wav", "name 3.wav" ... */
  public static File copyName(File file) {
    final String name = file.getName();
    final int dot = name.lastIndexOf('.');
    final String base = dot < 0 ? name : name.substring(0, dot), ext = dot < 0 ? "" : name.substring(dot);
    File copy;
    int n = 2;
    do {
      copy = new File(file.getParentFile(), base + " " + n++ + ext);
    } while (copy.exists());
    return copy;
  }
}
