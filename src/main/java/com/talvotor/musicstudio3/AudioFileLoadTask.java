package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;

import java.io.File;

/**
 * Gives a WAV file in the samples folder to the selected audio track, the one the tracks screen
 * added before opening the browser; without an empty audio track selected, a new audio track
 * takes it. The listing is read again, as the file may have been moved here.
 */
final class AudioFileLoadTask implements Runnable {
  private final ProjectBrowser browser;
  private final File file;

  AudioFileLoadTask(ProjectBrowser browser, File file) {
    this.browser = browser;
    this.file = file;
  }

  public void run() {
    final AppModel host = browser.host;
    final Sound sound = Jni.createSound();
    if (!sound.setAudioFile(file.getAbsolutePath())) {
      Jni.deleteSound(sound);
      host.dialogs.show(AlertType.LOAD_ERROR, "Error loading audio file",
          String.format("An error occured while opening\n%s", file.getName()));
      return;
    }
    synchronized (host.stateLock) {
      final Song song = host.song;
      Track track = song.getSelectedTrack();
      if (track == null || track.mode != TrackType.AUDIO || track.sound != null) {
        track = song.createTrack();
      }
      if (track == null) {
        Jni.deleteSound(sound);
        host.fileBrowser.reload = true;
        return;
      }
      if (track != null) {
        track.mode = TrackType.AUDIO;
        track.sound = sound;
        track.name = FileExtensions.baseName(file);
        // As the wave editor leaves it: one clip at the start over the sound, at full velocity
        if (track.notes.isEmpty()) {
          final Note clip = track.createNote(0, 0, 0);
          clip.selected = false;
          clip.velocity = 127;
        }
        song.selectedTrack = track.trackNumber - 1;
        song.updateAudioNoteLengths();
      }
      host.modified = true;
      for (int i = 0; i < host.dirtyViews.length; i++) host.dirtyViews[i] = true;
    }
    host.fileBrowser.reload = true;
    FileBrowser.report(file.getName() + " loaded.");
  }
}
