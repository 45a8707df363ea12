/*
 * Draws one track's notes as an OpenGL ES 1.1 piano roll and maps screen positions back to keys
 * and ticks for drag selection. The vertical layout comes from the fractional key range
 * viewMinKey..viewMaxKey, from which keyHeight and the per-key keyOffsets table are derived,
 * recomputed lazily through keyOffsetsDirty. The horizontal layout comes from the TimelineState's
 * visible tick range and grid positions. When needsRedraw is set, draw rebuilds and uploads all
 * eight vertex buffers; on every frame it then draws, in order, the background, key shading, grid
 * and octave lines, bar shading, note and bend quads, note edges, octave labels and the selection
 * overlay. Callers fill dragStart and dragLast, then call applySelection to turn the dragged
 * rectangle into a tick and key region on the track.
 */
package com.talvotor.musicstudio3;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Hsv;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Mode;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.PointBuffer;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.TexturedQuadBuffer;
import com.talvotor.musicstudio3.graphics.VertexBuffer;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Texture;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import java.util.ArrayList;

public final class PianoRollView extends Sprite
{
	public Track sequence;
	/**
	 * Set this to make the next draw rebuild and re-upload all geometry. draw clears it
	 * afterwards. It starts true so that the first draw builds the buffers.
	 */
	public boolean needsRedraw = true;
	/**
	 * Set by the view-range setters and cleared by updateKeyOffsets. keyAt and draw check it
	 * before they read keyOffsets.
	 */
	boolean keyOffsetsDirty = true;
	public boolean enabled = false;
	/**
	 * Width in pixels of the left strip that holds the octave labels. Note geometry starts at this
	 * x in local coordinates.
	 */
	public float gutterWidth = 27.0f;
	public Rect contentRect = new Rect();
	private AppModel owner;
	private TimelineState playback;
	BatchRenderer renderer; 
	/**
	 * Hard key bounds that every range setter clamps against.
	 */
	public int minKey = 0;
	public int maxKey = 84;
	/**
	 * Visible key range, possibly fractional. keyHeight is size.height divided by its span; for
	 * example, 24..40 on a 320-pixel view gives 20 pixels per key.
	 */
	float viewMinKey = 24.0f;
	float viewMaxKey = 40.0f;
	/**
	 * Clamped like the view range, but neither draw nor keyAt reads it.
	 */
	float targetMinKey = 24.0f;
	float targetMaxKey = 40.0f;
	/**
	 * Drag corners in screen coordinates. applySelection and the selection overlay read them.
	 */
	public Point dragStart = new Point();
	public Point dragLast = new Point();
	public boolean showSelection = false;
	public boolean highlightSelected = false;
	float keyHeight;
	/**
	 * noteHeight is fixed at 2 pixels by updateKeyOffsets. noteInset centres a strip of that
	 * height inside a key lane and is used for bend strips.
	 */
	private float noteHeight;
	private float noteInset;
	/**
	 * 86 entries, one lane top per key index 0..85. This keeps keyOffsets[i + 1] in keyAt and
	 * keyOffsets[ceil(viewMaxKey)] in draw within bounds while maxKey is 84.
	 */
	float[] keyOffsets = new float[0x56];
	/**
	 * Per-velocity colour tables, indexed by the note velocity clamped to 127.
	 */
	private float[][] normalColors = new float[0x80][4];
	private float[][] highlightColors = new float[0x80][4];
	private float[][] borderColors = new float[0x80][4];
	private float[] specialColor = new float[4];
	private float[] specialHighlightColor = new float[4];
	private float[] whiteColor = new float[4];
	private Texture backgroundTexture;
	public Texture noteTexture;
	public Texture labelTexture;
	Label labels;
	private Color backgroundColor;
	private VertexBuffer noteQuads = new VertexBuffer();
	private VertexBuffer noteEdges = new VertexBuffer();
	private VertexBuffer bendQuads = new VertexBuffer();
	private VertexBuffer controlLines = new VertexBuffer();
	private VertexBuffer beatLines = new VertexBuffer();
	private VertexBuffer blackKeyQuads = new VertexBuffer();
	private VertexBuffer separatorLines = new VertexBuffer();
	private VertexBuffer loopShades = new VertexBuffer();
	/**
	 * An extra GL buffer name that the constructor generates and release deletes together with the
	 * vertex buffers.
	 */
	private int bufferName;
	
	public PianoRollView(AppModel model, TimelineState playback)
	{
		super(model.layoutScale.clock, model.layoutScale.bufferTracker);
		owner = model;
		renderer = model.layoutScale.renderer;
		this.playback = playback;
		
		Color color = new Color();
		Hsv hsv = new Hsv();
		
		// Each velocity gets a hue that moves linearly from about 0.696 at velocity 0 down to 0.15
		// at velocity 127, with value 0.75 and saturation 0.9 held fixed; the zero-weighted terms
		// leave them constant.
		for(int i = 0; i < 0x80; ++i)
		{
			float interp = (float)(i + 1) / 128.0f;
			
			hsv.value = 0.75f + (interp * 0.0f);
			hsv.saturation = 0.9f + (interp * 0.0f);
			hsv.hue = 0.7f - (0.54999995f * interp);
			color = Painter.hsvToRgb(hsv);
			
			normalColors[i][0] = color.red;
			normalColors[i][1] = color.green;
			normalColors[i][2] = color.blue;
			normalColors[i][3] = 1.0f;
			
			// The highlight colour raises value by 0.35 and caps it at 1.0, so every highlight
			// colour is the base hue at full brightness.
			hsv.value = Math.min(hsv.value + 0.35f, 1.0f);
			color = Painter.hsvToRgb(hsv);
			
			highlightColors[i][0] = color.red;
			highlightColors[i][1] = color.green;
			highlightColors[i][2] = color.blue;
			highlightColors[i][3] = 1.0f;
			
			// The border colour scales each channel by 0.7 * 0.8 = 0.56 (for example, 0.5 becomes
			// 0.28) and uses alpha 0.7. It fills the bend strips.
			borderColors[i][0] = 0.7f * Math.min(normalColors[i][0] * 0.8f, 1.0f);
			borderColors[i][1] = 0.7f * Math.min(normalColors[i][1] * 0.8f, 1.0f);
			borderColors[i][2] = 0.7f * Math.min(normalColors[i][2] * 0.8f, 1.0f);
			borderColors[i][3] = 0.7f;
		}
		
		// Stuck notes use this colour whether or not they are selected, because both special
		// colours are built from the same hex value with the same 0.9 scaling.
		color = Painter.colorFromHex(0xff4444);
		
		specialColor[0] = color.red * 0.9f;
		specialColor[1] = color.green * 0.9f;
		specialColor[2] = color.blue * 0.9f;
		specialColor[3] = 0.9f;

		color = Painter.colorFromHex(0xff4444);
		
		specialHighlightColor[0] = color.red * 0.9f;
		specialHighlightColor[1] = color.green * 0.9f;
		specialHighlightColor[2] = color.blue * 0.9f;
		specialHighlightColor[3] = 0.9f;

		whiteColor[0] = 1.0f;
		whiteColor[1] = 1.0f;
		whiteColor[2] = 1.0f;
		whiteColor[3] = 1.0f;
		
		// The capacities are starting vertex counts; ensureCapacity grows a buffer during
		// rebuilds. Only noteQuads and bendQuads pass true for both flags, and draw later checks
		// their textured flag.
		renderer.initBuffer(noteQuads, 512, Mode.QUADS, true, true);
		renderer.initBuffer(noteEdges, 512, Mode.LINES, false, false);
		renderer.initBuffer(bendQuads, 512, Mode.QUADS, true, true);
		renderer.initBuffer(controlLines, 512, Mode.LINES, false, false);
		renderer.initBuffer(beatLines, 32, Mode.LINES, false, false);
		// 344 vertices is four for each of the 86 key slots. The shading loop adds to this buffer
		// without calling ensureCapacity.
		renderer.initBuffer(blackKeyQuads, 344, Mode.QUADS, false, false);
		renderer.initBuffer(separatorLines, 64, Mode.QUADS, false, false);
		renderer.initBuffer(loopShades, 512, Mode.QUADS, false, false);

		int[] bufferNames = new int[1];
		GlHelper.genBuffers(1, bufferNames);
		bufferName = bufferNames[0];
	}
	
	@Override
	public final void release()
	{
		// Holds the eight vertex buffer ids plus bufferName. The count of 9 passed to
		// deleteBuffers must match this array's length if a buffer is added.
		int[] bufferNames = new int[] {
			this.noteQuads.id,
			this.noteEdges.id,
			this.bendQuads.id,
			this.controlLines.id,
			this.beatLines.id,
			this.blackKeyQuads.id,
			this.separatorLines.id,
			this.loopShades.id,
			this.bufferName,
		};
		
		GlHelper.deleteBuffers(9, bufferNames);
		if(labels != null)
			labels.release();
		super.release();
	}

	/**
	 * MathUtils.clamp takes (low, value, high) here. The new minimum is kept between minKey and
	 * maxKey less the minimum-range dimension, and keyHeight is recomputed at once against the
	 * current viewMaxKey.
	 */
	public final void setViewMinKey(float minKey)
	{
		viewMinKey = MathUtils.clamp(this.minKey, minKey, maxKey - EnumUtils.getDimension(DimenIds.PIANO_ROLL_MIN_KEY_RANGE));
		keyHeight = size.height / (viewMaxKey - viewMinKey);
		keyOffsetsDirty = true;
	}
	
	/**
	 * The new maximum is kept between minKey plus the minimum-range dimension and maxKey. keyAt
	 * and draw rebuild the offsets lazily.
	 */
	public final void setViewMaxKey(float maxKey)
	{
		viewMaxKey = MathUtils.clamp(minKey + EnumUtils.getDimension(DimenIds.PIANO_ROLL_MIN_KEY_RANGE), maxKey, this.maxKey);
		keyHeight = size.height / (viewMaxKey - viewMinKey);
		keyOffsetsDirty = true;
	}
	
	public final void setTargetMinKey(float minKey)
	{
		// Same clamp as setViewMinKey, but it changes neither keyHeight nor the offsets.
		targetMinKey = MathUtils.clamp(this.minKey, minKey, maxKey - EnumUtils.getDimension(DimenIds.PIANO_ROLL_MIN_KEY_RANGE));
	}
	
	public final void setTargetMaxKey(float maxKey)
	{
		targetMaxKey = MathUtils.clamp(this.minKey + EnumUtils.getDimension(DimenIds.PIANO_ROLL_MIN_KEY_RANGE), maxKey, this.maxKey);
	}
	
	// Maps a screen y coordinate to the nearest key.
	public final int keyAt(float y)
	{
		// Converts the y value to frame-local space, shifted up by one key lane, before comparing
		// it with lane tops. Values above or below the view return the view bounds truncated to
		// int.
		y = y - this.getFrame().origin.y - keyHeight;

		if(y < 0.0f)
		{
			return (int)viewMinKey;
		}
		else if(y > size.height)
		{
			return (int)viewMaxKey;
		}
		else
		{
			if(keyOffsetsDirty)
			{
				updateKeyOffsets();
			}

			// Finds the first lane top below y and returns whichever of that key and the next has
			// the closer top. For example, with keyHeight 20 and viewMinKey 24, y = 25 first
			// passes key 26 (top 40); |40-25| = 15 beats |60-25| = 35, so the result is 26. Keys
			// below the view have negative tops and never match.
			for(int i = minKey; i < maxKey; ++i)
			{
				float offset = keyOffsets[i];

				if(offset > y)
				{
					if(Math.abs(offset - y) < Math.abs(keyOffsets[i + 1] - y) || i == 84)
					{
						return i;
					}
					else
					{
						return i + 1;
					}
				}
			}

			// Reached only when no lane top below minKey..maxKey-1 exceeds y.
			return (int)viewMaxKey;
		}
	}
	
	public final void applySelection(boolean addToSelection)
	{
		float x0 = playback.position.x;
		// Drag x values are made relative to the timeline's position before tickAt converts them.
		// The two ticks and two keys are then ordered so the region is the same whichever way the
		// drag went.
		long t0 = playback.tickAt(dragStart.x - x0);
		long t1 = playback.tickAt(dragLast.x - x0);
		long minTick = Math.min(t0, t1);
		long maxTick = Math.max(t0, t1);

		// Offsets are recomputed unconditionally so that keyAt works from the current size and
		// range. The local minKey and maxKey below shadow the fields.
		updateKeyOffsets();

		int startKey = keyAt(dragStart.y);
		int endKey = keyAt(dragLast.y);
		int minKey = Math.min(startKey, endKey);
		int maxKey = Math.max(startKey, endKey);
		
		if(addToSelection)
		{
			// With addToSelection, sequence.pasteSelection runs before toggleRegion over the same
			// region; otherwise selectRegion is used.
			sequence.pasteSelection();
			sequence.toggleRegion(minTick, maxTick, minKey, maxKey);
		}
		else
		{
			sequence.selectRegion(minTick, maxTick, minKey, maxKey);
		}
	}
	
	// Recomputes the vertical offset of every key lane relative to the lowest visible key.
	final void updateKeyOffsets()
	{
		keyHeight = size.height / (viewMaxKey - viewMinKey);
		noteHeight = 2.0f;
		noteInset = 0.5f * (keyHeight - noteHeight);
		
		for(int i = 0, length = keyOffsets.length; i < length; ++i)
		{
			// Reduces to (i - viewMinKey) * keyHeight, so tops grow with key index. For example,
			// key 36 with viewMinKey 24 and keyHeight 20 has its top at 240.
			keyOffsets[i] = (float)(MathUtils.floor(i / 12.0f) * 12.0f - viewMinKey) * keyHeight + (float)(i % 12) * keyHeight;
		}
		
		keyOffsetsDirty = false;
	}
	
	@Override
	public final void layout()
	{
		super.layout();
		// Only the origin is shifted by the gutter; the width is copied from the frame unchanged.
		contentRect = new Rect(getFrame());
		contentRect.origin.x += gutterWidth;
	}
	
	@Override
	public final void draw()
	{
		if(sequence != null)
		{
			// Geometry is rebuilt only when needsRedraw is set. Otherwise the last uploaded buffers
			// are drawn again.
			if(needsRedraw && sequence != null)
			{
				if(keyOffsetsDirty)
				{
					updateKeyOffsets();
				}
				
				// ensureCapacity can replace a buffer's data object, so each time it returns true
				// the code below fetches the local reference again before adding points.
				PointBuffer pointBufferLine = (PointBuffer)beatLines.data;
				PointBuffer pointBufferTri = (PointBuffer)blackKeyQuads.data;
				PointBuffer pointBufferQuad = (PointBuffer)separatorLines.data;
				TexturedQuadBuffer quadBuffer = (TexturedQuadBuffer)noteQuads.data;
				PointBuffer pointBuffer = (PointBuffer)noteEdges.data;
				TexturedQuadBuffer quadBufferAlt = (TexturedQuadBuffer)bendQuads.data;
				
				float viewRangeKeys = viewMaxKey - viewMinKey;
				long viewMinTick = playback.viewStart;
				long viewMaxTick = playback.viewEnd;
				// Scale from ticks to a 0..1 fraction of the note area. An empty tick range falls
				// back to one bar. For example, a range of 0..1920 gives 1/1920, so tick 960 lands
				// halfway across.
				float invViewRangeTicks = viewMaxTick - viewMinTick > 0L ? 1.0f / (viewMaxTick - viewMinTick) : 1.0f / owner.song.ticksPerBar;
				float noteAreaWidth = (this.size.width - gutterWidth);
				// floor and ceil make sure that partly visible keys at both edges get geometry.
				int minKeyIndex = (int)MathUtils.floor(viewMinKey);
				int maxKeyIndex = (int)MathUtils.ceil(viewMaxKey);
				Size size = this.size;
				this.backgroundColor = Painter.colorFromHex(0x3e4857);
				
				this.blackKeyQuads.count = 0;
				this.separatorLines.count = 0;
				
				// Key shading is built only when lanes are tall enough. Otherwise the counts stay
				// zero and both layers draw nothing.
				if(keyHeight >= EnumUtils.getDimension(DimenIds.PIANO_ROLL_MIN_SHADED_KEY_HEIGHT))
				{
					for(int i = minKeyIndex; i <= maxKeyIndex; ++i)
					{
						float top = keyOffsets[i];
						float bottom = top + keyHeight;
						int baseKey = i % 12;
						
						// Pitch classes 1, 3, 6, 8 and 10 follow the black-key pattern counted
						// from index 0. Class 4 gets a 1-pixel band centred on its lower lane edge
						// instead.
						if((baseKey == 1
							|| baseKey == 3
							|| baseKey == 6
							|| baseKey == 8
							|| baseKey == 10))
						{
							pointBufferTri.addPoint(gutterWidth, top);
							pointBufferTri.addPoint(size.width, top);
							pointBufferTri.addPoint(gutterWidth, bottom);
							pointBufferTri.addPoint(size.width, bottom);

							this.blackKeyQuads.count += 4;
						}
						else if(baseKey == 4)
						{
							pointBufferQuad.addPoint(gutterWidth, bottom - 0.5f);
							pointBufferQuad.addPoint(size.width, bottom - 0.5f);
							pointBufferQuad.addPoint(gutterWidth, bottom + 0.5f);
							pointBufferQuad.addPoint(size.width, bottom + 0.5f);

							this.separatorLines.count += 4;
						}
						
					}
					
					BatchRenderer.upload(blackKeyQuads);
					BatchRenderer.upload(this.separatorLines);
				}
				
				// Two vertices per grid line. gridLineX holds the major and minor positions in one
				// array, read in order through j.
				controlLines.count = (playback.majorLineCount + playback.minorLineCount) * 2;
				
				if(controlLines.count > 0)
				{
					renderer.ensureCapacity(controlLines, controlLines.count);
					pointBuffer = (PointBuffer)controlLines.data;
					
					int j = 0;
					
					for(int i = 0, length = controlLines.count / 2; i < length; ++i, j++)
					{
						float x = gutterWidth + playback.gridLineX[j];
						float y = 0.0f;
						pointBuffer.addPoint(x, y);
						pointBuffer.addPoint(x, size.height);
					}
					
					BatchRenderer.upload(controlLines);
				}

				beatLines.count = 0;
				
				// Adds one full-width line at each key index divisible by 12. The y computed here
				// equals keyOffsets[i]; for example, key 36 with viewMinKey 24, a 16-key span and
				// height 320 gives 240.
				for(int i = minKeyIndex, length = maxKeyIndex; i <= length; ++i)
				{
					if(i % 12 == 0)
					{
						if(renderer.ensureCapacity(beatLines, beatLines.count + 2))
						{
							pointBufferLine = (PointBuffer)beatLines.data;
						}
						
						float y = size.height * (i - viewMinKey) / viewRangeKeys;

						pointBufferLine.addPoint(gutterWidth, y);
						pointBufferLine.addPoint(size.width, y);
						
						beatLines.count += 2;
					}
				}
				
				BatchRenderer.upload(beatLines);

				// The count is reset even when shading is off, so stale bar shading is never
				// drawn; the draw step checks count > 0.
				loopShades.count = 0;
				
				if(playback.shadingMode == 1)
				{
					pointBuffer = (PointBuffer)loopShades.data;
					float height = size.height;
					
					// Shades every odd bar. For example, with 1920 ticks per bar and a view of
					// 3000..9000, the bars run from 1 to 4, and bars 1 and 3 are shaded. Each quad
					// is clipped to the note area, and the loop stops once a quad reaches the
					// right edge.
					int beatIndex = (int)MathUtils.floor((float)playback.viewStart / owner.song.ticksPerBar);
					int maxBeat = (int)MathUtils.ceil((float)playback.viewEnd / owner.song.ticksPerBar);
					int beatMod = 2;
					
					for (int i = beatIndex; i < maxBeat; i++)
					{
						if (i % beatMod == 0)
						{
							continue;
						}
						
						if (this.renderer.ensureCapacity(this.loopShades, this.loopShades.count + 4))
						{
							pointBuffer = (PointBuffer)this.loopShades.data;
						}
						
						float time = this.playback.xForTick((long)(this.owner.song.ticksPerBar * i));
						float x0 = gutterWidth + time;
						float x1 = x0 + playback.barWidth;

						if (x0 < gutterWidth)
						{
							x0 = gutterWidth;
						}

						if (x1 > size.width)
						{
							x1 = size.width;
						}

						float top = 0.0f;
						float bottom = height;

						pointBuffer.addPoint(x0, top);
						pointBuffer.addPoint(x1, top);
						pointBuffer.addPoint(x0, bottom);
						pointBuffer.addPoint(x1, bottom);

						loopShades.count += 4;

						if (x1 == size.width)
						{
							break;
						}
					}

					BatchRenderer.upload(loopShades);
				}
				
				pointBuffer = (PointBuffer)noteEdges.data;
				quadBuffer = (TexturedQuadBuffer)noteQuads.data;
				quadBufferAlt = (TexturedQuadBuffer)bendQuads.data;
				noteQuads.count = 0;
				noteEdges.count = 0;
				bendQuads.count = 0;

				// The break on n.start assumes that sequence.notes is ordered by start tick.
				for(Note n : (Iterable<Note>)sequence.notes)
				{
					if(n.start > viewMaxTick)
					{
						break;
					}
					
					// Notes with bends are kept even when their key is off screen, because their
					// bend strips can cross visible rows.
					if((n.pitch <= maxKeyIndex
						&& n.pitch >= minKeyIndex)
						|| n.bends.size() > 0)
					{
						if(n.start + n.length >= viewMinTick)
						{
							// When either quad buffer would reach 0xffff vertices, the else branch
							// breaks out of the loop and later notes are not drawn.
							if(noteQuads.count + 4 < 0xffff
								&& bendQuads.count + 4 < 0xffff)
							{
								float[] noteColor;
								int noteIndex = Math.min(n.velocity, 127);
								
								// Colour priority is stuck first, then selected (white when
								// highlightSelected is set), then the velocity colour.
								if(n.stuck)
								{
									if(n.selected)
									{
										noteColor = specialHighlightColor;
									}
									else
									{
										noteColor = specialColor;
									}
								}
								else if(n.selected)
								{
									if(highlightSelected)
									{
										noteColor = whiteColor;
									}
									else
									{
										noteColor = highlightColors[noteIndex];
									}
								}
								else
								{
									noteColor = normalColors[noteIndex];
								}

								// Only the start is clamped to the view; x1 is then kept at least
								// 1 pixel right of x0 and inside the note area. For example, with
								// a 0..1920 view, a 960-pixel area and a 27-pixel gutter, a note
								// at tick 480 of length 240 spans x 267..387.
								float startFraction = (n.start - viewMinTick) * invViewRangeTicks;
								float startPixel = MathUtils.clamp(0.0f, startFraction, 1.0f) * noteAreaWidth;
								float endFraction = (n.start + n.length - viewMinTick) * invViewRangeTicks;
								float endPixel = endFraction * noteAreaWidth;

								float x0 = (float)(gutterWidth + startPixel);
								float y0 = keyOffsets[n.pitch];
								float x1 = MathUtils.clamp(x0 + 1.0f, endPixel + gutterWidth, gutterWidth + noteAreaWidth);
								float y1 = y0 + keyHeight;

								if(renderer.ensureCapacity(noteQuads, noteQuads.count + 4))
								{
									quadBuffer = (TexturedQuadBuffer)noteQuads.data;
								}

								quadBuffer.addNoteVertex(x0, y0, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);
								quadBuffer.addNoteVertex(x1, y0, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);
								quadBuffer.addNoteVertex(x0, y1, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);
								quadBuffer.addNoteVertex(x1, y1, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);

								noteQuads.count += 4;

								// Vertical edge lines at both ends are added only for notes wider
								// than 4 pixels.
								if(x1 - x0 > 4.0f)
								{
									if(renderer.ensureCapacity(noteEdges, noteEdges.count + 4))
									{
										pointBuffer = (PointBuffer)noteEdges.data;
									}

									pointBuffer.addPoint(x0, y0);
									pointBuffer.addPoint(x0, y1);
									pointBuffer.addPoint(x1, y0);
									pointBuffer.addPoint(x1, y1);

									noteEdges.count += 4;
								}
								
								if(n.bends.size() > 0)
								{
									float[] borderColor = borderColors[noteIndex];
									// p0 and p1 hold the previous bend point's offset and value,
									// seeded from the first point. The first iteration is
									// therefore zero width and is skipped, and a skipped segment
									// leaves p0 and p1 on the earlier point.
									long p0 = ((PitchBendPoint)n.bends.get(0)).offset;
									long p1 = ((PitchBendPoint)n.bends.get(0)).value;
									int j = -1;
									
									for(PitchBendPoint point : (ArrayList<PitchBendPoint>)n.bends)
									{
										++j;
										
										// Stops once the previous point lies past the view end or
										// past the note's length.
										if(n.start + p0 > viewMaxTick
											|| p0 > n.length)
										{
											break;
										}
										else
										{
											startFraction = (n.start + p0 - viewMinTick) * invViewRangeTicks;
											startPixel = startFraction * noteAreaWidth;
											x0 = gutterWidth + startPixel;

											endFraction = (n.start + Math.min(point.offset, n.length) - viewMinTick) * invViewRangeTicks;
											endPixel = endFraction * noteAreaWidth;
											x1 = gutterWidth + endPixel;

											if(x1 - x0 < 1.0f)
											{
												continue;
											}
											
											// Pitch bend values span +/-24 semitones around the note's key.
											y0 = ((n.pitch + (24.0f * (p1 - 8192.0f) / 8191.5f)) - viewMinKey) * keyHeight + noteInset;
											y1 = y0 + noteHeight;

											float y3 = ((n.pitch + (24.0f * (point.value - 8192.0f) / 8191.5f)) - viewMinKey) * keyHeight + noteInset + noteHeight;

											if(renderer.ensureCapacity(bendQuads, bendQuads.count + 4))
											{
												quadBufferAlt = (TexturedQuadBuffer)bendQuads.data;
											}
											
											quadBufferAlt.addBendVertex(x0, y0, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
											quadBufferAlt.addBendVertex(x1, y0, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
											quadBufferAlt.addBendVertex(x0, y1, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
											quadBufferAlt.addBendVertex(x1, y1, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);

											bendQuads.count += 4;
											
											// From the second point onward, a 1-pixel-wide
											// vertical connector joins the previous strip's top to
											// the bottom of the new value's strip at the segment's
											// right end.
											if(j > 0
												&& point.offset < n.length)
											{
												if(renderer.ensureCapacity(bendQuads, bendQuads.count + 4))
												{
													quadBufferAlt = (TexturedQuadBuffer)bendQuads.data;
												}
												
												quadBufferAlt.addBendVertex(x1 - 1.0f, y0, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
												quadBufferAlt.addBendVertex(x1, y0, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
												quadBufferAlt.addBendVertex(x1 - 1.0f, y3, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
												quadBufferAlt.addBendVertex(x1, y3, borderColor[0], borderColor[1], borderColor[2], borderColor[3]);

												bendQuads.count += 4;
											}
											
											p0 = point.offset;
											p1 = point.value;
										}
									}
								}
							}
							else
							{
								break;
							}
						}
					}
				}
				
				// Appends the first selected note found again in white. Being added last, it draws
				// over the other notes. The loop stops after that one note.
				if(highlightSelected)
				{
					float[] noteColor = whiteColor;
					
					for(Note n : (Iterable<Note>)sequence.notes)
					{
						if(n.start > viewMaxTick)
						{
							break;
						}
						
						if(n.selected)
						{
							float startFraction = (n.start - viewMinTick) * invViewRangeTicks;
							float startPixel = MathUtils.clamp(0.0f, startFraction, 1.0f) * noteAreaWidth;
							float endFraction = (n.start + n.length - viewMinTick) * invViewRangeTicks;
							float endPixel = endFraction * noteAreaWidth;
							
							float x0 = (float)(gutterWidth + startPixel);
							float y0 = keyOffsets[n.pitch];
							float x1 = MathUtils.clamp(x0 + 1.0f, endPixel + gutterWidth, gutterWidth + noteAreaWidth);
							float y1 = y0 + keyHeight;
							
							if(renderer.ensureCapacity(noteQuads, noteQuads.count + 4))
							{
								quadBuffer = (TexturedQuadBuffer)noteQuads.data;
							}
							
							quadBuffer.addNoteVertex(x0, y0, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);
							quadBuffer.addNoteVertex(x1, y0, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);
							quadBuffer.addNoteVertex(x0, y1, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);
							quadBuffer.addNoteVertex(x1, y1, noteColor[0], noteColor[1], noteColor[2], noteColor[3]);

							noteQuads.count += 4;
							
							break;
						}
					}
				}
				
				if(noteQuads.textured)
				{
					BatchRenderer.applyTexture(noteQuads, noteTexture);
				}
				if(bendQuads.textured)
				{
					BatchRenderer.applyTexture(bendQuads, noteTexture);
				}
				BatchRenderer.upload(noteQuads);
				BatchRenderer.upload(noteEdges);
				BatchRenderer.upload(bendQuads);
				
				needsRedraw = false;
			}

			// Geometry was built in frame-local coordinates, so the origin is translated here and
			// undone before the selection overlay, which uses screen coordinates.
			Size size = this.size;
			Rect spriteRect = getFrame();
			Point origin = getFrame().origin;
			GLES11.glTranslatef(origin.x, origin.y, 0.0f);
			Rect clipRect = new Rect(gutterWidth, 0.0f, size.width - gutterWidth, size.height);
			Painter.setColor(backgroundColor);

			if(backgroundTexture != null)
			{
				renderer.drawTexture(backgroundTexture, clipRect);
			}
			else
			{
				renderer.fillRect(clipRect);
			}
			
			// The untextured layers are drawn back to front, each under its own glColor4f tint and
			// alpha.
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
			GLES11.glColor4f(0.0f, 0.0f, 0.0f, 0.4f);
			renderer.draw(blackKeyQuads);
			GLES11.glColor4f(0.1f, 0.1f, 0.1f, 0.1f);
			renderer.draw(controlLines);
			GLES11.glColor4f(0.0f, 0.0f, 0.0f, 0.15f);
			renderer.draw(separatorLines);
			GLES11.glColor4f(0.6f, 0.6f, 0.6f, 0.6f);
			renderer.draw(beatLines);

			if (loopShades.count > 0)
			{
				GLES11.glColor4f(0.0f, 0.0f, 0.0f, 0.1f);
				renderer.draw(loopShades);
			}

			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
			if(noteTexture != null)
			{
				noteTexture.bind();
			}
			else
			{
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
			}
			
			renderer.draw(noteQuads);
			
			if(bendQuads.count > 0)
			{
				if(noteTexture != null)
				{
					noteTexture.bind();
				}
				else
				{
					GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
				}

				renderer.draw(bendQuads);
			}
			
			// Note edges go on top of the note and bend quads as half-transparent black lines with
			// no texture.
			GLES11.glColor4f(0.0f, 0.0f, 0.0f, 0.5f);
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
			renderer.draw(noteEdges);
			GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			if(labelTexture != null)
			{
				// labelHeight is the height of one octave. Label i starts at keyOffsets[12 * i];
				// for example, with viewMinKey 24 and keyHeight 20, label 2 starts at y 0. Labels
				// that lie entirely outside the view are skipped.
				float labelHeight = size.height * 12.0f / (viewMaxKey - viewMinKey);
				float baseY = -viewMinKey * labelHeight / 12.0f - labelHeight;
				float labelY = baseY;
				Rect labelRect = new Rect(0.0f, 0.0f, gutterWidth, labelHeight);
				int i = 0;
				
				for(int length = 8; i < length; ++i)
				{
					labelY += labelHeight;
					
					if(labelY + labelHeight < 0.0f)
					{
						continue;
					}
					else if(labelY >= size.height)
					{
						continue;
					}
					else
					{
						labelRect.origin.y = labelY;
						renderer.drawTexture(labelTexture, labelRect);
					}
				}
				
				if(labels != null)
				{
					// One Label is reused for every octave: its text becomes the octave number
					// counted from 1, it is placed at the label frame offset by the octave's y,
					// and then it is refreshed and rendered.
					Color textColor = labels.textColor;
					GLES11.glColor4f(textColor.red, textColor.green, textColor.blue, 1.0f);
					
					for(i = 0; i < 8; ++i)
					{
						baseY += labelHeight;
						
						if(labels.size.height + baseY < 0.0f)
						{
							continue;
						}
						else if(baseY >= size.height)
						{
							continue;
						}
						else
						{
							labels.setText(Integer.toString(i + 1));
							labels.setPosition(new Point(EnumUtils.getRect(DimenIds.PIANO_ROLL_LABEL_FRAME).origin.x, EnumUtils.getRect(DimenIds.PIANO_ROLL_LABEL_FRAME).origin.y + baseY));
							labels.refresh();
							labels.render();
						}
					}
					
					GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				}
			}
			
			GLES11.glTranslatef(-origin.x, -origin.y, 0.0f);
			
			if(showSelection)
			{
				GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
				GLES11.glColor4f(0.2f, 0.2f, 0.2f, 0.2f);
				
				Rect selectionRect = new Rect();
				// The overlay is clamped to the note area of the frame. Width and height are
				// measured from the unclamped dragStart, so they are negative when the drag goes
				// left or up.
				selectionRect.origin.x = MathUtils.clamp(spriteRect.origin.x + gutterWidth, dragStart.x, spriteRect.origin.x + spriteRect.size.width);
				selectionRect.origin.y = MathUtils.clamp(spriteRect.origin.y, dragStart.y, spriteRect.origin.y + spriteRect.size.height);
				selectionRect.size.width = MathUtils.clamp(spriteRect.origin.x + gutterWidth, dragLast.x, spriteRect.origin.x + spriteRect.size.width) - dragStart.x;
				selectionRect.size.height = MathUtils.clamp(spriteRect.origin.y, dragLast.y, spriteRect.size.height + spriteRect.origin.y) - dragStart.y;
				
				renderer.fillRect(selectionRect);
				GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			}
		}
		
	}
	

	// TracksView: its names of the key range setters; handled is raised by an edit that saved its
	// own undo, so the release handler does not save another
	public boolean handled;
	/**
	 * Each forwards its argument unchanged to the matching view or target setter, so clamping and
	 * keyHeight updates follow those methods.
	 */
	public final void setLow(float key) { setViewMinKey(key); }
	public final void setHigh(float key) { setViewMaxKey(key); }
	public final void setTargetLow(float key) { setTargetMinKey(key); }
	public final void setTargetHigh(float key) { setTargetMaxKey(key); }
}
