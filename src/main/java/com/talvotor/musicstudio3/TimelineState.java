package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

/**
 * The time axis that the track views and editors share: the visible tick range over the sprite's
 * width, and the bar and beat lines of that range.
 */
public class TimelineState extends Sprite {
	public long viewStart;
	public long viewEnd;

	// PianoRollView2: where the time axis starts inside the list; the shading mode (1 shades every
	// other bar); a bar's width; the x of each bar line (waveformLeft of them) followed by each beat
	// line (waveformRight of them); the first and last bar in view
	final AppModel app;
	public final Point viewOffset = new Point();
	public int gridMode = 1;
	public float gridCellWidth;
	public float[] waveformX = new float[0];
	public int waveformLeft, waveformRight;
	public int firstVisibleStep, lastVisibleStep;

	public TimelineState(AppModel app) {
		super(app.layoutScale.clock, app.layoutScale.bufferTracker);
		this.app = app;
	}

	public float tickToX(long tick) {
		final long span = viewEnd - viewStart;
		return span > 0 ? (tick - viewStart) * size.width / span : 0;
	}

	public float pixelsToSeconds(float pixels) {
		final long span = viewEnd - viewStart;
		return size.width > 0 ? app.song.ticksToSeconds((long) (pixels * span / size.width)) : 0;
	}

	@Override
	public void update() {
		super.update();
		layoutGrid();
	}

	// Bar lines always; beat lines when a beat is at least 8 pixels wide
	void layoutGrid() {
		final int ticksPerBar = Math.max(1, app.song.ticksPerBar);
		final int ticksPerBeat = Math.max(1, app.song.ticksPerBeat);
		gridCellWidth = tickToX(viewStart + ticksPerBar) - tickToX(viewStart);
		firstVisibleStep = (int) (viewStart / ticksPerBar);
		lastVisibleStep = (int) (Math.max(viewStart, viewEnd - 1) / ticksPerBar);
		final boolean beats = tickToX(viewStart + ticksPerBeat) - tickToX(viewStart) >= 8;
		final float[] x = new float[lastVisibleStep - firstVisibleStep + 1 + (beats ? (int) ((viewEnd - viewStart) / ticksPerBeat) + 1 : 0)];
		int bars = 0, count = 0;
		for (long tick = (long) firstVisibleStep * ticksPerBar; tick <= viewEnd; tick += ticksPerBar) {
			if (tick >= viewStart && count < x.length) x[count++] = tickToX(tick);
		}
		bars = count;
		if (beats) {
			for (long tick = (viewStart + ticksPerBeat - 1) / ticksPerBeat * ticksPerBeat; tick <= viewEnd && count < x.length; tick += ticksPerBeat) {
				if (tick % ticksPerBar != 0) x[count++] = tickToX(tick);
			}
		}
		waveformX = x;
		waveformLeft = bars;
		waveformRight = count - bars;
	}
}
