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
}
