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
    // PopupController asks for the extension of a list's text before anything is selected (null)
    if (path == null) return "";
    final String name = new File(path).getName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  public static String getExtension(File file) {
    return getExtension(file.getName());
  }

  // ProjectBrowser
  /** The name without the extension: "kick.wav" gives "kick". */
  public static String baseName(File file) {
    final String name = file.getName();
    final int dot = name.lastIndexOf('.');
    return dot <= 0 ? name : name.substring(0, dot);
  }

  // InstrumentManager: makes the folder if it is missing and returns it
  public static File ensureDirectory(File dir) {
    dir.mkdirs();
    return dir;
  }

  // WaveformRulerLayout: the name of the file without its folder
  public static String getFileName(String path) {
    return new File(path).getName();
  }

  // TrackList: the file name without its folder and extension
  public static String baseName(String path) {
    final String name = new File(path).getName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }
}
