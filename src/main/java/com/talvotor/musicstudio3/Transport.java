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
		if (pickedEvents.length > 0) return pickedEvents[0].tick;
		return firstBar() * barTicks;
	}

	public int endTick() {
		if (pickedEvents.length > 0) return pickedEvents[pickedEvents.length - 1].tick;
		return (lastBar() + 1) * barTicks;
	}

	// MixerControls: the filter row's mute (the automation is not applied while set)
	public boolean enabled;

	// TrackEditMenu: the master row's bar edits. pickUp lifts the points of the selected bars into
	// pickedEvents (a copy leaves the originals in place); while they are lifted, startTick and
	// endTick are the first and last lifted point. move shifts the lifted points, drop puts them
	// back among the others in tick order. refresh selects the bars the lifted points span, as a
	// track's grid follows its selected notes (no bars when nothing is lifted).
	public AutomationPoint[] pickedEvents = new AutomationPoint[0];

	public void pickUp(boolean copy) {
		final ArrayList<AutomationPoint> kept = new ArrayList<AutomationPoint>(), picked = new ArrayList<AutomationPoint>();
		for (AutomationPoint p : (AutomationPoint[]) points) {
			final int bar = p.tick / barTicks;
			final boolean selected = bar < selectedBars.length && selectedBars[bar];
			if (selected) picked.add(copy ? copyOf(p) : p);
			if (!selected || copy) kept.add(p);
		}
		points = kept.toArray(new AutomationPoint[0]);
		pickedEvents = picked.toArray(new AutomationPoint[0]);
	}

	private static AutomationPoint copyOf(AutomationPoint p) {
		final AutomationPoint c = new AutomationPoint();
		c.tick = p.tick;
		c.value = p.value;
		c.curve = p.curve;
		return c;
	}

	public void move(long ticks) {
		for (AutomationPoint p : pickedEvents) p.tick += (int) ticks;
	}

	public void drop() {
		final ArrayList<AutomationPoint> all = new ArrayList<AutomationPoint>(java.util.Arrays.asList((AutomationPoint[]) points));
		for (AutomationPoint p : pickedEvents) {
			int i = all.size();
			while (i > 0 && all.get(i - 1).tick > p.tick) i--;
			all.add(i, p);
		}
		points = all.toArray(new AutomationPoint[0]);
		pickedEvents = new AutomationPoint[0];
	}

	public void refresh() {
		clearSelection();
		if (pickedEvents.length == 0) return;
		final int first = Math.max(0, startTick() / barTicks), last = endTick() / barTicks;
		growTo(last + 1);
		for (int i = first; i <= last; i++) selectBar(i);
	}

	private void growTo(int bars) {
		if (bars > selectedBars.length) {
			final boolean[] grown = new boolean[bars];
			System.arraycopy(selectedBars, 0, grown, 0, selectedBars.length);
			selectedBars = grown;
		}
	}

	// After a repeat the bar selection moves on to the copy, bars later (the grid grows to hold it)
	public void extendRepeat(int bars) {
		final int first = firstBar(), last = lastBar();
		if (first < 0) return;
		growTo(last + 1 + bars);
		for (int i = last; i >= first; i--) {
			final boolean selected = selectedBars[i];
			selectedBars[i] = false;
			selectedBars[i + bars] = selected;
		}
	}

	// Removes the points of the selected bars
	public void deleteSelected() {
		final ArrayList<AutomationPoint> kept = new ArrayList<AutomationPoint>();
		for (AutomationPoint p : (AutomationPoint[]) points) {
			final int bar = p.tick / barTicks;
			if (!(bar < selectedBars.length && selectedBars[bar])) kept.add(p);
		}
		points = kept.toArray(new AutomationPoint[0]);
	}

	public void reschedule(int tick) {
		seekTo(tick);
	}

	// No points and no bar selected
	public void clear() {
		points = new AutomationPoint[0];
		pickedEvents = new AutomationPoint[0];
		clearSelection();
	}

	// Removes the points from start up to (not including) end
	public void removeRange(long start, long end) {
		final ArrayList<AutomationPoint> kept = new ArrayList<AutomationPoint>();
		for (AutomationPoint p : (AutomationPoint[]) points) if (p.tick < start || p.tick >= end) kept.add(p);
		points = kept.toArray(new AutomationPoint[0]);
	}

	public void selectBar(int bar) {
		if (!selectedBars[bar]) selectedBarCount++;
		selectedBars[bar] = true;
	}

	public void deselectBar(int bar) {
		if (selectedBars[bar]) selectedBarCount--;
		selectedBars[bar] = false;
	}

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
