package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Rect;

/** One row of 85 piano keys (key 0 is C1, key 84 is C8): its scroll, zoom and touch cells. */
public final class KeyRow {
	/** A key's touch cell, in screen coordinates. */
	public static final class Cell {
		public Rect bounds = new Rect();
		public boolean pressed;
		public boolean redraw;
	}

	public final Cell[] cells = new Cell[85];
	public Rect bounds = new Rect();
	public float target, pos;
	public float zoom = 1.0f;
	public float keyWidth;
	public int lowKey, highKey = 84;
	public boolean dirty;

	public KeyRow() {
		for (int i = 0; i < cells.length; i++) cells[i] = new Cell();
	}
}
