package com.talvotor.musicstudio3;

/** Exports the song as a MIDI file (SongExporter); an existing file is asked about first. */
final class ExportMidiTask implements Runnable {
  private final PopupController popup;

  ExportMidiTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportMidi(popup);
  }
}
