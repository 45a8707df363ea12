package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;

/**
 * The keyboard model: up to two rows of 85 keys (key 0 is C1), the row the user plays, the label
 * and touch options, velocity and transposition. AppModel holds it as keyboard (and songStore).
 */
public final class Keyboard {
	static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	static final int[] WHITE_STEPS = {0, 2, 4, 5, 7, 9, 11};

	final AppModel app;
	public final KeyRow[] rows = {new KeyRow(), new KeyRow()};
	public int rowCount = 1;
	public int currentRow;
	public KeyLabelMode labelMode = KeyLabelMode.C;
	public boolean german;
	public boolean snap;
	public boolean fullKeyTouch;
	public boolean keyGaps;
	public boolean velocity;
	public AccelMode velocitySource = AccelMode.KeyY;
	public int transpose;
	public float minZoom = 0.5f, maxZoom = 2.0f;
	public boolean zoomReset = true, layoutDirty = true, keysDirty = true, labelsDirty = true;

	public Keyboard(AppModel app) {
		this.app = app;
	}

	public static boolean isWhite(int key) {
		final int note = ((key % 12) + 12) % 12;
		return note != 1 && note != 3 && note != 6 && note != 8 && note != 10;
	}

	public boolean isWhiteKey(int key) {
		return isWhite(key);
	}

	/** The key of the given white key (0..49 give 0..84). */
	public static int whiteKeyToKey(int white) {
		return white / 7 * 12 + WHITE_STEPS[white % 7];
	}

	/** The row scroll offset that puts the key's white key (or the white key left of a black key) at the left edge. */
	public static float offsetForKey(int key, float whiteWidth) {
		int white = key / 12 * 7;
		for (int i = 1; i < 7 && WHITE_STEPS[i] <= key % 12; i++) white++;
		return -white * whiteWidth;
	}

	/** The shown row whose bounds hold the point, or -1. */
	public int rowAt(Point point) {
		for (int row = 0; row < rowCount; row++) {
			if (rows[row].bounds.contains(point)) return row;
		}
		return -1;
	}

	/** The key whose touch cell holds the point (black cells lie over white ones), or -1. */
	public int keyAt(Point point) {
		final int row = rowAt(point);
		if (row < 0) return -1;
		final KeyRow keyRow = rows[row];
		int white = -1;
		for (int key = keyRow.lowKey; key <= keyRow.highKey; key++) {
			if (!keyRow.cells[key].bounds.contains(point)) continue;
			if (!isWhite(key)) return key;
			if (white < 0) white = key;
		}
		return white;
	}

	public void setRowCount(int count, boolean resetScroll) {
		rowCount = count;
		if (currentRow >= count) currentRow = 0;
		if (resetScroll) zoomReset = true;
		layoutDirty = true;
		keysDirty = true;
	}

	// PopupController's SELECT_TRACK, the OK to InstrumentsTab's "Enable 2nd keyboard row?", and the
	// keyboard's rows button: the rows, and for row 2 "an additional track" of its own, played like row 1's
	public void setTrack(int count, boolean resetScroll) {
		if (count == 2 && app.song.getTrack(2) == null) {
			final Track track = app.addInstrumentTrack(TrackType.INSTRUMENT, app.song.getTrack(1).source);
			if (track != null) track.setLastIndex(2);
		}
		setRowCount(count, resetScroll);
	}

	/** With snapping on, the row's scroll target is rounded to a whole white key. */
	public void snapRow(int row) {
		final KeyRow keyRow = rows[row];
		if (snap && keyRow.keyWidth > 0) {
			keyRow.target = Math.round(keyRow.target / keyRow.keyWidth) * keyRow.keyWidth;
			layoutDirty = true;
		}
	}

	public void setGerman(boolean german) {
		this.german = german;
		labelsDirty = true;
	}

	/** "C1" for key 0; B is H in German notation. */
	public String noteName(int key) {
		final String name = german && key % 12 == 11 ? "H" : NAMES[key % 12];
		return name + (key / 12 + 1);
	}

	public String keyName(int key) { return noteName(key); }

	/** With snapping to white keys on, only white keys are played. */
	public boolean isNoteEnabled(int key) {
		return !snap || isWhite(key);
	}

	/** Marks the key held or released in the rows that play this track. */
	public void setPressed(Track track, int key, boolean pressed) {
		if (key < 0 || key >= 85) return;
		for (int row = 0; row < rowCount; row++) {
			if (app.song.getTrack(row + 1) != track) continue;
			rows[row].cells[key].pressed = pressed;
			rows[row].cells[key].redraw = true;
			rows[row].dirty = true;
		}
	}

	/** Gives the row dst the sound settings of the row src's track. */
	public void copyRowSettings(int dst, int src) {
		final Track from = app.song.getTrack(src + 1), to = app.song.getTrack(dst + 1);
		if (from == null || to == null || from == to) return;
		Song.copyTrackSettings(from, to);
	}
}
