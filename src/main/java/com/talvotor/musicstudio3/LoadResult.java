package com.talvotor.musicstudio3;

/**
 * Outcome of reading or writing a song or MIDI file.
 */
public enum LoadResult {
	Success, Error, DamagedFile
}
