package com.talvotor.musicstudio3;

/** The popups that AppModel.dialogs can show; the values only identify them. */
public final class AlertType {
  public static final int NONE = 0;
  public static final int BACKGROUND_TASK = 1;
  public static final int BUSY = 2;
  public static final int BUSY_WITH_TITLE = 3;
  public static final int CANCELLABLE_PROGRESS = 4;
  public static final int CLEAR_SELECTION = 5;
  public static final int CLOSE_SAMPLE = 6;
  public static final int CONFIRM = 7;
  public static final int CONFIRM_ACTION = 8;
  public static final int CONFIRM_TASK = 9;
  public static final int DELETE_FILE = 10;
  public static final int EDIT_NOTES = 11;
  public static final int EMPTY_NAME = 12;
  public static final int EMPTY_SONG_NAME = 13;
  public static final int EXPORT = 16;
  public static final int EXPORT_OVERWRITE = 17;
  public static final int HEADER_MESSAGE = 18;
  public static final int HEADER_PROGRESS = 19;
  public static final int IMPORT_AUDIO = 20;
  public static final int INSERT_SILENCE = 21;
  public static final int LOAD_ERROR = 23;
  public static final int MESSAGE = 24;
  public static final int MESSAGE_PROGRESS = 25;
  public static final int MIXDOWN = 26;
  public static final int NEW_PROJECT = 27;
  public static final int NEW_SONG = 28;
  public static final int NORMALIZE = 29;
  public static final int NOTE_LENGTH = 30;
  public static final int NOTICE = 31;
  public static final int OPTIONAL_PLAYBACK_PROGRESS = 32;
  public static final int OVERWRITE_SAMPLE = 33;
  public static final int OVERWRITE_SONG = 34;
  public static final int PLAYBACK_PROGRESS = 35;
  public static final int PROTECTED_FOLDER = 36;
  public static final int QUANTIZE = NOTE_LENGTH;  // the note length / quantize popup (PopupController shows it as NOTE_LENGTH)
  public static final int RECORD = 38;
  public static final int REDO_ONLY = 39;
  public static final int REPLACE_OR_APPEND = 40;
  public static final int SAMPLE_EDITING = 41;
  public static final int SAMPLE_LOADING = 42;
  public static final int SAVE_BEATS_ONLY = 43;
  public static final int SAVE_SAMPLE = 44;
  public static final int SAVE_SONG = 45;
  public static final int SELECT_TRACK = 46;
  public static final int SHARE = 47;
  public static final int STOPPABLE_PROGRESS = 49;
  public static final int TEMPO = 50;
  public static final int TEXT_MESSAGE = 51;
  public static final int TRACK_LOADING = 52;
  public static final int UNDO_ONLY = 53;
  public static final int UNDO_REDO = 54;
  public static final int YES_NO = 55;

  // ProjectBrowser's names of the same popups
  public static final int ERROR = LOAD_ERROR, LOAD_BEAT = REPLACE_OR_APPEND, SHARE_ZIP = SHARE;

  private AlertType() { /* constants only */ }
  // TracksView: the delete-or-clear popup of a track (delete and clear buttons), and the yes/no
  // question before the filter row's events are cleared
  public static final int DELETE_TRACK = EDIT_NOTES, CLEAR_FILTER = YES_NO;
  // InstrumentsTab: "Enable 2nd keyboard row?" is the popup whose OK PopupController answers as
  // SELECT_TRACK (two rows, the second row's track selected)
  public static final int ENABLE_SECOND_ROW = SELECT_TRACK;
}
