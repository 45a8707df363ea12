package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

/**
 * The time axis that the track views and editors share: the visible tick range over the sprite's
 * width (position is its lower-left corner), and the bar and beat lines of that range.
 */
public class TimelineState extends Sprite {
	public long viewStart;
	public long viewEnd;

	// PianoRollView: the bar and beat lines of the visible range (x from the axis' left edge), and
	// the shading of every other bar (mode 1)
	public float barWidth;
	public float[] gridLineX = new float[0];
	public int majorLineCount, minorLineCount;
	public int shadingMode = 1;
	// PianoRollEditor: the ticks the view may show, and whether notes are being drawn in it
	public long minTick, maxTick = Long.MAX_VALUE;
	public boolean editing;

	// PianoRollView2: where the time axis starts inside the list, and its names of the grid:
	// gridMode = shadingMode, gridCellWidth = barWidth, waveformX = gridLineX, waveformLeft/Right =
	// the bar/beat line counts; the first and last bar in view
	final AppModel app;
	public final Point viewOffset = new Point();
	public int gridMode = 1;
	public float gridCellWidth;
	public float[] waveformX = new float[0];
	public int waveformLeft, waveformRight;
	public int firstVisibleStep, lastVisibleStep;

	public TimelineState(AppModel app) {
		super(app == null ? null : app.layoutScale.clock, app == null ? null : app.layoutScale.bufferTracker);
		this.app = app;
		alignment = Alignment.BOTTOM_LEFT;
	}

	public TimelineState() {
		this(null);
	}

	public float xForTick(long tick) {
		return (tick - viewStart) * size.width / Math.max(1, viewEnd - viewStart);
	}

	public float xAt(long tick) {
		return xForTick(tick);
	}

	public float tickToX(long tick) {
		return xForTick(tick);
	}

	// The tick at x pixels right of the axis' left edge
	public long tickAt(float x) {
		return viewStart + (long) Math.floor(x * (viewEnd - viewStart) / Math.max(1f, size.width));
	}

	public float pixelsToSeconds(float pixels) {
		return app.song.ticksToSeconds((long) (pixels * (viewEnd - viewStart) / Math.max(1f, size.width)));
	}

	@Override
	public void update() {
		super.update();
		if (app != null) layoutGrid(app.song.ticksPerBar, app.song.ticksPerBeat);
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
		gridMode = shadingMode;
		gridCellWidth = barWidth;
		waveformX = gridLineX;
		waveformLeft = majorLineCount;
		waveformRight = minorLineCount;
		firstVisibleStep = (int) (viewStart / ticksPerBar);
		lastVisibleStep = (int) (Math.max(viewStart, viewEnd - 1) / ticksPerBar);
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

	// TrackEditMenu: the view kept while a pattern is open or a bar is edited, the bar at x pixels
	// right of the axis' left edge, and the view's end put at a tick (its start stays at least a
	// beat before it)
	public long savedViewStart, savedViewEnd;

	public int barAt(float x) {
		return (int) Math.floorDiv(tickAt(x), (long) app.song.ticksPerBar);
	}

	public void alignEnd(long tick) {
		viewEnd = tick;
		viewStart = Math.max(0, Math.min(viewStart, tick - app.song.ticksPerBeat));
	}
}
