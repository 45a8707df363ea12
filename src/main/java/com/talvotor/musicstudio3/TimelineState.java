package com.talvotor.musicstudio3;

/**
 * The time axis that the track views and editors share: the visible tick range.
 */
public class TimelineState {
	public long viewStart;
	public long viewEnd;
}
