package com.talvotor.musicstudio3;

/**
 * A recorded or exported event: kind (EventKind), time in ticks, key (pitch) and value (velocity
 * or 14-bit bend).
 */
public final class EditEvent {
	public int kind;
	public long time;
	public int key;
	public int value;
}
