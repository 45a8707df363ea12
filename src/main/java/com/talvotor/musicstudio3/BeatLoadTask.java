package com.talvotor.musicstudio3;

import java.io.File;

/**
 * Puts the tracks of the selected beat file into the song: replacing the song's beat (its drum
 * kit tracks) or appended after the song's tracks. An empty song takes the beat's tempo and
 * metre too.
 */
final class BeatLoadTask implements Runnable {
  private final ProjectBrowser browser;
  private final boolean append;

  BeatLoadTask(ProjectBrowser browser) {
    this(browser, false);
  }

  BeatLoadTask(ProjectBrowser browser, boolean append) {
    this.browser = browser;
    this.append = append;
  }

  public void run() {
    final AppModel host = browser.host;
    final File file = host.fileBrowser.selectedFile();
    final Song beat = new Song(host.layoutScale, host.audioEngine);
    final LoadResult result = ProjectFileIO.load(beat, file);
    if (result == LoadResult.Success) {
      synchronized (host.stateLock) {
        if (host.playing) host.pausePlayback();
        final Song song = host.song;
        final boolean empty = song.isEmpty();
        if (empty) {
          host.setTempo(beat.tempo, false);
          song.setBeatsPerBar(beat.beatsPerBar);
        }
        if (!append) {
          for (int i = song.tracks.size() - 1; i >= 0; i--) {
            if (Song.isBeatTrack(song.tracks.get(i))) song.removeTrack(i);
          }
        }
        for (Track t : beat.tracks) {
          final Track copy = song.createTrack();
          if (copy == null) break;
          Song.copyTrackSettings(t, copy);
          copy.name = t.name;
          Song.copyTrackNotes(t, copy);
        }
        song.renumberTracks();
        song.updateSongLength(false);
        host.modified = true;
        for (int i = 0; i < host.dirtyViews.length; i++) host.dirtyViews[i] = true;
        // An empty song takes the beat as a loaded song: the tracks screen shows it whole
        if (empty) Events.songLoaded.fire();
      }
      host.dialogs.dismiss();
      FileBrowser.report(file.getName() + " loaded.");
    } else {
      host.dialogs.show(AlertType.LOAD_ERROR, "Error loading beat",
          String.format("An error occured while opening\n%s", file.getName()));
    }
  }
}
