package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Sound;

import java.io.File;

/**
 * The wave editor's model (AppModel.listener): the sound being edited, its selection and cursor in
 * seconds, and the state of a recording. PopupController's sample popups save, edit and close it.
 */
public final class Listener {
  public static final class Span {
    public float start, end, cursor;
  }

  public final Span selection = new Span();
  public Sound sample;
  public boolean recordingFinished;
  public long trimOffset;
  public boolean editing;
  public boolean closeRequested;
  public File recordedFile;

  // Writes the whole sound, or the selection only, as a WAV file
  public boolean save(File file) {
    return sample != null && sample.writeWav(file);
  }

  public boolean saveSelection(File file) {
    if (sample == null) return false;
    final float rate = sample.getSampleRate();
    return sample.writeWav(file, (long) (selection.start * rate), (long) (selection.end * rate));
  }

  public boolean applyEdit(Constants.SoundEditAction action, float value, long start, long end) {
    return sample != null && sample.applyEdit(action, value, start, end);
  }

  // Closes the sound: the editor shows nothing until another is opened
  public void close() {
    sample = null;
    selection.start = selection.end = selection.cursor = 0;
    closeRequested = false;
  }
}
