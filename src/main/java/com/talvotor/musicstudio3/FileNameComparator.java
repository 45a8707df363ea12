/*
 * Orders files by name alone, ignoring case, so "Kick.wav" sorts before "snare.wav" and folders
 * mix with files.
 */
package com.talvotor.musicstudio3;

import java.io.File;
import java.util.Comparator;

/** Sorts files by name, ignoring case. */
final class FileNameComparator implements Comparator<File> {
  FileNameComparator(PopupController popup) {
  }

  public int compare(File a, File b) {
    return a.getName().compareToIgnoreCase(b.getName());
  }
}
