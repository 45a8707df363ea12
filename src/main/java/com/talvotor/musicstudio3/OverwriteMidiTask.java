package com.talvotor.musicstudio3;

/** Exports the song as a MIDI file over the existing file, after EXPORT_OVERWRITE (SongExporter). */
final class OverwriteMidiTask implements Runnable {
  private final PopupController popup;

  OverwriteMidiTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportMidi(popup);
  }
}
