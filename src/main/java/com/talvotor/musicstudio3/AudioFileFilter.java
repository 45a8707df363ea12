package com.talvotor.musicstudio3;

import java.io.File;
import java.io.FileFilter;

/** Accepts the audio files a kit can take a sound from: WAV, AAC and MP3, no folders or hidden files. */
final class AudioFileFilter implements FileFilter {
  private final PopupController popup;

  AudioFileFilter(PopupController popup) {
    this.popup = popup;
  }

  public boolean accept(File f) {
    final FileType type = popup.owner.fileBrowser.typeOf(f);
    return !f.isDirectory() && !f.getName().startsWith(".") && (type == FileType.Wave || type == FileType.AAC || type == FileType.MP3);
  }
}
