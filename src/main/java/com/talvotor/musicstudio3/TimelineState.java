package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;

/**
 * The time axis that the track views and editors share: the visible tick range.
 */
public class TimelineState {
	public long viewStart;
	public long viewEnd;

	// PianoRollView: the axis on screen (position.x is where viewStart is drawn, size.width the
	// width viewStart..viewEnd spans), the bar and beat lines of the visible range (x from the
	// axis' left edge), and the shading of every other bar (mode 1)
	public final Point position = new Point();
	public final Size size = new Size();
	public float barWidth;
	public float[] gridLineX = new float[0];
	public int majorLineCount, minorLineCount;
	public int shadingMode = 1;
	// PianoRollEditor: the ticks the view may show, and whether notes are being drawn in it
	public long minTick, maxTick = Long.MAX_VALUE;
	public boolean editing;

	public Rect bounds() {
		return new Rect(position.x, position.y, size.width, size.height);
	}

	public float xForTick(long tick) {
		return (tick - viewStart) * size.width / Math.max(1, viewEnd - viewStart);
	}

	public float xAt(long tick) {
		return xForTick(tick);
	}

	// The tick at x pixels right of the axis' left edge
	public long tickAt(float x) {
		return viewStart + (long) Math.floor(x * (viewEnd - viewStart) / Math.max(1f, size.width));
	}

	// Bar lines (major) then beat lines (minor) of the visible range, and the width of a bar
	public void layoutGrid(int ticksPerBar, int ticksPerBeat) {
		barWidth = ticksPerBar * size.width / Math.max(1, viewEnd - viewStart);
		final long firstBar = (viewStart + ticksPerBar - 1) / ticksPerBar;
		final long firstBeat = (viewStart + ticksPerBeat - 1) / ticksPerBeat;
		majorLineCount = (int) Math.max(0, viewEnd / ticksPerBar - firstBar + 1);
		final int beats = (int) Math.max(0, viewEnd / ticksPerBeat - firstBeat + 1);
		minorLineCount = beats - majorLineCount;
		if (gridLineX.length < beats) gridLineX = new float[beats];
		int major = 0, minor = majorLineCount;
		for (long beat = firstBeat; beat * ticksPerBeat <= viewEnd; beat++) {
			final long tick = beat * ticksPerBeat;
			gridLineX[tick % ticksPerBar == 0 ? major++ : minor++] = xForTick(tick);
		}
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	// Moves the view inside minTick..maxTick, keeping its span
	public void fitView() {
		final long span = viewEnd - viewStart;
		if (viewStart < minTick) {
			viewStart = minTick;
			viewEnd = minTick + span;
		}
		if (viewEnd > maxTick) {
			viewEnd = maxTick;
			viewStart = Math.max(minTick, maxTick - span);
		}
	}
}
