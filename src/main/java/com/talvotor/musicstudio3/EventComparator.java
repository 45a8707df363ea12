package com.talvotor.musicstudio3;

import java.util.Comparator;

/**
 * Orders events by time; at the same tick note-offs come first, then bends, then note-ons, so a
 * note that starts where another ends is not cut by the other's note-off.
 */
public final class EventComparator implements Comparator<EditEvent> {
	public EventComparator(Track track) {
	}

	private static int rank(int kind) {
		return kind == EventKind.NOTE_OFF ? 0 : (kind == EventKind.CONTROL ? 1 : 2);
	}

	public int compare(EditEvent a, EditEvent b) {
		if (a.time != b.time) return a.time < b.time ? -1 : 1;
		return rank(a.kind) - rank(b.kind);
	}
}
