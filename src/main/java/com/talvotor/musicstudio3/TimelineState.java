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

	// TrackList: where the time axis starts inside the list, and its names of the grid:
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

	// TracksView: the ruler. The view eases toward targetStart..targetEnd (TracksView.update);
	// savedViewStart/End (TrackEditMenu's) is the range to return to after the NOTES mode; scale
	// is pixels per tick.
	// The ruler draws its background, then a tick per beat (taller per bar) and the bar numbers.
	public long targetStart, targetEnd;
	public float scale;
	public float majorTickHeight, minorTickHeight;
	public final Ink labelPaint = new Ink(), tickPaint = new Ink();
	public com.talvotor.musicstudio3.graphics.render.Font font;
	private boolean gridDirty = true;
	private final java.util.ArrayList<com.talvotor.musicstudio3.graphics.widgets.Label> barLabels = new java.util.ArrayList<>();

	public static final class Ink {
		public final com.talvotor.musicstudio3.graphics.Color color = new com.talvotor.musicstudio3.graphics.Color();
		public void setColor(com.talvotor.musicstudio3.graphics.Color c) { color.copyFrom(c); }
	}

	public void setStart(long tick) { viewStart = tick; gridDirty = true; }
	public void setEnd(long tick) { viewEnd = tick; gridDirty = true; }
	public void setFont(com.talvotor.musicstudio3.graphics.render.Font font) { this.font = font; }
	public void setTexture(com.talvotor.musicstudio3.graphics.render.Texture texture) { frames.clear(); frames.add(texture); }
	public long xToTick(float x) { return tickAt(x); }
	public int xToBar(float x) { return (int) (tickAt(x) / Math.max(1, app.song.ticksPerBar)); }
	public void markDirty(boolean dirty) { gridDirty = dirty; }

	@Override
	public void layout() {
		scale = size.width / Math.max(1, viewEnd - viewStart);
		if (gridDirty && app != null) layoutGrid(app.song.ticksPerBar, app.song.ticksPerBeat);
		gridDirty = false;
	}

	// The playhead left the target range or passed 85 % of it: the range moves on so the playhead
	// stands at its start, keeping its span, within the song
	public void followPlayhead() {
		final long span = targetEnd - targetStart;
		targetStart = Math.max(0, Math.min(app.song.playTick, app.song.length - span));
		targetEnd = targetStart + span;
	}

	// A loaded or new song shows whole, at once
	public void reset() {
		targetStart = 0;
		targetEnd = Math.max(app.song.ticksPerBar, app.song.length);
		setStart(targetStart);
		setEnd(targetEnd);
	}

	@Override
	public void draw() {
		super.draw();
		if (renderer == null || app == null) return;
		final com.talvotor.musicstudio3.graphics.Rect bounds = getBounds();
		final com.talvotor.musicstudio3.graphics.Rect tick = new com.talvotor.musicstudio3.graphics.Rect();
		com.talvotor.musicstudio3.graphics.Painter.setColorAlpha(tickPaint.color, opacity());
		for (int i = 0; i < majorLineCount + minorLineCount && i < gridLineX.length; i++) {
			final float height = i < majorLineCount ? majorTickHeight : minorTickHeight;
			tick.setFrame(bounds.origin.x + gridLineX[i], bounds.origin.y, 1, height);
			renderer.fillRect(tick);
		}
		if (font == null) return;
		final long firstBar = (viewStart + app.song.ticksPerBar - 1) / Math.max(1, app.song.ticksPerBar);
		for (int i = 0; i < majorLineCount; i++) {
			if (barLabels.size() <= i) barLabels.add(new com.talvotor.musicstudio3.graphics.widgets.Label(clock, bufferTracker, renderer, font));
			final com.talvotor.musicstudio3.graphics.widgets.Label label = barLabels.get(i);
			label.setText(String.valueOf(firstBar + i + 1));
			label.setColor(labelPaint.color);
			label.setAlignment(Alignment.BOTTOM_LEFT);
			label.setPosition(new Point(bounds.origin.x + gridLineX[i] + 2, bounds.origin.y + majorTickHeight));
			label.parent = parent;
			label.draw();
		}
	}
}
