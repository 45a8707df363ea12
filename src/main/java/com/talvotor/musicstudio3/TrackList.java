/*
 * Draws the song's track list. Each track gets a row with its header (icons, number, name, and
 * volume and pan bars), its notes as short lines placed by pitch, sample waveforms for drum-track
 * notes, selection highlights, alternate-bar shading, and an optional filter automation row below
 * the last track. onSizeChanged and invalidate only set the dirty flags; draw calls rebuildBuffers
 * when either flag is set, which fills and uploads the vertex buffers, and then issues the GL
 * calls. All drawing follows a translation to (origin.x, origin.y + height) of the bounds, so row
 * i spans y from -(i+1)*rowHeight to -i*rowHeight. visibleRect must be assigned before update or
 * draw run, and setFont must be called before track numbers and names can appear.
 */
package com.talvotor.musicstudio3;

import android.graphics.Paint;
import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Mode;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.PointBuffer;
import com.talvotor.musicstudio3.graphics.QuadBuffer;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.VertexBuffer;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Scroller;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.render.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static com.talvotor.musicstudio3.EnumUtils.getDimen;
import static com.talvotor.musicstudio3.EnumUtils.getStyle;

public final class TrackList extends Sprite {
    protected AppModel context;
    protected TimelineState timeline;

    /**
     * Set by updateScrollRange to the selected row's offset less 1.8 rows, held between
     * scrollStart and maxScroll. scrollToSelection copies that result into targetScroll and then
     * puts this value back.
     */
    public float scrollPosition;
    /**
     * Lower bound passed to the clamp in updateScrollRange.
     */
    public float scrollStart;
    /**
     * Content height minus viewport height, never below 0, recomputed by updateScrollRange.
     */
    public float maxScroll;
    /**
     * Width of the note area: the view width less rightInset and timelineInset, set in
     * onSizeChanged. Normalised tick fractions are multiplied by it to get x positions. It stays 0
     * until the first size change.
     */
    private float timelineWidth;
    /**
     * Row height less noteInset at top and bottom, fixed in the constructor. Note pitch,
     * automation values and clip waveform height are all scaled onto this span.
     */
    private float noteHeight;
    public float zoomLevel;
    public float brightness;
    /**
     * The part of the list currently on screen, in the same coordinates as getBounds. update reads
     * it without a null check, so it has to be set before the first update. The visible-row search
     * and the filter-row tests compare row edges against it.
     */
    public Rect visibleRect;
    /**
     * Inclusive range of track indexes drawn this frame, written by updateVisibleRange and read by
     * every row loop in draw.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    public int cursorIndex;
    public int selectionStart;
    public int selectionEnd;
    public int selectionAnchor;
    public int trackIndex;
    public int noteIndex;
    /**
     * Set whenever anything shown changes. draw rebuilds when this flag or geometryDirty is set,
     * and rebuildBuffers clears it once the selection highlights are built.
     */
    public boolean dirty = false;
    /**
     * Guards the costly part of the rebuild: grid lines, bar shading, note lines and automation.
     * rebuildBuffers clears it right after the note lines are uploaded.
     */
    private boolean geometryDirty = false;
    public boolean cursorEnabled = true;
    public boolean showHighlights = false;
    public boolean filterNotes = false;
    public boolean showVelocity = false;
    /**
     * When true and tracks exist, the visible range is narrowed to rows overlapping visibleRect;
     * otherwise every track counts as visible.
     */
    public boolean clipToVisible;

    /**
     * The textures are assigned from outside. draw checks for null only trackRowTexture,
     * selectedNoteTexture before the highlight pass, and the mute, solo, record, lock and divider
     * textures; all others go to the renderer as they are.
     */
    public Texture rowTextureOutside = null;
    public Texture rowTexture = null;
    public Texture currentRowTexture = null;
    public Texture currentRowOverlay = null;
    public Texture altRowTexture = null;
    public Texture selectedRowTexture = null;
    public Texture filterHeaderTexture = null;
    public Texture filterHeaderActiveTexture = null;
    public Texture noteTexture = null;
    public Texture selectedNoteTexture = null;
    public Texture trackRowTexture = null;
    public Texture drumIcon = null;
    public Texture trackIcon = null;
    public Texture lockIcon = null;
    public Texture muteIcon = null;
    public Texture soloIcon = null;
    public Texture recordIcon = null;
    public Texture velocityLowIcon = null;
    public Texture velocityHighIcon = null;
    public Texture dividerTexture = null;

    /**
     * Recomputed in each update as the strip right of timeline.viewOffset.x, over the full height
     * of visibleRect. noteArea is the same object, and twice its width sets the starting size of
     * each new clip waveform buffer.
     */
    public Rect contentRect = new Rect();

    private Color filterHeaderColor = Painter.colorFromHex(0x8DD9);
    private Color cutoffColor = Painter.colorFromHex(0x5CB8E5);
    private Color resonanceColor = Painter.colorFromHex(0x5AE5C2);

    /**
     * Created by setFont and released by release. draw leaves out track numbers and names while
     * these are null.
     */
    private Label trackNumberLabel = null;
    private Label trackNameLabel = null;
    public Color noteColor = new Color(1, 1, 1);
    public Color highlightColor = new Color(1, 1, 1);
    public Color accentColor = Painter.colorFromHex(0xFF7600);
    public Color velocityBarColor = new Color(1, 1, 1);

    /**
     * Note lines stored as point pairs, one horizontal segment per note. Plain notes go here,
     * notes with stuck set go to flaggedNoteQuads, and accented notes of INSTRUMENT tracks go to
     * accentNoteLines; the three buffers are drawn in different colours.
     */
    private VertexBuffer noteQuads = new VertexBuffer();
    private VertexBuffer flaggedNoteQuads = new VertexBuffer();
    private VertexBuffer accentNoteLines = new VertexBuffer();
    /**
     * Two points per timeline.waveformX entry, forming a vertical line from the bottom of the last
     * row up to y 0.
     */
    private VertexBuffer waveformQuads = new VertexBuffer();
    /**
     * Four points per shaded bar, covering the full height of the track rows.
     */
    private VertexBuffer loopRegionQuads = new VertexBuffer();
    /**
     * Four points per highlighted range. It is rebuilt on every rebuild while showHighlights is
     * set, not only on geometry changes.
     */
    private VertexBuffer selectionQuads = new VertexBuffer();
    public boolean hasFilterRow = false;
    public boolean filterSelected = false;
    /**
     * Static, so shared by all instances; draw creates each one the first time it draws the filter
     * header.
     */
    public static Label filterLabel, cutoffLabel, resonanceLabel;
    /**
     * Filter automation as step-shaped point pairs: automationLines traces each segment's value
     * and automationFills its curve.
     */
    private VertexBuffer automationLines = new VertexBuffer();
    private VertexBuffer automationFills = new VertexBuffer();

    /**
     * Maps each drum-track Note that has a visible clip to its SourceState, which owns a per-note
     * waveform buffer (colorState). rebuildBuffers adds and drops entries; release deletes all of
     * their buffers.
     */
    private HashMap activeNoteViews = new HashMap();

    /**
     * Scratch objects reused across draw calls instead of allocating per frame. translation keeps
     * the offset applied at the start of draw so the same amount can be undone at the end.
     */
    private Rect scratchRect = new Rect();
    private Point scratchPoint = new Point();
    private Point translation = new Point();
    protected BatchRenderer renderer;

    /**
     * Takes the clock, buffer tracker and renderer from context.layoutScale and registers every
     * shared vertex buffer with the renderer before any use. The sizes passed are starting sizes;
     * the build code raises them through ensureCapacity before writing past them.
     */
    public TrackList(AppModel context, TimelineState timeline) {
        super(context.layoutScale.clock, context.layoutScale.bufferTracker);
        this.renderer = context.layoutScale.renderer;
        this.context = context;
        this.timeline = timeline;
        // Computed once here, so a later change to rowHeight or noteInset does not reach
        // noteHeight.
        this.noteHeight = getDimen(DimenIds.rowHeight) - 2.0f * getDimen(DimenIds.noteInset);
        renderer.setup(noteQuads, 256 * 2, Mode.MODE_ONE, false, false);
        renderer.setup(flaggedNoteQuads, 2, Mode.MODE_ONE, false, false);
        renderer.setup(accentNoteLines, 2, Mode.MODE_ONE, false, false);
        renderer.setup(waveformQuads, 256 * 2, Mode.MODE_ONE, false, false);
        renderer.setup(loopRegionQuads, 256 * 2, Mode.MODE_TWO, false, false);
        renderer.setup(selectionQuads, 256 * 2, Mode.MODE_TWO, true, false);
        renderer.setup(automationLines, 256 * 2, Mode.MODE_ONE, false, false);
        renderer.setup(automationFills, 256 * 2, Mode.MODE_ONE, false, false);
    }

    /**
     * Releases the labels, deletes the GL buffer of every cached clip waveform and then the eight
     * shared buffers, and finally calls the base release. The labels are nulled so a later draw
     * skips them.
     */
    @Override
    public final void release() {
        if ( trackNumberLabel != null ) trackNumberLabel.release();
        if ( trackNameLabel != null ) trackNameLabel.release();
        trackNumberLabel = null;
        trackNameLabel = null;
        // Each SourceState owns one buffer id. The map is cleared afterwards so no entry keeps a
        // deleted id.
        for ( Object view : activeNoteViews.values() ) {
            bufferTracker.deleteBuffers(1, new int[] { ((SourceState)view).colorState.id });
        }
        activeNoteViews.clear();
        bufferTracker.deleteBuffers(8, new int[] { waveformQuads.id, noteQuads.id, flaggedNoteQuads.id, accentNoteLines.id, loopRegionQuads.id, selectionQuads.id, automationLines.id, automationFills.id });
        super.release();
    }

    /**
     * Example: viewOffset.x 120 and a visibleRect width of 800 give contentRect x 120 and width
     * 680, with visibleRect's y and height.
     */
    @Override
    public final void update() {
        super.update();
        Point offset = this.timeline.viewOffset;
        this.contentRect.setFrame(offset.x, this.visibleRect.origin.y, this.visibleRect.size.width - offset.x, this.visibleRect.size.height);
    }

    /**
     * Example: width 1000, rightInset 20 and timelineInset 120 give timelineWidth 860. Both flags
     * are set, so the next draw rebuilds everything at the new size.
     */
    @Override
    public final void onSizeChanged(final Size newSize) {
        size.copyFrom(newSize);
        timelineWidth = newSize.width - getDimen(DimenIds.rightInset) - getDimen(DimenIds.timelineInset);
        geometryDirty = true;
        dirty = true;
    }

    /**
     * Leaves both flags true, because dirty || geometryDirty reads geometryDirty just after it was
     * set. refresh calls this.
     */
    public final void invalidate() {
        geometryDirty = true;
        dirty = dirty || geometryDirty;
    }

    /**
     * Any previous labels are released first, so calling it again for another font frees the old
     * ones. The number label is centred and the name label left-aligned; their sizes come from
     * trackNumberStyle and trackNameStyle.
     */
    public final void setFont(Font font) {
        if ( trackNumberLabel != null ) trackNumberLabel.release();
        if ( trackNameLabel != null ) trackNameLabel.release();
        trackNumberLabel = new Label(clock, bufferTracker, renderer, font);
        trackNumberLabel.textAlign = Paint.Align.CENTER;
        trackNumberLabel.setAlignment(Alignment.CENTER);
        trackNumberLabel.setSize(getStyle(DimenIds.trackNumberStyle).size);
        trackNumberLabel.setTextColor(Painter.colorFromHex(0xFFFFFF));
        trackNameLabel = new Label(clock, bufferTracker, renderer, font);
        trackNameLabel.textAlign = Paint.Align.LEFT;
        trackNameLabel.setAlignment(Alignment.LEFT);
        trackNameLabel.setSize(getStyle(DimenIds.trackNameStyle).size);
        trackNameLabel.setTextColor(Painter.colorFromHex(0xFFFFFF));
    }

    /**
     * Measures from the top edge of the bounds down to the point and divides by the row height.
     * Example: bounds y 0, height 400, rowHeight 40 and point y 330 give t 70 and row 1. Points
     * above the top give 0. There is no upper cap, so a point below the last row yields an index
     * past the last track.
     */
    public final int indexAt(final Point point) {
        Rect bounds = getBounds();
        float t = bounds.origin.y + bounds.size.height - point.y;
        return t < 0 ? 0 : (int) MathUtils.floor(t / getDimen(DimenIds.rowHeight));
    }

    /**
     * Example: 12 tracks plus the filter row make 13 rows, or 520 at rowHeight 40. That exceeds a
     * view height of 400, so half a row is added, giving 540 and maxScroll 140. Content shorter
     * than the view gets no padding and maxScroll 0.
     */
    public final void updateScrollRange() {
        int numRows = context.song.tracks.size();
        if ( hasFilterRow ) numRows++;
        float contentHeight = numRows * getDimen(DimenIds.rowHeight);
        if ( contentHeight >= size.height ) contentHeight += 0.5 * getDimen(DimenIds.rowHeight);
        float viewportHeight = size.height;
        maxScroll = Math.max(0.0f, contentHeight - viewportHeight);
        // clamp is used here as (lower, value, upper), as in the note code; the value places the
        // selected track 1.8 rows below the top. Example: selectedTrack 5 at rowHeight 40 gives (5
        // - 1.8) * 40 = 128. That is capped by maxScroll and raised to scrollStart if scrollStart
        // is larger.
        scrollPosition = MathUtils.clamp(scrollStart, (context.song.selectedTrack - 1.8f) * getDimen(DimenIds.rowHeight), maxScroll);
    }

    /**
     * The first scan stops at the first row whose bottom edge lies below visibleRect's top. The
     * second counts down from tracks.size() to the last index whose top edge lies above
     * visibleRect's bottom. Example: list top 400, rowHeight 40, visibleRect y 100 and height 200
     * make row 2 (280 to 320) the first row and row 7 (80 to 120) the last.
     */
    private void updateVisibleRange() {
        if ( clipToVisible && context.song.tracks.size() > 0 ) {
            final float rowHeight = getDimen(DimenIds.rowHeight);
            int firstIndex = 0;
            while ( firstIndex < context.song.tracks.size() ) {
                if ( this.getBounds().origin.y + getBounds().size.height - (firstIndex + 1) * rowHeight < visibleRect.origin.y + visibleRect.size.height ) break;
                ++firstIndex;
            }
            // If no row reaches into the window, the range starts at 0 rather than past the end.
            firstVisibleIndex = firstIndex >= context.song.tracks.size() ? 0 : firstIndex;
            int lastIndex =  context.song.tracks.size();
            while ( lastIndex >= 0 ) {
                if ( this.getBounds().origin.y + getBounds().size.height - lastIndex * rowHeight > visibleRect.origin.y ) break;
                --lastIndex;
            }
            // A result equal to tracks.size() (the scan's starting value), or one that falls below
            // the first row, is replaced by the last track. The range is therefore never empty
            // while tracks exist.
            lastVisibleIndex = lastIndex < firstVisibleIndex || lastIndex >= context.song.tracks.size() ? context.song.tracks.size() - 1 : lastIndex;
        } else {
            this.firstVisibleIndex = 0;
            // An empty list yields 0..0. Loops that look up index 0 then stop on the
            // IndexOutOfBoundsException they catch.
            this.lastVisibleIndex = context.song.tracks.size() == 0 ? 0 : (context.song.tracks.size() - 1);
        }
    }

    /**
     * Fills the GL vertex buffers from the song and timeline and uploads them; draw calls it only
     * when dirty or geometryDirty is set. Grid lines, bar shading, note lines and automation are
     * rebuilt only with geometryDirty, selection quads whenever showHighlights is set, and clip
     * waveforms on every call.
     */
    private void rebuildBuffers() {
        long visibleStart = this.timeline.viewStart;
        long visibleEnd = this.timeline.viewEnd;
        int ticksPerBar = context.song.ticksPerBar;
        float rowHeight = getDimen(DimenIds.rowHeight);
        float tInset = getDimen(DimenIds.timelineInset);
        // n turns a tick offset into a fraction of the visible span. Example: viewStart 0 and
        // viewEnd 3840 give n = 1/3840, so tick 960 maps to 0.25. An empty or reversed span falls
        // back to one bar, so the division stays finite.
        float n = (timeline.viewEnd - timeline.viewStart) > 0L ? (1.0f / (timeline.viewEnd - timeline.viewStart)) : (1.0f / context.song.ticksPerBar);
        Rect bounds = getBounds();

        // Visible track range
        if ( clipToVisible && context.song.tracks.size() > 0 ) {
            int firstIndex = 0;
            while ( firstIndex < context.song.tracks.size() ) {
                if ( bounds.origin.y + bounds.size.height - (firstIndex + 1) * rowHeight < visibleRect.origin.y + visibleRect.size.height ) break;
                ++firstIndex;
            }
            firstVisibleIndex = firstIndex >= context.song.tracks.size() ? 0 : firstIndex;
            int lastIndex =  context.song.tracks.size();
            int candidate;
            // Checks candidate = lastIndex - 1 each round and stops at the first one, counting
            // down, whose top edge is above visibleRect's bottom. When lastIndex reaches 0,
            // candidate is -1 and the fallback below picks the last track.
            while ( true ) {
                candidate = lastIndex - 1;
                if ( lastIndex <= 0 || bounds.origin.y + bounds.size.height - candidate * rowHeight > visibleRect.origin.y ) break;
                lastIndex = candidate;
            }
            lastVisibleIndex = candidate < firstVisibleIndex || candidate >= context.song.tracks.size() ? context.song.tracks.size() - 1 : candidate;
        } else {
            firstVisibleIndex = 0;
            lastVisibleIndex = context.song.tracks.size() == 0 ? 0 : (context.song.tracks.size() - 1);
        }

        // Recomputes firstVisibleIndex and lastVisibleIndex with the shared helper; everything
        // below reads the range it leaves.
        updateVisibleRange();

        if ( geometryDirty ) {
            // Two vertices per waveformX entry, capped at 65535, so the loop below handles at most
            // 32767 entries.
            int vertexCount = Math.min((timeline.waveformRight + timeline.waveformLeft) * 2, 64 * 1024 - 1);
            waveformQuads.count = vertexCount;
            if ( waveformQuads.count > 0 ) {
                renderer.ensureCapacity(waveformQuads, waveformQuads.count);
                PointBuffer points = (PointBuffer)waveformQuads.data;
                int i = 0;
                // The lines run from y 0 down to the bottom of the last track row, or of the
                // filter row when it is shown. Example: 10 tracks at rowHeight 40 give baseY -400,
                // or -440 with the filter row.
                float baseY = MathUtils.floor(context.song.tracks.size() * -rowHeight);
                if ( hasFilterRow ) baseY -= rowHeight;
                int j = 0;
                while ( j < waveformQuads.count / 2 ) {
                    float x = timeline.waveformX[i] + tInset;
                    points.putRawPoint(x, baseY);
                    points.putRawPoint(x, 0.0f);
                    ++j;
                    ++i;
                }
                BatchRenderer.upload(waveformQuads);
            }
        }

        if ( geometryDirty && timeline.gridMode == 1 ) {
            // Generate loop region quads
            int startBar = (int) MathUtils.floor(timeline.viewStart / (float) ticksPerBar);
            // Only odd-numbered bars are shaded: startBar moves up to the next odd bar and endBar
            // down to the previous one. Example: ticksPerBar 1920 and a view of 0 to 9600 give
            // bars 1 to 5 and three ranges, for bars 1, 3 and 5.
            if ( startBar % 2 == 0 ) ++startBar;
            int endBar = (int) MathUtils.floor(timeline.viewEnd / (float) ticksPerBar);
            if ( endBar % 2 == 0 ) --endBar;
            int numRanges = (endBar - startBar) / 2 + 1;
            // The (endBar - startBar) / 2 + 1 formula gives 0 when the view holds no odd bar; one
            // range's worth of capacity is still reserved.
            if ( numRanges == 0 ) numRanges = 1;
            int quadsRequired = numRanges * 4;
            renderer.ensureCapacity(loopRegionQuads, quadsRequired);
            loopRegionQuads.count = 0;
            PointBuffer lines = ((PointBuffer)loopRegionQuads.data);
            float baseY = MathUtils.floor(context.song.tracks.size() * -rowHeight);
            int j = startBar;
            // Each shaded bar is one grid cell wide from its start tick's x, clipped to the left
            // inset and the list width. The count check keeps the buffer under 65535 vertices.
            while ( j <= endBar && loopRegionQuads.count + 4 < 65535 ) {
                float x1 = timeline.tickToX(j * ticksPerBar) + tInset;
                float x2 = x1 + timeline.gridCellWidth;
                if ( x1 < tInset ) x1 = tInset;
                if ( x2 > size.width ) x2 = size.width;
                lines.putRawPoint(x1, baseY);
                lines.putRawPoint(x2, baseY);
                lines.putRawPoint(x1, 0.0f);
                lines.putRawPoint(x2, 0.0f);
                loopRegionQuads.count += 4;
                j += 2;
            }
            BatchRenderer.upload(loopRegionQuads);
        } else if ( geometryDirty ) {
            loopRegionQuads.count = 0;
        }

        if ( showHighlights ) {
            // Selection highlights
            selectionQuads.count = 0;
            QuadBuffer quads = ((QuadBuffer)selectionQuads.data);
            // The filter row counts as on screen when its top edge, just below the last track, is
            // above visibleRect's bottom.
            final boolean filterMode = hasFilterRow && (bounds.origin.y + bounds.size.height - context.song.tracks.size() * rowHeight) > visibleRect.origin.y;
            // With bars selected on the transport, only one highlight row is built, at index
            // tracks.size(), which is the filter row's position.
            final boolean loopMode = context.song.transport.selectedBarCount > 0;
            int first, last;

            if ( loopMode ) {
                first = context.song.tracks.size();
                last = first;
            } else if ( this.filterNotes ) {
                int firstActiveTrack = context.song.getFirstSelectedTrackIndex();
                int lastTrackIndex = context.song.getLastSelectedTrackIndex();
                first = firstActiveTrack < firstVisibleIndex ? firstVisibleIndex : firstActiveTrack;
                last = lastTrackIndex > lastVisibleIndex ? lastVisibleIndex : lastTrackIndex;
            } else {
                first = firstVisibleIndex;
                last = lastVisibleIndex;
            }

            // Setting first above last means the loop runs no rounds. This happens when either
            // bound is negative, or in bar-selection mode while the filter row is off screen.
            if ( first < 0 || last < 0 || (loopMode && !filterMode) ) {
                last = 0;
                first = 1;
            }

            for ( int i = first; i <= last; ++i ) {
                Track track;
                if ( loopMode ) {
                    track = null;
                } else {
                    try {
                        track = context.song.tracks.get(i);
                    } catch ( IndexOutOfBoundsException e ) {
                        // An index past the list means later rows cannot exist either, so the loop
                        // ends.
                        break;
                    }
                }
                int startStep, endStep;
                int startTick, endTick;
                // The highlight spans the row less selectionInset at top and bottom. Example:
                // rowHeight 40, inset 2 and row 0 give y1 -38 and y2 -2.
                final float y1 = (i + 1) * -rowHeight + getDimen(DimenIds.selectionInset);
                final float y2 = y1 + rowHeight - 2.0f * getDimen(DimenIds.selectionInset);
                // Step-mask branch: it handles non-drum tracks, and any row when filterNotes is
                // off. Drum tracks with filterNotes, and bar selection with filterNotes, take the
                // tick-range branch below.
                if ( (!loopMode && track.mode != TrackType.DRUM) || !this.filterNotes ) {
                    if ( loopMode ) {
                        startStep = context.song.transport.firstBar();
                        endStep = context.song.transport.lastBar();
                        // Bar selection has a single row, so a range outside the view ends the
                        // loop.
                        if ( endStep < timeline.firstVisibleStep - 1 || startStep > timeline.lastVisibleStep ) break;
                    } else {
                        // Tracks with no selected step add nothing.
                        if ( track.selectedSteps == 0 ) continue;
                        startStep = track.firstSelectedIndex();
                        endStep = track.lastSelectedIndex();
                        if ( endStep < timeline.firstVisibleStep - 1 || startStep > timeline.lastVisibleStep ) continue;
                    }
                    // The scan starts at one before the first visible step, or at the first
                    // selected step if that is later. It ends at the last visible step or the last
                    // selected step, whichever comes first.
                    int ii = Math.max(timeline.firstVisibleStep - 1, startStep);
                    int ll = Math.min(endStep, timeline.lastVisibleStep);
                    final boolean[] selected = loopMode ? context.song.transport.selectedBars : track.selected;
                    int maskIndex = ii;
                    // Walks the mask and turns each run of consecutive selected steps into one
                    // quad. Example: steps 3, 4 and 5 selected and 6 not, starting at 3: the inner
                    // loop stops with j at 6, the quad spans ticks 3*ticksPerBar to 6*ticksPerBar,
                    // and scanning resumes at 7.
                    while ( ii <= ll && (!this.filterNotes || track.selectedNoteCount != 0) ) {
                        if ( !selected[maskIndex] ) {
                            ++maskIndex;
                            ++ii;
                        } else {
                            maskIndex += 1;
                            int j;
                            // j ends one past the run, either at the first unselected step or at
                            // ll + 1; maskIndex moves in step with j.
                            for ( j = ii + 1; j <= ll && selected[maskIndex]; ++j, ++maskIndex );
                            // A true return is taken to mean the backing data was replaced, so the
                            // local reference is fetched again before writing. The same pattern
                            // repeats for every buffer below.
                            if ( renderer.ensureCapacity(selectionQuads, selectionQuads.count + 4) ) {
                                quads = ((QuadBuffer)selectionQuads.data);
                            }
                            if ( filterNotes ) {
                                Note firstValid = null, lastValid = null;
                                // With filterNotes, the quad is narrowed to the stuck notes inside
                                // the run. The first edge is the first stuck note starting at or
                                // after startRange; the second is the last stuck note starting no
                                // later than endRange. Both scans stop early, which relies on the
                                // notes iterating in ascending start order.
                                final int startRange = ii * ticksPerBar;
                                final int rangeLength = (1 + j - ii) * ticksPerBar;
                                final int endRange = startRange + rangeLength;
                                // Search forwards
                                for ( Note note : (Iterable<Note>) track.notes ) {
                                    if ( note.start > endRange ) break;
                                    if ( note.stuck && note.start >= startRange ) {
                                        firstValid = note;
                                        break;
                                    }
                                }
                                // Search backwards
                                for ( Iterator it = track.notes.descendingIterator(); it.hasNext(); ) {
                                    Note note = (Note) it.next();
                                    if ( note.start < startRange ) break;
                                    if ( note.stuck && note.start <= endRange ) {
                                        lastValid = note;
                                        break;
                                    }
                                }
                                // Example: ii 3, j 6 and ticksPerBar 1920 search notes between
                                // ticks 5760 and 13440. If the last stuck note starts at 11000
                                // with length 500, endTick is 11500. With no stuck note, the range
                                // stays at 5760 to 11520.
                                startTick = (int) (firstValid != null ? firstValid.start : context.song.ticksPerBar * ii);
                                endTick = (int) (lastValid != null ? (lastValid.start + lastValid.length) : context.song.ticksPerBar * j);
                            } else {
                                startTick = ii * context.song.ticksPerBar;
                                endTick = context.song.ticksPerBar * j;
                            }
                            // Both ends are clipped to the timeline's width before the left inset
                            // is added, so the left end stays at or right of the header column.
                            float x1 = Math.max(0.0f, timeline.tickToX((long) startTick)) + tInset;
                            float x2 = Math.min(timeline.tickToX((long) endTick), timeline.size.width) + tInset;
                            quads.putPoint(x1, y1);
                            quads.putPoint(x2, y1);
                            quads.putPoint(x1, y2);
                            quads.putPoint(x2, y2);
                            selectionQuads.count += 4;
                            // Skips step j, which is either unselected or past the scan range.
                            ++maskIndex;
                            ii = j + 1;
                        }
                    }
                } else {
                    // Tick-range branch: it uses the transport's selected ticks in bar-selection
                    // mode, and otherwise this list's selectionStart and selectionEnd. One quad is
                    // drawn when that range overlaps the view.
                    if ( loopMode ) {
                        startTick = context.song.transport.startTick();
                        endTick = context.song.transport.endTick();
                    } else {
                        startTick = selectionStart;
                        endTick = selectionEnd;
                    }
                    if ( endTick < timeline.viewStart || startTick > timeline.viewEnd ) continue;
                    if (renderer.ensureCapacity(selectionQuads, selectionQuads.count + 4)) {
                        quads = ((QuadBuffer)selectionQuads.data);
                    }
                    float x1 = Math.max(0.0f, (timeline.tickToX((long) startTick))) + tInset;
                    float x2 = Math.min(timeline.tickToX((long) endTick), timeline.size.width) + tInset;
                    quads.putPoint(x1, y1);
                    quads.putPoint(x2, y1);
                    quads.putPoint(x1, y2);
                    quads.putPoint(x2, y2);
                    selectionQuads.count += 4;
                }
            }
            // Only a buffer flagged textured gets selectedNoteTexture applied before upload.
            if ( selectionQuads.textured ) {
                BatchRenderer.applyTexture(selectionQuads, selectedNoteTexture);
            }
            BatchRenderer.upload(selectionQuads);
        }
        // dirty is cleared here, before the clip waveforms are built; geometryDirty stays set
        // until the note lines are built.
        dirty = false;

        // Waveforms for audio clips
        final int stencilBits = ((int) (2.0f * contentRect.size.width));
        // The song's monitor is held while tracks and notes are walked, which excludes any other
        // code synchronized on the same song object.
        synchronized (context.song) {
            // Marks every cached view as not yet refreshed. Each view the loop below reaches sets
            // visible back to false, and views still true afterwards are dropped.
            for (Object note : activeNoteViews.values()) {
                ((SourceState)note).visible = true;
            }
            int trackCount = context.song.tracks.size();
            for (int t = 0; t < trackCount; ++t) {
                Track track;
                try {
                    track = context.song.tracks.get(t);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
                // Only drum tracks with a sound and at least one note get clip waveforms.
                if (track.mode != TrackType.DRUM || track.sound == null || track.notes.size() == 0) continue;
                // Turns seconds into sample positions. Example: at 44100 Hz, 0.5 s becomes sample
                // 22050.
                float audioToSampleScale = track.sound.getSampleRate();
                for (Note note : (Iterable<Note>) track.notes ) {
                    // Calculate visible range
                    float x1 = timeline.getBounds().origin.x + timeline.tickToX(note.start);
                    float x2 = timeline.getBounds().origin.x + timeline.tickToX(note.start + note.length);
                    if ( x2 < timeline.getBounds().origin.x ) continue;
                    if ( x1 >= timeline.getBounds().origin.x + timeline.size.width ) break;
                    // xPos is the clipped left edge and width holds the clipped right edge; a clip
                    // under one pixel wide is widened to one pixel. Example: timeline x 100, width
                    // 600 and a note from 80 to 250 give xPos 100 and a right edge of 250, so 150
                    // px are shown, starting 20 px into the note.
                    float xPos = Math.max( timeline.getBounds().origin.x , x1);
                    float width = Math.min(x2, timeline.getBounds().origin.x + timeline.size.width);
                    if ( (width - xPos) < 1.0 ) width = xPos + 1;
                    // Map the visible range to an audio sample range
                    float start = (float) timeline.pixelsToSeconds( xPos - x1);
                    float length = (float) timeline.pixelsToSeconds( width - xPos);
                    SourceState view = (SourceState) activeNoteViews.get(note);
                    // The first time a note is seen, a view and its buffer are created and
                    // registered with the renderer.
                    if ( view == null ) {
                        view = new SourceState();
                        activeNoteViews.put(note, view);
                        renderer.setup(view.colorState, stencilBits, Mode.MODE_ONE, false, false);
                    }
                    view.visible = false;
                    // draw places the clip at index * -rowHeight, so the row it lands on follows
                    // trackNumber rather than the track's position in the list.
                    view.index = track.trackNumber;
                    // rangeA holds the clip's on-screen x and width in whole pixels, truncated by
                    // the cast.
                    view.rangeA.setRange((long)xPos, (long)(width - xPos));
                    view.rangeB.setRange((long)(start * audioToSampleScale), (long)(length * audioToSampleScale));
                    // In draw, enabled selects the brighter background texture and the dark
                    // waveform colour.
                    view.enabled = note.stuck;
                    float height = noteHeight;
                    Size size = new Size(view.rangeA.length, height);
                    Scroller.buildWaveform(view.colorState, track.sound, view.rangeB, size, false, false);
                    if (view.colorState.count > 0) {
                        BatchRenderer.upload(view.colorState);
                        renderer.attach(view.colorState);
                    }
                }
            }
            // Drop views whose notes were not refreshed above
            ArrayList invalidNotes = new ArrayList();
            for (Object o : activeNoteViews.entrySet()) {
                SourceState value = (SourceState) ((Map.Entry) o).getValue();
                Object key = ((Map.Entry) o).getKey();
                if ( !value.visible ) continue;
                invalidNotes.add(key);
            }
            for (Object obj : invalidNotes) {
                SourceState removed = (SourceState) activeNoteViews.remove(obj);
                // Each dropped view's buffer is deleted along with it.
                bufferTracker.deleteBuffers(1, new int[] { removed.colorState.id });
            }
        }

        if ( geometryDirty ) {
            // Note lines
            PointBuffer lines = ((PointBuffer)noteQuads.data);
            PointBuffer flaggedQuads = ((PointBuffer)flaggedNoteQuads.data);
            PointBuffer accentedQuads = ((PointBuffer)accentNoteLines.data);
            noteQuads.count = 0;
            flaggedNoteQuads.count = 0;
            accentNoteLines.count = 0;
            int trackCount = context.song.tracks.size();
            for ( int i = 0; i < trackCount; ++i ) {
                Track track;
                try {
                    track = context.song.tracks.get(i);
                } catch ( IndexOutOfBoundsException e ) {
                    break;
                }
                // Drum tracks are shown by the clip waveforms above, not by note lines.
                if ( track.mode == TrackType.DRUM ) continue;
                int count = track.notes.size();
                if ( count == 0 ) continue;
                // Baseline of the row's pitch area: the row's bottom edge plus noteInset.
                final float y = (i + 1) * -rowHeight + getDimen(DimenIds.noteInset);
                // Set up positions
                int bottom = track.getMinPitch();
                int top = track.getMaxPitch();
                // Keep a pitch range of at least 12
                int range = Math.abs(top - bottom);
                // A narrow range is widened by half the shortfall on each side, within 0 to 84.
                // Example: pitches 60 to 64 give range 4 and offset 4, so the span becomes 56 to
                // 68 and one semitone is noteHeight/12.
                if ( range < 12 ) {
                    int offset = (12 - range) / 2;
                    bottom = Math.max(0, bottom - offset);
                    top = Math.min(top + offset, 84);
                }
                int pitchSpan = top - bottom;
                int noteIndex = -1;
                for ( Note note : (Iterable<Note>) track.notes ) {
                    // noteIndex stops the walk after count notes; the view-end test relies on
                    // ascending start order.
                    if ( ++noteIndex >= count || note.start > visibleEnd ) break;
                    if ( (note.start + note.length) >= visibleStart ) {
                        // Positions are fractions of the visible span, clamped to 0..1, scaled by
                        // timelineWidth and shifted by the inset. x2 is at least one pixel past x1
                        // and at most the right edge. Example: n = 1/3840, start 960, length 480,
                        // width 860 and inset 120 give x1 335 and x2 442.5. Pitch 62 in 56 to 68
                        // with noteHeight 36 puts y1 18 above the baseline.
                        float p1 = (((int)note.start - visibleStart) * n);
                        float x1 = MathUtils.clamp(0, p1, 1.0f) * timelineWidth + tInset;
                        float x2 = MathUtils.clamp(1.0f + x1, ((((int)(note.start + note.length) - visibleStart) * n) * timelineWidth) + tInset, timelineWidth + tInset);
                        float y1 = y + (MathUtils.clamp(0, ((float) (note.pitch - bottom)) / pitchSpan, 1.0f) * noteHeight);
                        // Each note goes to one buffer, tested in this order: accented on an
                        // INSTRUMENT track, then stuck, then plain. Reaching 65535 vertices in the
                        // chosen buffer ends this track's notes.
                        if ( note.accented && track.mode == TrackType.INSTRUMENT ) {
                            if ( accentNoteLines.count + 2 < 65535 ) {
                                if ( renderer.ensureCapacity(accentNoteLines, accentNoteLines.count + 2) ) {
                                    accentedQuads = ((PointBuffer)accentNoteLines.data);
                                }
                                accentedQuads.putRawPoint(x1, y1);
                                accentedQuads.putRawPoint(x2, y1);
                                accentNoteLines.count += 2;
                            } else {
                                break;
                            }
                        } else if ( note.stuck ) {
                            if ( flaggedNoteQuads.count + 2 < 65535 ) {
                                if ( renderer.ensureCapacity(flaggedNoteQuads, flaggedNoteQuads.count + 2) ) {
                                    flaggedQuads = ((PointBuffer)flaggedNoteQuads.data);
                                }
                                flaggedQuads.putRawPoint(x1, y1);
                                flaggedQuads.putRawPoint(x2, y1);
                                flaggedNoteQuads.count += 2;
                            } else {
                                break;
                            }
                        } else if ( noteQuads.count + 2 < 65535 ) {
                            if ( renderer.ensureCapacity(noteQuads, noteQuads.count + 2) ) {
                                lines = ((PointBuffer)noteQuads.data);
                            }
                            lines.putRawPoint(x1, y1);
                            lines.putRawPoint(x2, y1);
                            noteQuads.count += 2;
                        } else {
                            break;
                        }
                    }
                }
            }
            BatchRenderer.upload(noteQuads);
            BatchRenderer.upload(flaggedNoteQuads);
            BatchRenderer.upload(accentNoteLines);

            // Cleared before the automation pass, so the early return there still leaves the
            // geometry counted as built.
            geometryDirty = false;

            if (hasFilterRow) {
                // Automation line graphics
                PointBuffer lines2 = ((PointBuffer)automationLines.data);
                PointBuffer quads = ((PointBuffer)automationFills.data);
                automationLines.count = 0;
                automationFills.count = 0;
                // The automation row sits one row below the last track, raised by noteInset like
                // the note rows.
                float y = (context.song.tracks.size() + 1) * -rowHeight + getDimen(DimenIds.noteInset);
                // The selection bounds are used only when pickedEvents is non-empty. -1 means
                // no selection, and the cutout at 609 is then skipped.
                int selectionStartTick = context.song.transport.pickedEvents.length > 0 ? context.song.transport.startTick() : -1;
                int selectionEndTick = context.song.transport.pickedEvents.length > 0 ? context.song.transport.endTick() : -1;
                float selectionStartX = 0.0f;
                float selectionEndX = 0.0f;
                if ( selectionStartTick >= 0 ) {
                    selectionStartX = timeline.tickToX((long) selectionStartTick) + tInset;
                    selectionEndX = timeline.tickToX((long) selectionEndTick) + tInset;
                }
                // Pass 0 draws transport.points and pass 1 draws pickedEvents; an array of k
                // points gives k - 1 step segments.
                for ( int i = 0; i < 2; ++i ) {
                    AutomationPoint[] points;
                    int count;
                    if ( i == 0 ) {
                        points = (AutomationPoint[]) context.song.transport.points;
                        count = ((AutomationPoint[]) context.song.transport.points).length > 0 ? ((AutomationPoint[]) context.song.transport.points).length - 1 : 0;
                    } else if ( i == 1 ) {
                        points = context.song.transport.pickedEvents;
                        count = context.song.transport.pickedEvents.length > 0 ? context.song.transport.pickedEvents.length - 1 : 0;
                    } else {
                        break;
                    }
                    // If the pass could reach 65535 line vertices, the whole rebuild returns here,
                    // before the automation buffers are uploaded.
                    if ( automationLines.count + ((count + 1) * 2) >= 65535 ) {
                        return;
                    }
                    for ( int j = 0; j < count; ++j ) {
                        AutomationPoint point1 = points[j];
                        AutomationPoint point2 = points[j + 1];
                        // A segment past the view end stops the pass, with ticks taken as
                        // ascending; segments ending before the view start are skipped.
                        if ( point1.tick > visibleEnd ) break;
                        if ( point2.tick < visibleStart ) continue;
                        // Each segment becomes a step: a horizontal run at point1's level to x2,
                        // then a vertical edge at x2 up or down to point2's level. Values and
                        // curves are scaled onto noteHeight. Example: value 0.5 with noteHeight 36
                        // sits 18 above y.
                        float p2 = ((point1.tick - visibleStart) * n);
                        float x1 = tInset + (MathUtils.clamp(0, p2, 1.0f) * timelineWidth);
                        float x2 =  Math.min((((point2.tick - visibleStart) * n) * timelineWidth) + tInset, timelineWidth + tInset);
                        float p1 = y + (noteHeight * point1.value);
                        float p2b = y + (noteHeight * point2.value);
                        float p3 = y + (noteHeight * point1.curve);
                        float p4 = y + (noteHeight * point2.curve);
                        // On pass 0 with picked events, the part of a segment inside the picked
                        // tick range is cut out. A segment wholly inside is skipped, one leaving
                        // the range starts at its right edge, and one entering it ends at its left
                        // edge. One spanning the whole range gets an extra piece up to the left
                        // edge and resumes at the right edge.
                        if ( i == 0 && selectionStartTick >= 0 ) {
                            if ( point1.tick >= selectionStartTick && point1.tick <= selectionEndTick ) {
                                if ( point2.tick <= selectionEndTick ) {
                                    continue;
                                } else {
                                    x1 = selectionEndX;
                                }
                            } else if ( point2.tick >= selectionStartTick && point2.tick <= selectionEndTick && point1.tick < selectionStartTick ) {
                                x2 = selectionStartX;
                            } else if ( point1.tick < selectionStartTick && point2.tick > selectionEndTick ) {
                                if ( renderer.ensureCapacity(automationLines, automationLines.count + 2) ) {
                                    lines2 = ((PointBuffer)automationLines.data);
                                }
                                lines2.putRawPoint(x1, p1);
                                lines2.putRawPoint(selectionStartX, p1);
                                automationLines.count += 2;
                                if ( renderer.ensureCapacity(automationFills, automationFills.count + 2) ) {
                                    quads = ((PointBuffer)automationFills.data);
                                }
                                quads.putRawPoint(x1, p3);
                                quads.putRawPoint(selectionStartX, p3);
                                automationFills.count += 2;
                                x1 = selectionEndX;
                            }
                        }
                        // The four vertices make two segments that share the corner at (x2, p1).
                        if ( renderer.ensureCapacity(automationLines, automationLines.count + 4) ) {
                            lines2 = ((PointBuffer)automationLines.data);
                        }
                        lines2.putRawPoint(x1, p1);
                        lines2.putRawPoint(x2, p1);
                        lines2.putRawPoint(x2, p1);
                        lines2.putRawPoint(x2, p2b);
                        automationLines.count += 4;
                        if ( renderer.ensureCapacity(automationFills, automationFills.count + 4) ) {
                            quads = ((PointBuffer)automationFills.data);
                        }
                        quads.putRawPoint(x1, p3);
                        quads.putRawPoint(x2, p3);
                        quads.putRawPoint(x2, p3);
                        quads.putRawPoint(x2, p4);
                        automationFills.count += 4;
                    }
                }
                BatchRenderer.upload(automationLines);
                BatchRenderer.upload(automationFills);
            }
        }
    }

    /**
     * Rebuilds dirty buffers, translates to the top edge of the bounds, then draws in layers. The
     * order is row backgrounds, clip waveforms, grid lines, bar shading, selection, note lines,
     * automation, accents, row headers, icons, volume and pan bars, and finally the shading of
     * inactive rows.
     */
    @Override
    public final void draw() {
        // An empty list draws nothing and leaves the dirty flags as they are.
        if ( context.song.tracks.size() == 0 ) return;
        Rect scratchRect = this.scratchRect;
        Rect bounds = getBounds();
        Size size = this.size;
        float inset = getDimen(DimenIds.timelineInset);
        float rowHeight = getDimen(DimenIds.rowHeight);
        if ( dirty || geometryDirty ) {
            rebuildBuffers();
        }
        // The filter row is drawn only when the last track is inside the visible range.
        final boolean filterMode = hasFilterRow && lastVisibleIndex == context.song.tracks.size() - 1;
        // Rows are laid out at negative y from this origin; the same amount is subtracted at the
        // end of draw.
        translation.setXY(bounds.origin.x, bounds.origin.y + size.height);
        GLES11.glTranslatef(translation.x, translation.y, 0.0f);

        // Track row backgrounds
        if ( context.song.tracks.size() > 0 ) {
            // Each row's background is tinted with its track's colour across the note area, with a
            // height of rowHeight less two selectionInsets.
            if ( trackRowTexture != null ) {
                scratchRect.origin.x = inset;
                scratchRect.size.width = timelineWidth;
                scratchRect.size.height = rowHeight - 2.0f * getDimen(DimenIds.selectionInset);
                this.updateVisibleRange();
                for ( int index = this.firstVisibleIndex, j = this.firstVisibleIndex; j <= lastVisibleIndex; ++j, ++index ) {
                    Track track;
                    try {
                        track = context.song.tracks.get(index);
                    } catch ( IndexOutOfBoundsException e ) {
                        break;
                    }
                    Painter.setColor(track.color);
                    scratchRect.origin.y = (j + 1) * -rowHeight;
                    renderer.drawTexture(trackRowTexture, scratchRect);
                }
                if ( filterMode ) {
                    Painter.setColor(filterHeaderColor);
                    // With filterMode set, lastVisibleIndex + 2 equals tracks.size() + 1, which is
                    // the filter row's position.
                    scratchRect.origin.y = (lastVisibleIndex + 2) * -rowHeight;
                    renderer.drawTexture(trackRowTexture, scratchRect);
                }
            }
        }

        // Audio clip waveforms
        for ( Object view : activeNoteViews.values() ) {
            // Each clip gets a background texture first, then its waveform is drawn at the clip's
            // origin plus one pixel; the translation is undone right after.
            scratchRect.origin.x = ((SourceState)view).rangeA.start;
            scratchRect.origin.y = ((SourceState)view).index * -rowHeight + getDimen(DimenIds.selectionInset);
            scratchRect.size.width = ((SourceState)view).rangeA.length;
            scratchRect.size.height = rowHeight - 2.0f * getDimen(DimenIds.selectionInset);
            scratchRect.size.width += 1;
            // Clips with enabled set use selectedNoteTexture and a dark waveform; the others use
            // noteTexture, dimmed, and a light waveform.
            if (((SourceState)view).enabled) {
                GLES11.glColor4f(0.9f, 0.9f, 0.9f, 0.9f);
                renderer.drawTexture(selectedNoteTexture, scratchRect);
            } else {
                GLES11.glColor4f(0.6f, 0.6f, 0.6f, 0.6f);
                renderer.drawTexture(noteTexture, scratchRect);
            }
            // Binding texture 0 makes the waveform draw untextured.
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
            GLES11.glTranslatef(scratchRect.origin.x + 1, scratchRect.origin.y, 0.0f);
            if (((SourceState)view).enabled) {
                GLES11.glColor4f(0.0f, 0.0f, 0.0f, 0.7f);
            } else {
                GLES11.glColor4f(0.9f, 0.9f, 0.9f, 0.9f);
            }
            renderer.draw(((SourceState)view).colorState);
            GLES11.glTranslatef(-scratchRect.origin.x - 1, -scratchRect.origin.y, 0.0f);
        }

        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
        // The grid lines use brightness for every channel, alpha included.
        GLES11.glColor4f(brightness, brightness, brightness, brightness);
        renderer.draw(waveformQuads);

        if ( timeline.gridMode == 1 ) {
            // Alternate bar shading
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
            GLES11.glColor4f(0.0f, 0.0f, 0.0f, 0.1f);
            renderer.draw(loopRegionQuads);
        }

        if ( context.song.tracks.size() == 0 ) {
            GLES11.glColor4f(1, 1, 1, 1);
            GLES11.glTranslatef(-bounds.origin.x, -bounds.origin.y - size.height, 0.0f);
            return;
        }

        // Selection highlights and notes
        if ( showHighlights ) {
            if ( selectedNoteTexture == null ) {
                GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
                GLES11.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
            } else {
                selectedNoteTexture.bind();
                GLES11.glColor4f(1, 1, 1, 1);
            }
            renderer.draw(selectionQuads);
        }

        // Note lines are drawn with blending off. Blending is switched back on for the accent
        // lines, which are drawn in accentColor at 0.6 alpha.
        GLES11.glDisable(GLES11.GL_BLEND);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
        Painter.setColor(noteColor);
        renderer.draw(noteQuads);
        // With highlights on, stuck notes take highlightColor; otherwise they keep noteColor.
        if ( showHighlights ) Painter.setColor(highlightColor);
        renderer.draw(flaggedNoteQuads);

        // Draw automation lines and filter row
        if ( filterMode ) {
            Painter.setColor(resonanceColor);
            renderer.draw(automationFills);
            Painter.setColor(cutoffColor);
            renderer.draw(automationLines);
        }
        GLES11.glEnable(GLES11.GL_BLEND);
        Painter.setColorAlpha(accentColor, 0.6f);
        renderer.draw(accentNoteLines);
        GLES11.glColor4f(1, 1, 1, 1);

        // Example: a view height of 400 at rowHeight 40 gives 10 rows; with 12 tracks the max is
        // 11, so from first row 2 lastBar is 13. The row equal to lastBar gets no bar texture.
        final int lastBar = firstVisibleIndex + (int) Math.max(MathUtils.ceil(size.height / rowHeight), context.song.tracks.size() - 1);

        // Row headers and backgrounds
        for ( int j = this.firstVisibleIndex; j <= lastVisibleIndex; ++j ) {
            scratchRect.setFrame(0, (j + 1) * -rowHeight, inset, rowHeight);
            Rect barRect = new Rect();
            barRect.setFrame(inset, (j + 1) * -rowHeight, size.width, rowHeight);
            // transport.alternate chooses between the two bar textures for every unselected row.
            Texture texture = (context.song.transport.alternate) ? selectedRowTexture : altRowTexture;
            // The selected track uses the current-row textures unless the cursor is off or the
            // filter row holds the selection.
            if ( cursorEnabled && j == context.song.selectedTrack && !filterSelected ) {
                // Selected track row
                renderer.drawTexture(currentRowTexture, scratchRect);
                renderer.drawTexture(currentRowOverlay, barRect);
            } else if ( j <= lastVisibleIndex ) {
                renderer.drawTexture(rowTexture, scratchRect);
                if ( j != lastBar ) {
                    renderer.drawTexture(texture, barRect);
                }
            } else if ( j == (lastVisibleIndex + 1) && filterMode ) {
                // Filter row
                renderer.drawTexture(rowTexture, scratchRect);
                if ( j != lastBar ) {
                    renderer.drawTexture(texture, barRect);
                }
            } else if ( (bounds.origin.y + size.height + scratchRect.origin.y + rowHeight) < visibleRect.origin.y ) {
                break;
            } else {
                // Row outside the visible range
                renderer.drawTexture(rowTextureOutside, scratchRect);
                if ( j != lastBar ) {
                    renderer.drawTexture(texture, barRect);
                }
            }
        }

        // Filter row header
        scratchRect.setFrame(0, (context.song.tracks.size() + 1) * -rowHeight, inset, rowHeight);
        if ( filterMode ) {
            // The filter row's top edge, back in untranslated coordinates, is compared with
            // visibleRect's bottom.
            if ( (bounds.origin.y + size.height + scratchRect.origin.y + rowHeight) >= visibleRect.origin.y ) {
                renderer.drawTexture(filterSelected ? filterHeaderActiveTexture : filterHeaderTexture, scratchRect);
                // transport.alternate also puts lockIcon on the filter header.
                if ( context.song.transport.alternate ) {
                    scratchRect.copyFrom(getStyle(DimenIds.lockIconStyle));
                    scratchRect.origin.y += (context.song.tracks.size() + 1) * -rowHeight;
                    renderer.drawTexture(lockIcon, scratchRect);
                }
                // Filter label
                float y = (context.song.tracks.size() + 1) * -rowHeight;
                Painter.setColor(Painter.WHITE);
                // The three labels are static and created on first use, then shared across
                // instances.
                if (filterLabel == null) filterLabel = new Label(clock, bufferTracker, renderer, context.layoutScale.getFont("mediumFont"));
                filterLabel.setText("Filter");
                scratchPoint.setXY(getStyle(DimenIds.filterLabelStyle).origin.x, getStyle(DimenIds.filterLabelStyle).origin.y + y);
                filterLabel.setPosition(scratchPoint);
                filterLabel.layout();
                filterLabel.render();
                // Cutoff label
                Painter.setColor(cutoffColor);
                if (cutoffLabel == null) cutoffLabel = new Label(clock, bufferTracker, renderer, context.layoutScale.getFont("mediumFont"));
                cutoffLabel.setAlignment(Alignment.LEFT);
                cutoffLabel.setText("Cutoff");
                scratchPoint.setXY(getStyle(DimenIds.cutoffLabelStyle).origin.x, getStyle(DimenIds.cutoffLabelStyle).origin.y + y);
                cutoffLabel.setPosition(scratchPoint);
                cutoffLabel.layout();
                cutoffLabel.render();
                // Resonance label
                Painter.setColor(resonanceColor);
                if (resonanceLabel == null) resonanceLabel = new Label(clock, bufferTracker, renderer, context.layoutScale.getFont("mediumFont"));
                resonanceLabel.setAlignment(Alignment.LEFT);
                resonanceLabel.setText("Resonance");
                scratchPoint.setXY(getStyle(DimenIds.resonanceLabelStyle).origin.x, y + getStyle(DimenIds.resonanceLabelStyle).origin.y);
                resonanceLabel.setPosition(scratchPoint);
                resonanceLabel.layout();
                resonanceLabel.render();
            }
        }

        // These flags record, during the header loop, which of the icon passes below have any row
        // to draw.
        boolean hasMutes = false, hasSolos = false, hasRecords = false, hasLocks = false;
        this.updateVisibleRange();
        int trackIndex, i;
        for (trackIndex = this.firstVisibleIndex, i = this.firstVisibleIndex; i <= lastVisibleIndex; ++i, ++trackIndex) {
            Track track;
            try {
                track = context.song.tracks.get(trackIndex);
            } catch (IndexOutOfBoundsException e) {
                break;
            }

            // Instrument tracks without a source get no header and do not feed the flags.
            if (track.source == null && track.mode == TrackType.INSTRUMENT) {
                continue;
            }

            // Number
            Painter.setColor(Painter.WHITE);
            scratchRect.copyFrom(getStyle(DimenIds.iconStyle));
            scratchRect.origin.y = (i + 1) * -rowHeight + scratchRect.origin.y;
            renderer.drawTexture(trackIcon, scratchRect);

            // Icon
            Painter.setColor(Painter.WHITE);
            float y = -rowHeight * (i + 1);
            scratchRect.copyFrom(getStyle(DimenIds.iconStyle));
            scratchRect.origin.y += y;
            // Drum tracks show drumIcon; other tracks show their source's texture.
            Texture icon = (track.mode == TrackType.DRUM) ? drumIcon : track.source.texture;
            renderer.drawTexture(icon, scratchRect);

            // Velocity bounds
            if ( showVelocity && track.lastIndex > 0 ) {
                scratchRect.copyFrom(getStyle(DimenIds.velocityIconStyle));
                scratchRect.origin.y += y;
                Texture texture = (track.lastIndex == 1) ? velocityLowIcon : velocityHighIcon;
                renderer.drawTexture(texture, scratchRect);
            }

            if (trackNumberLabel != null) {
                Painter.setColor(trackNumberLabel.textColor);
                trackNumberLabel.setText(String.valueOf(track.trackNumber));
                scratchPoint.setXY(getStyle(DimenIds.trackNumberStyle).origin.x, getStyle(DimenIds.trackNumberStyle).origin.y + y);
                trackNumberLabel.setPosition(scratchPoint);
                trackNumberLabel.layout();
                trackNumberLabel.render();
            }

            if (trackNameLabel != null) {
                Painter.setColorAlpha(Painter.WHITE, 0.5f);

                if (track.mode == TrackType.DRUM) {
                    // Drum tracks are named by the base name of their sound's path, other tracks
                    // by their source's label; a missing value gives an empty name.
                    trackNameLabel.setText((track.sound != null && track.sound.getPath() != null) ? FileExtensions.baseName(track.sound.getPath()) : "");
                } else {
                    trackNameLabel.setText((track.source == null || track.source.label == null) ? "" : track.source.label);
                }

                scratchPoint.setXY(getStyle(DimenIds.trackNameStyle).origin.x + inset, y + getStyle(DimenIds.trackNameStyle).origin.y);
                trackNameLabel.setPosition(scratchPoint);
                trackNameLabel.layout();
                trackNameLabel.render();
            }

            // Each flag stays true once any header row sets it: hasLocks from muted, hasMutes from
            // solo, hasSolos from transpose 1 or 2, and hasRecords from transpose 3. The passes
            // below draw the matching icons using the same tests.
            if ( !hasLocks ) hasLocks = track.muted;
            if ( !hasMutes ) hasMutes = track.solo;
            if ( !hasSolos ) hasSolos = (track.transpose == 1 || track.transpose == 2);
            if ( !hasRecords ) hasRecords = (track.transpose == 3);

        }
        GLES11.glColor4f(1, 1, 1, 1);

        // Drawn for rows with solo set, at lockIconStyle. The texture is bound before the pass,
        // and its visible field is false while the pass runs and set back to true afterwards.
        if ( hasMutes && muteIcon != null ) {
            muteIcon.bind();
            muteIcon.visible = false;
            trackIndex = firstVisibleIndex;
            for ( i = firstVisibleIndex; i <= lastVisibleIndex; ++i, ++trackIndex ) {
                Track track;
                try {
                    track = context.song.tracks.get(trackIndex);
                } catch ( IndexOutOfBoundsException e ) {
                    break;
                }
                if ( track.solo )  {
                    scratchRect.copyFrom(getStyle(DimenIds.lockIconStyle));
                    scratchRect.origin.y += (i + 1) * -rowHeight;
                    renderer.drawTexture(muteIcon, scratchRect);
                }
            }
            muteIcon.visible = true;
        }

        // Drawn for rows with transpose 1 or 2, at toggleIconStyle.
        if ( hasSolos && soloIcon != null ) {
            soloIcon.bind();
            soloIcon.visible = false;
            trackIndex = firstVisibleIndex;
            for ( i = firstVisibleIndex; i <= lastVisibleIndex; ++i, ++trackIndex ) {
                Track track;
                try {
                    track = context.song.tracks.get(trackIndex);
                } catch ( IndexOutOfBoundsException e ) {
                    break;
                }
                if ( track.transpose == 1 || track.transpose == 2 ) {
                    scratchRect.copyFrom(getStyle(DimenIds.toggleIconStyle));
                    scratchRect.origin.y += (i + 1) * -rowHeight;
                    renderer.drawTexture(soloIcon, scratchRect);
                }
            }
            soloIcon.visible = true;
        }

        // Drawn for rows with transpose 3, at the same toggleIconStyle position as the solo icon.
        if ( hasRecords && recordIcon != null ) {
            recordIcon.bind();
            recordIcon.visible = false;
            trackIndex = firstVisibleIndex;
            for ( i = firstVisibleIndex; i <= lastVisibleIndex; ++i, ++trackIndex ) {
                Track track;
                try {
                    track = context.song.tracks.get(trackIndex);
                } catch ( IndexOutOfBoundsException e ) {
                    break;
                }
                if ( track.transpose == 3 ) {
                    scratchRect.copyFrom(getStyle(DimenIds.toggleIconStyle));
                    scratchRect.origin.y += (i + 1) * -rowHeight;
                    renderer.drawTexture(recordIcon, scratchRect);
                }
            }
            recordIcon.visible = true;
        }

        // Each visible row gets two divider strips, at its top and bottom style offsets.
        if ( dividerTexture != null ) {
            dividerTexture.bind();
            dividerTexture.visible = false;
            for ( i = firstVisibleIndex; i <= lastVisibleIndex; ++i ) {
                scratchRect.copyFrom(getStyle(DimenIds.dividerTopStyle));
                scratchRect.origin.y += (i + 1) * -rowHeight;
                renderer.drawTexture(dividerTexture, scratchRect);

                scratchRect.copyFrom(getStyle(DimenIds.dividerBottomStyle));
                scratchRect.origin.y += (i + 1) * -rowHeight;
                renderer.drawTexture(dividerTexture, scratchRect);
            }
            dividerTexture.visible = true;
        }

        // Drawn for rows with muted set, at lockIconStyle, the same place as the mute pass.
        if ( hasLocks && lockIcon != null ) {
            lockIcon.bind();
            lockIcon.visible = false;
            trackIndex = firstVisibleIndex;
            for ( i = firstVisibleIndex; i <= lastVisibleIndex; ++i, ++trackIndex ) {
                Track track;
                try {
                    track = context.song.tracks.get(trackIndex);
                } catch ( IndexOutOfBoundsException e ) {
                    break;
                }
                if ( track.muted ) {
                    scratchRect.copyFrom(getStyle(DimenIds.lockIconStyle));
                    scratchRect.origin.y += (i + 1) * -rowHeight;
                    renderer.drawTexture(lockIcon, scratchRect);
                }
            }
            lockIcon.visible = true;
        }

        // Volume and pan bars
        trackIndex = firstVisibleIndex;
        for ( i = firstVisibleIndex; i <= lastVisibleIndex; ++i, ++trackIndex ) {
            Track track;
            try {
                track = context.song.tracks.get(trackIndex);
            } catch ( IndexOutOfBoundsException e ) {
                break;
            }
            Painter.setColor(velocityBarColor);
            // pan splits the volume between the two bars: positive pan shrinks the low bar and
            // negative pan the high one. Example: volume 0.8, pan 0.25 and both styles 30 high
            // give a low bar of 30*0.8*0.75 = 18 and a high bar of 24; pan -0.5 gives 24 and 12.
            float velocitySplit = track.pan;
            float volumeScaleLow = velocitySplit <= 0 ? 1.0f : 1 - velocitySplit;
            scratchRect.copyFrom(getStyle(DimenIds.velocityLowStyle));
            scratchRect.origin.y -= (i + 1) * rowHeight;
            scratchRect.size.height = (getStyle(DimenIds.velocityLowStyle).size.height * track.volume) * volumeScaleLow;
            renderer.fillRect(scratchRect);
            float volumeScaleHigh = velocitySplit >= 0 ? 1.0f : 1 + velocitySplit;
            scratchRect.copyFrom(getStyle(DimenIds.velocityHighStyle));
            scratchRect.origin.y -= (i + 1) * rowHeight;
            scratchRect.size.height = (getStyle(DimenIds.velocityHighStyle).size.height * track.volume) * volumeScaleHigh;
            renderer.fillRect(scratchRect);
        }

        // Gray out inactive tracks
        GLES11.glColor4f(0, 0, 0, 0.45f);
        trackIndex = firstVisibleIndex;
        for ( i = firstVisibleIndex; i <= lastVisibleIndex; ++i, ++trackIndex ) {
            Track track;
            try {
                track = context.song.tracks.get(trackIndex);
            } catch ( IndexOutOfBoundsException e ) {
                break;
            }
            // A row is shaded when the track is muted, or when any track is soloed and this one
            // is not.
            if ( !track.muted && (context.song.soloCount <= 0 || track.solo) ) continue;
            // The shading uses the black 0.45-alpha colour set before this loop. It covers each
            // row from x 0 across layoutScale.gridSize.width, header column included.
            scratchRect.setFrame(0, (i + 1) * -rowHeight, this.context.layoutScale.gridSize.width, rowHeight);
            renderer.fillRect(scratchRect);
        }
        // Gray out the filter row when it is disabled
        if ( hasFilterRow && (context.song.transport.alternate || !context.audioEngine.filter.isEnabled()) ) {
            scratchRect.setFrame(0, (context.song.tracks.size() + 1) * -rowHeight, this.context.layoutScale.gridSize.width, rowHeight);
            renderer.fillRect(scratchRect);
        }

        GLES11.glColor4f(1, 1, 1, 1);

        // Undoes the translation from the start of draw, leaving the GL transform as it was before
        // draw.
        GLES11.glTranslatef(-translation.x, -translation.y, 0.0f);
    }

    // TrackEditMenu: the touched tracks and bars a selection or paste starts from, whether the
    // master row takes part in the bar selection, and its name of indexAt
    public int firstTrack, lastTrack, firstBar, lastBar;
    public boolean globalSelection;

    /**
     * Returns the same row index as indexAt.
     */
    public final int trackAt(final Point point) {
        return indexAt(point);
  }

    // TracksView: the list's names on the tracks screen. scrollPosition eases toward targetScroll
    // (TracksView.update); the mode flags say which mode lays the list out; tickSelection: the
    // BARS selection is by ticks, not whole bars; noteArea is the grid right of the headers.
    // The mix view's images and colours (showBuses) are kept for it; this list draws no mix view.
    public float targetScroll;
    public boolean showBuses, tracksMode, barsMode, tickSelection;
    public final Rect noteArea = contentRect;
    public Texture mixMutedBackground, fxIcon, noFxIcon, volumeBackground;
    public Color textColor, waveColor, meterColor;
    public float gridAlpha;
    public void refresh() { invalidate(); }
    public int rowAt(Point point) { return indexAt(point); }
    // The list eases to the scroll that shows the selected row
    public void scrollToSelection() {
        // Runs updateScrollRange for its result and its maxScroll update, takes the resulting
        // position as the target, then restores the current position so scrollPosition itself does
        // not jump.
        final float current = scrollPosition;
        updateScrollRange();
        targetScroll = scrollPosition;
        scrollPosition = current;
    }
}
