/*
 * Sprite that, while its dirty flag is set and a track is assigned, rebuilds two GL line buffers:
 * one with vertical measure lines, one with a horizontal segment per note placed by start time and
 * pitch. Each draw then paints a background, either a tinted texture or a filled rectangle, over
 * which the measure lines go and, for audio tracks, the note lines.
 */
package com.talvotor.musicstudio3;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.Mode;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.PointBuffer;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.VertexBuffer;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Texture;

/**
 * Draws a track preview: measure lines and the track's notes as
 * horizontal lines whose height follows their pitch.
 */
public final class WaveformView extends Sprite {

    /**
     * When null, nothing is rebuilt and only the background is drawn.
     */
    Track track = null;
    /**
     * Must be set after the track or song changes; draw rebuilds the buffers only while it is true
     * and clears it afterwards.
     */
    boolean dirty = false;

    private AppModel app;
    private BatchRenderer renderer;

    /**
     * Note-line color; fillBuffer tints the background when no track is set.
     */
    Color strokeBuffer = new Color();
    Color fillBuffer = new Color(Painter.WHITE);

    /**
     * When set, drawn as the tinted background instead of a filled rectangle.
     */
    Texture texture = null;

    /**
     * vertexBufferA holds note segments and vertexBufferB measure lines, two points per line.
     */
    private VertexBuffer vertexBufferA = new VertexBuffer();
    private VertexBuffer vertexBufferB = new VertexBuffer();

    public WaveformView(AppModel appModel) {
        super(appModel.layoutScale.clock, appModel.layoutScale.bufferTracker);
        app = appModel;
        renderer = app.layoutScale.renderer;
        // Both buffers are registered as line lists with an initial capacity of 512.
        renderer.registerBuffer(vertexBufferA, 512, Mode.LINES, false, false);
        renderer.registerBuffer(vertexBufferB, 512, Mode.LINES, false, false);
    }

    @Override
    public final void release() {
        // Deletes both buffer ids before the base class releases its own state.
        bufferTracker.deleteBuffers(2, new int[]{vertexBufferA.id, vertexBufferB.id});
        super.release();
    }

    /** Plots the tracks notes or features in a chart-like format. */
    @Override
    public final void draw() {

        // rebuild the line buffers
        if (dirty && track != null) {
            // Ticks map onto 0..1 of the width; an empty song falls back to 1/48.
            float tickScale = app.song.length > 0 ? 1 /
                    (float) (app.song.length) : (1 / 48f);
            Size size = this.size;

            // measures
            if (app.song.barCount <
                    (size.width / EnumUtils.getDimension(DimenIds.MEASURE_LINE_SPACING))) {
                // Rebuilt only when the bars fit, e.g. width 300 with spacing 10 allows up to 29
                // bars; otherwise vertexBufferB keeps its previous lines.
                PointBuffer vertexBuffer = (PointBuffer) vertexBufferB.data;
                vertexBufferB.count = 0;
                for (int measure = 0; measure < app.song.barCount;
                     measure++) {
                    float x = (size.width * measure) / app.song.barCount;
                    // Stops before the count reaches 65535 vertices.
                    if (vertexBufferB.count + 2 >= 65535) {
                        break;
                    }
                    // ensureCapacity returns true when it reallocated, so the local PointBuffer
                    // must be reloaded before writing.
                    if (renderer.ensureCapacity(vertexBufferB, vertexBufferB.count + 2)) {
                        vertexBuffer = (PointBuffer) vertexBufferB.data;
                    }
                    vertexBuffer.putRawPoint(x, 0);
                    vertexBuffer.putRawPoint(x, size.height);
                    vertexBufferB.count += 2;
                }
            }

            // notes
            PointBuffer vertexBuffer = (PointBuffer) vertexBufferA.data;
            vertexBufferA.count = 0;

            // calculate the vertical extents for the view
            int min = track.getMinPitch();
            int max = track.getMaxPitch();

            // The span is widened toward 12: min 40 and max 44 pad by 4 to 36..48, while clamping
            // at 0 or 84 can leave it narrower.
            int diff = Math.abs(max - min);
            if (diff < 12) {
                int padding = (12 - diff) / 2;
                min = Math.max(0, min - padding);
                max = Math.min(max + padding, 84);
            }
            int range = max - min;

            for (Note note : track.notes) {
                // Example: length 1920, start 480, note length 240 give x1 = 0.25 and x2 = 0.375
                // of the width; x2 is kept at least one unit past x1 and within the width.
                float x1 = tickScale * ((int) note.start);
                x1 = MathUtils.clamp(0, x1, 1) * size.width;
                float x2 = tickScale * ((int) (note.start + note.length)) * size.width;
                x2 = MathUtils.clamp(x1 + 1, x2, size.width);

                float y = note.pitch - min;
                // The lowest pitch lands at y 2 and the highest at height minus 1.
                y = 2 + (y * (size.height - 3)) / range;
                if (vertexBufferA.count + 2 >= 65535) {
                    break;
                }
                if (renderer.ensureCapacity(vertexBufferA, vertexBufferA.count + 2)) {
                    vertexBuffer = (PointBuffer) vertexBufferA.data;
                }
                vertexBuffer.putRawPoint(x1, y);
                vertexBuffer.putRawPoint(x2, y);
                vertexBufferA.count += 2;
            }

            // Both buffers are uploaded, though measure lines may be unchanged.
            BatchRenderer.uploadBuffer(vertexBufferA);
            BatchRenderer.uploadBuffer(vertexBufferB);
            dirty = false;
        }

        Size size = this.size;
        Point position = this.getBounds().origin;
        // Drawing below uses local coordinates; the translation is undone at the end.
        GLES11.glTranslatef(position.x, position.y, 0);

        // A texture is tinted by the track color at full alpha; a plain fill uses 0.6.
        if (texture != null) {
            if (track != null) {
                Painter.setColorAlpha(track.color, 1f);
            } else {
                Painter.setColorAlpha(fillBuffer, 0.6f);
            }
            renderer.drawTexture(texture, new Rect(0, 0, size.width, size.height));
        } else {
            if (track != null) {
                Painter.setColorAlpha(track.color, 0.6f);
            } else {
                Painter.setColorAlpha(fillBuffer, 0.6f);
            }
            renderer.fillRect(new Rect(0, 0, size.width, size.height));
        }

        // Unbinding the texture draws the lines untextured; measure lines use a faint gray.
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
        GLES11.glColor4f(0.1f, 0.1f, 0.1f, 0.1f);
        renderer.drawBuffer(vertexBufferB);

        // Note lines are drawn only for audio tracks, although the buffer is built for any track.
        if (track != null && track.mode == TrackType.AUDIO) {
            Painter.setColor(strokeBuffer);
            renderer.drawBuffer(vertexBufferA);
        }

        // Color is reset to opaque white for later drawing.
        GLES11.glColor4f(1, 1, 1, 1);
        GLES11.glTranslatef(-position.x, -position.y, 0);
    }
}
