package com.talvotor.musicstudio3;

/**
 * Kinds of EditEvent. A pitch bend is recorded and exported as a CONTROL event.
 */
public final class EventKind {
	public static final int NOTE_ON = 1;
	public static final int NOTE_OFF = 2;
	public static final int CONTROL = 3;
	public static final int PITCH_BEND = CONTROL;
	public static final int CLIP = 4;

	private EventKind() {
	}
}
