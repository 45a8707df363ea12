package com.talvotor.musicstudio3;

/**
 * A pending move of a note to a new start tick.
 */
public final class NoteMove {
	public final Note note;
	public final long changed;

	public NoteMove(Note note, long changed) {
		this.note = note;
		this.changed = changed;
	}
}
