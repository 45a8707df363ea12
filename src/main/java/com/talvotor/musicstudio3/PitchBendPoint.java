package com.talvotor.musicstudio3;

/**
 * A bend of a note: offset in ticks from the note start, value 14-bit (0x2000 is the centre, the
 * ends are +-24 semitones).
 */
public final class PitchBendPoint {
	public int offset;
	public int value;

	public PitchBendPoint(int offset, int value) {
		this.offset = offset;
		this.value = value;
	}
}
