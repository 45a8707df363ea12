package com.talvotor.musicstudio3;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens the selected project (.xms) or MIDI file as the song: a MIDI file starts a new song
 * named after it. A file that can't be read shows the load error.
 */
final class ProjectLoadTask implements Runnable {
  private final ProjectBrowser browser;

  ProjectLoadTask(ProjectBrowser browser) {
    this.browser = browser;
  }

  public void run() {
    final AppModel host = browser.host;
    final File file = host.fileBrowser.selectedFile();
    final boolean midi = host.fileBrowser.selectedType() == FileType.Midi;
    LoadResult result;
    synchronized (host.stateLock) {
      final boolean modified = host.modified;
      if (host.playing) host.pausePlayback();
      if (midi) {
        // A file that fails leaves the song as it was, as a failed .xms load does
        final String before = ProjectFileIO.toText(host.song);
        host.newProject();
        // importMidi sets the loop and drops empty tracks for a song without tracks of its own
        host.song.removeTrack(0);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
          result = host.song.importMidi(in);
        } catch (IOException e) {
          result = LoadResult.Error;
        }
        if (result != LoadResult.Success) ProjectFileIO.fromText(host.song, before);
        else host.song.name = FileExtensions.baseName(file);
      } else {
        result = ProjectFileIO.load(host.song, file);
      }
      host.rebindFirstRow();
      host.modified = modified && result != LoadResult.Success;
      host.effects.delay.setTempo(host.song.tempo);
      for (int i = 0; i < host.dirtyViews.length; i++) host.dirtyViews[i] = true;
      Events.songLoaded.fire();
    }
    if (result == LoadResult.Success) {
      FileBrowser.report(file.getName() + " loaded.");
    } else {
      host.dialogs.show(AlertType.LOAD_ERROR, "Error loading song",
          String.format("An error occured while opening\n%s", file.getName()));
    }
  }
}
