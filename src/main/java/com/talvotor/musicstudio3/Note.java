package com.talvotor.musicstudio3;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One note of a track (Track calls it Voice). Notes are ordered by start; notes with the same start
 * are told apart by their id, so exact copies can sit side by side in an OrderedSet.
 */
public final class Note {
	private static final AtomicInteger nextId = new AtomicInteger(10000);
	public final int id = nextId.incrementAndGet();
	public long start;
	public long length;
	public int pitch;
	public int velocity;
	public boolean selected;
	public boolean stuck;
	// Pitch-bend points, ordered by offset from the note start
	public ArrayList<PitchBendPoint> bends = new ArrayList<PitchBendPoint>();

	public Note(long start) {
		this.start = start;
	}

	public Note(Note other) {
		this(other, other.start);
	}

	// A copy at another start; it keeps the selection and its own copies of the bend points
	public Note(Note other, long start) {
		this.start = start;
		length = other.length;
		pitch = other.pitch;
		velocity = other.velocity;
		selected = other.selected;
		stuck = other.stuck;
		accented = other.accented;
		for (PitchBendPoint point : other.bends) {
			bends.add(new PitchBendPoint(point.offset, point.value));
		}
	}

	public int compareWith(Note other) {
		if (start != other.start) return start < other.start ? -1 : 1;
		return id < other.id ? -1 : (id == other.id ? 0 : 1);
	}

	// TracksView: drawn apart in the track list (TrackList)
	public boolean accented;
}
