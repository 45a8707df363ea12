package com.talvotor.musicstudio3;

import java.util.ArrayList;

/**
 * The song's filter-automation row (also reached as song.master and song.automation). points holds
 * the automation points in tick order; recording appends to pendingPoints.
 */
public final class Transport {
	public Object points = new AutomationPoint[0];
	public final ArrayList<AutomationPoint> pendingPoints = new ArrayList<AutomationPoint>();
	public int barTicks = 192;
	public boolean[] selectedBars = new boolean[0];
	// Index of the next point to play
	public int cursor;

	// Sizes the bar grid to the song's bar count
	public void setBar(int barCount) {
		boolean[] bars = new boolean[Math.max(0, barCount)];
		System.arraycopy(selectedBars, 0, bars, 0, Math.min(bars.length, selectedBars.length));
		selectedBars = bars;
	}

	public void seekTo(int tick) {
		final AutomationPoint[] list = (AutomationPoint[]) points;
		int i = 0;
		while (i < list.length && list[i].tick < tick) i++;
		cursor = i;
	}

	public void resetPlayback() {
		cursor = 0;
	}

	// TracksView: the master row's bar selection (selectedBars), its count, first and last bar and
	// its tick range; alternate marks the master row as the selected row
	public int selectedBarCount;
	public boolean alternate;

	public int firstBar() {
		for (int i = 0; i < selectedBars.length; i++) if (selectedBars[i]) return i;
		return -1;
	}

	public int lastBar() {
		for (int i = selectedBars.length - 1; i >= 0; i--) if (selectedBars[i]) return i;
		return -1;
	}

	public int startTick() {
		return firstBar() * barTicks;
	}

	public int endTick() {
		return (lastBar() + 1) * barTicks;
	}

	// MixerControls: the filter row's mute (the automation is not applied while set)
	public boolean enabled;

	// TracksView: the BARS drag of the master row moves the lifted points (TrackEditMenu's
	// pickUp/move, startTick/endTick) and the bar selection with them (shiftBars, barOffset)
	public void clearSelection() {
		java.util.Arrays.fill(selectedBars, false);
		selectedBarCount = 0;
	}

	public int barOffset() {
		return Math.max(0, firstBar());
	}

	public void shiftBars(int bars) {
		final boolean[] moved = new boolean[selectedBars.length];
		for (int i = 0; i < selectedBars.length; i++) {
			if (selectedBars[i] && i + bars >= 0 && i + bars < moved.length) moved[i + bars] = true;
		}
		selectedBars = moved;
		selectedBarCount = 0;
		for (boolean selected : moved) if (selected) selectedBarCount++;
	}
}
