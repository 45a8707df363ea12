/*
 * Integer codes for the kinds of undoable action. The private constructor means the class is never
 * instantiated, so the codes are used only as static ints.
 */
package com.talvotor.musicstudio3;

/**
 * Kinds of undoable action, passed to AppModel.pushUndo/saveUndo and returned by lastUndoAction.
 */
public final class UndoAction {
	/**
	 * Codes run from 0 to 28 with no two names sharing a value, so comparing a code with == picks
	 * out exactly one kind. NONE takes 0, and the other names follow in alphabetical order.
	 */
	public static final int NONE = 0;
	public static final int ADD_NOTES = 1;
	public static final int ADD_TRACK = 2;
	public static final int BAR_EDIT = 3;
	public static final int CHANGE_INSTRUMENT = 4;
	public static final int CLEAR = 5;
	public static final int DELETE = 6;
	public static final int DELETE_NOTES = 7;
	public static final int DRAW = 8;
	public static final int DUPLICATE = 9;
	public static final int DUPLICATE_TRACK = 10;
	public static final int FILTER = 11;
	public static final int GLOBAL_SELECTION = 12;
	public static final int LENGTH = 13;
	public static final int LOOP = 14;
	public static final int MOVE = 15;
	public static final int MOVE_BARS = 16;
	public static final int MOVE_NOTES = 17;
	public static final int MOVE_TRACK = 18;
	public static final int NOTE_LENGTH = 19;
	public static final int PASTE = 20;
	public static final int PASTE_BARS = 21;
	public static final int REPEAT = 22;
	public static final int RESIZE_NOTES = 23;
	public static final int TEMPO = 24;
	public static final int TRACK = 25;
	public static final int TRANSPOSE = 26;
	public static final int VELOCITY = 27;
	public static final int VOLUME = 28;

	private UndoAction() {
	}
}
