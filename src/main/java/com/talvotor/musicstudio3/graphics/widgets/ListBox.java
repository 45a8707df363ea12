/*
 * Keeps a list of ListItems and shows them as rows hanging down from the list's own position,
 * skipping entries under collapsed groups (itemAtRow maps a visible row to an item index).
 * Scrolling is done by moving position.y, clamped to minScroll.y..maxScroll.y; measure() must run
 * after rows change so maxScroll matches the row count. Touch handlers drag the list and record
 * the last move's speed; update() then either runs a timed linear move or lets that fling slow
 * down. draw() walks the visible rows inside the viewport and renders each row's texts through
 * Labels cached by their text.
 */
package com.talvotor.musicstudio3.graphics.widgets;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.render.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * A scrolling list of rows. The rows hang down from the list's position (row i spans
 * position.y - (i + 1) * rowHeight .. position.y - i * rowHeight) and show through the viewport.
 * Scrolling moves the position between minScroll and maxScroll: by dragging, then by the fling
 * speed left at release, slowing down each frame.
 */
public class ListBox extends Sprite {
  /**
   * With dt = 0.016 s the speed is multiplied by 1 - 4 * 0.016 = 0.936 per frame; since update()
   * caps dt at 0.1 s, the factor never drops below 0.6.
   */
  private static final float FRICTION = 4;     // share of the fling speed lost per second

  public final Vector<ListItem> items = new Vector<>();
  /**
   * rows is the same Vector as items, just as scrollMin and scrollMax below are the same Points as
   * minScroll and maxScroll.
   */
  public final Vector<ListItem> rows = items;
  public final ArrayList<Texture> icons = new ArrayList<>();
  public final Point minScroll = new Point(), scrollMin = minScroll;
  public final Point maxScroll = new Point(), scrollMax = maxScroll;
  public Point scrollVelocity = new Point();
  public Point scrollAcceleration = new Point();
  public Point dragDistance = new Point();
  public final Rect viewport = new Rect();
  /**
   * touchArea is the viewport object itself, so changing one changes the other.
   */
  public final Rect touchArea = viewport;
  public float rowHeight = 40, iconHeight, iconX, textX, textY, detailY, arrowInset;
  public float separatorWidth, selectionWidth;
  /**
   * select() resets selectionAlpha to selectionFadeStart when the index changes, and update() adds
   * selectionFadeStep per frame up to selectionFadeEnd; with all three at 1 there is no fade.
   */
  public float selectionFadeStart = 1, selectionFadeStep = 1, selectionFadeEnd = 1;
  public boolean showSeparators, showArrows, showIcons = true, drawBorder, drawBackground;
  public boolean clipToBounds, scrollable = true, selectable = true, needsLayout, scrollChanged, pressed;
  public Texture background, separatorTexture, selectionTexture;
  public int selectedIndex = -1;
  public Font font;
  private final Color textColor = new Color(), selectedTextColor = new Color(), detailColor = new Color(),
      selectedDetailColor = new Color(), headerColor = new Color(), arrowColor = new Color(),
      separatorColor = new Color();
  /**
   * Keyed by text, so rows with equal text share one Label; drawText recolours and moves it before
   * each render.
   */
  private final HashMap<String, Label> labels = new HashMap<>();
  private float selectionAlpha = 1;
  private boolean dragging;
  private long lastMove;
  private Point moveTarget;
  private Point moveFrom;
  private long moveStart;
  private float moveSeconds;
  private long lastUpdate = Clock.now();

  public ListBox(Clock clock, BufferTracker bufferTracker, BatchRenderer renderer) {
    super(clock, bufferTracker);
    this.renderer = renderer;
  }

  public void addIcon(Texture icon) {
    icons.add(icon);
  }

  public void clearIcons() {
    icons.clear();
  }

  public void clearItems() {
    items.clear();
    selectedIndex = -1;
    needsLayout = true;
  }

  public void insertItem(ListItem item, int index) {
    // The index is clamped to 0..size, so a negative index inserts at the front and a too-large
    // one appends.
    items.add(Math.max(0, Math.min(index, items.size())), item);
    needsLayout = true;
  }

  public int indexOfItem(long id) {
    // Group entries are skipped, so a group and an item may share an id; indexOfGroup covers
    // groups.
    for (int i = 0; i < items.size(); i++) if (!items.get(i).isGroup && items.get(i).id == id) return i;
    return -1;
  }

  public int indexOfGroup(long id) {
    for (int i = 0; i < items.size(); i++) if (items.get(i).isGroup && items.get(i).id == id) return i;
    return -1;
  }

  // Index of the item shown in the given row (entries under collapsed groups take no row), or -1
  public int itemAtRow(int row) {
    int visible = 0;
    int hiddenDepth = -1;
    for (int i = 0; i < items.size(); i++) {
      final ListItem item = items.get(i);
      if (hiddenDepth >= 0) {
        if (item.depth >= hiddenDepth) continue;
        hiddenDepth = -1;
      }
      // Example: depths [0 collapsed group, 1, 1, 0] set hiddenDepth to 1 at entry 0, skip entries
      // 1 and 2, and reset at entry 3, so row 1 maps to index 3. Hidden entries never reach this
      // line, so a group nested in a hidden part cannot change hiddenDepth.
      if (item.isGroup && !item.expanded) hiddenDepth = item.depth + 1;
      if (visible++ == row) return i;
    }
    return -1;
  }

  public long itemIdAt(int index) {
    return items.get(index).id;
  }

  public int visibleRowCount() {
    int count = 0;
    while (itemAtRow(count) >= 0) count++;
    return count;
  }

  // Row under the point (group coordinates) inside the viewport, or -1
  public int rowAt(Point p) {
    if (!viewport.contains(p) || rowHeight <= 0) return -1;
    // position.y is the top of row 0: with position.y 500, rowHeight 40 and p.y 430, (500 - 430) /
    // 40 = 1.75, which floors to row 1.
    final int row = (int)Math.floor((position.y - p.y) / rowHeight);
    return row >= 0 && row < visibleRowCount() ? row : -1;
  }

  public int indexAt(Point p) {
    final int row = rowAt(p);
    return row < 0 ? -1 : itemAtRow(row);
  }

  public void select(int index) {
    if (index != selectedIndex) selectionAlpha = selectionFadeStart;
    selectedIndex = index;
  }

  public void setSelection(int index) {
    select(index);
  }

  public void setMinScroll(Point p) {
    minScroll.copyFrom(p);
  }

  public void setMaxScroll(Point p) {
    maxScroll.copyFrom(p);
  }

  // The viewport is the rect hanging down from the given top-left origin; the list starts there
  public void setBounds(Rect rect) {
    // Coordinates grow upward, so origin is the top edge: origin (0, 600) with height 400 gives a
    // viewport spanning y 200..600. setPosition then places the list top there and cancels any
    // running move.
    viewport.setFrame(rect.origin.x, rect.origin.y - rect.size.height, rect.size.width, rect.size.height);
    setPosition(rect.origin);
  }

  public void setViewport(Rect rect) {
    viewport.copyFrom(rect);
  }

  // maxScroll from the rows' height and the viewport (or list) height
  public void measure() {
    final float window = viewport.size.height > 0 ? viewport.size.height : size.height;
    // Example: 20 rows of 40 in a 400-high window with minScroll.y 600 give maxScroll.y 600 + 800
    // - 400 = 1000. When the rows fit, maxScroll equals minScroll and the list cannot scroll.
    maxScroll.setXY(minScroll.x, Math.max(minScroll.y, minScroll.y + visibleRowCount() * rowHeight - window));
  }

  @Override
  public void layout() {
    // Only clears the flag and marks the scroll as changed; layoutRows() also runs measure().
    needsLayout = false;
    scrollChanged = true;
  }

  public void layoutRows() {
    measure();
    layout();
  }

  // The list rests at its current position, which becomes the top of the scroll range
  public void resetScroll() {
    // Call after placing the list: the current position becomes the upper scroll limit, and
    // maxScroll is measured from it.
    minScroll.copyFrom(position);
    scrollVelocity = new Point();
    dragDistance = new Point();
    measure();
    scrollChanged = true;
  }

  public void setFont(Font font) {
    this.font = font;
    // The cached Labels were drawn with the old font, so they are freed; drawText rebuilds them on
    // demand.
    for (Label label : labels.values()) label.release();
    labels.clear();
  }

  public void setTextColor(Color c) { textColor.copyFrom(c); }

  public void setSelectedTextColor(Color c) { selectedTextColor.copyFrom(c); }

  public void setDetailColor(Color c) { detailColor.copyFrom(c); }

  public void setSelectedDetailColor(Color c) { selectedDetailColor.copyFrom(c); }

  public void setHeaderColor(Color c) { headerColor.copyFrom(c); }

  public void setArrowColor(Color c) { arrowColor.copyFrom(c); }

  public void setSeparatorColor(Color c) { separatorColor.copyFrom(c); }

  // A finger lands: a running fling or move stops
  public void touchBegan(Point p) {
    scrollVelocity = new Point();
    dragDistance = new Point();
    // Dropping moveTarget stops an animatePosition move, and the zeroed velocity stops a fling.
    moveTarget = null;
    dragging = true;
    pressed = true;
    lastMove = Clock.now();
  }

  public void touchDown(Point p) {
    touchBegan(p);
  }

  // The list follows the finger's vertical movement within the scroll range
  public void touchMoved(Point previous, Point current) {
    if (!scrollable) return;
    final float dy = current.y - previous.y;
    final long now = Clock.now();
    // The 1 ms floor keeps the division finite when two moves share a timestamp; the fling speed
    // is that of the last move only, in pixels per second.
    final float dt = Math.max(0.001f, (now - lastMove) / 1000f);
    lastMove = now;
    dragDistance.y += dy;
    scrollVelocity = new Point(0, dy / dt);
    scrollTo(position.y + dy);
  }

  public void drag(Point delta, Point start) {
    touchMoved(new Point(), delta);
  }

  // The finger lifts: the list keeps the speed of the last move and slows down in update()
  public void touchEnded(Point p) {
    dragging = false;
    // If the finger rested more than 0.1 s since its last move, there is no fling.
    if (Clock.elapsedSeconds(lastMove) > 0.1f) scrollVelocity = new Point();
  }

  public void endDrag(Point p) {
    touchEnded(p);
  }

  public void animatePosition(Point target, float seconds) {
    scrollVelocity = new Point();
    // moveFrom is a copy of the position at the call; update() interpolates linearly from it to
    // moveTarget.
    moveFrom = new Point(position);
    moveTarget = new Point(target);
    moveStart = Clock.now();
    moveSeconds = seconds;
  }

  // A position set outright ends a running move
  @Override
  public void setPosition(Point position) {
    // setBounds relies on this to end a move when the list is placed.
    moveTarget = null;
    super.setPosition(position);
  }

  public void moveTo(Point target, float seconds) {
    animatePosition(target, seconds);
  }

  private void scrollTo(float y) {
    final float clamped = Math.max(minScroll.y, Math.min(maxScroll.y, y));
    // Reaching a limit zeroes the speed, so a fling stops at the edge.
    if (clamped != y) scrollVelocity = new Point();
    if (clamped != position.y) scrollChanged = true;
    position.y = clamped;
  }

  @Override
  public void update() {
    super.update();
    final long now = Clock.now();
    // A stalled frame counts as at most 0.1 s, so the list cannot jump far in one step.
    final float dt = Math.min(0.1f, (now - lastUpdate) / 1000f);
    lastUpdate = now;
    if (moveTarget != null) {
      // Example: moveSeconds 0.5 and 0.25 s elapsed give t = 0.5, halfway. A zero duration reaches
      // t = 1 at once; this path sets the position without clamping to the scroll range.
      final float t = Math.min(1, Clock.elapsedSeconds(moveStart) / Math.max(moveSeconds, 0.001f));
      position.setXY(moveFrom.x + (moveTarget.x - moveFrom.x) * t, moveFrom.y + (moveTarget.y - moveFrom.y) * t);
      scrollChanged = true;
      if (t >= 1) moveTarget = null;
    } else if (!dragging && scrollVelocity.y != 0) {
      scrollTo(position.y + scrollVelocity.y * dt);
      scrollVelocity.y *= Math.max(0, 1 - FRICTION * dt);
      // Below 5 px/s the fling ends.
      if (Math.abs(scrollVelocity.y) < 5) scrollVelocity.y = 0;
    }
    if (selectionAlpha < selectionFadeEnd) selectionAlpha = Math.min(selectionFadeEnd, selectionAlpha + selectionFadeStep);
  }

  @Override
  public void draw() {
    final float opacity = opacity();
    // Without a viewport height, the view is the rect hanging down from the position by the list's
    // size.
    final Rect view = viewport.size.height > 0 ? viewport
        : new Rect(position.x, position.y - size.height, size.width, size.height);
    // The scissor rect is in screen coordinates, which needs the parent's toScreen, so clipping is
    // skipped without a parent.
    final boolean clip = clipToBounds && parent != null;
    if (clip) {
      final Rect s = parent.toScreen(view);
      GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
      GLES11.glScissor((int)s.origin.x, (int)s.origin.y, (int)Math.ceil(s.size.width), (int)Math.ceil(s.size.height));
    }
    if (drawBackground && background != null) {
      Painter.setColorAlpha(color, opacity);
      renderer.drawTexture(background, view);
    }
    final float width = view.size.width;
    final float top = view.origin.y + view.size.height;
    for (int row = 0; ; row++) {
      final int index = itemAtRow(row);
      if (index < 0) break;
      final float y = position.y - (row + 1) * rowHeight;
      // Rows above the view are skipped; since each later row lies lower, the first row below the
      // view ends the loop.
      if (y >= top) continue;
      if (y + rowHeight <= view.origin.y) break;
      drawRow(items.get(index), index == selectedIndex, view.origin.x, y, width, opacity);
    }
    if (clip) GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
    // Resets the GL colour to white so later draws are not tinted.
    GLES11.glColor4f(1, 1, 1, 1);
  }

  private void drawRow(ListItem item, boolean selected, float x, float y, float width, float opacity) {
    if (selected && selectionTexture != null) {
      Painter.setColorAlpha(color, opacity * selectionAlpha);
      renderer.drawTexture(selectionTexture, new Rect(x, y, selectionWidth > 0 ? selectionWidth : width, rowHeight));
    }
    // Half a row of indent per depth level: depth 2 with rowHeight 40 indents 40 px.
    final float indent = item.depth * rowHeight / 2;
    if (showIcons && item.iconIndex >= 0 && item.iconIndex < icons.size() && icons.get(item.iconIndex) != null) {
      final Texture icon = icons.get(item.iconIndex);
      final float h = iconHeight > 0 ? iconHeight : rowHeight;
      // Keeps the icon's aspect: a 64×32 icon drawn 40 high is 80 wide.
      final float w = icon.size.height > 0 ? icon.size.width * h / icon.size.height : h;
      Painter.setColorAlpha(color, opacity);
      renderer.drawTexture(icon, new Rect(x + iconX + indent, y + (rowHeight - h) / 2, w, h));
    }
    final Color title = item.isGroup ? headerColor : selected ? selectedTextColor : textColor;
    // With a detail line, the title's top sits textY below the row top and the detail's detailY
    // below; without one, the title is centred.
    final boolean detail = item.data instanceof CharSequence;
    drawText(item.title, x + textX + indent, detail ? y + rowHeight - textY : -1, y, title, opacity);
    if (detail) {
      drawText(item.data.toString(), x + textX + indent, y + rowHeight - detailY, y,
          selected ? selectedDetailColor : detailColor, opacity);
    }
    if (showArrows && item.isGroup) {
      // The arrow is text placed arrowInset plus half a row from the right edge, centred in the
      // row.
      drawText(item.expanded ? "v" : ">", x + width - arrowInset - rowHeight / 2, -1, y, arrowColor, opacity);
    }
    if (showSeparators && separatorTexture != null) {
      Painter.setColorAlpha(separatorColor, opacity);
      renderer.drawTexture(separatorTexture, new Rect(x, y, separatorWidth > 0 ? separatorWidth : width,
          Math.max(1, separatorTexture.size.height)));
    }
  }

  // Text with its baseline box top at 'top', or centred in the row when top < 0
  private void drawText(String text, float x, float top, float rowY, Color color, float opacity) {
    if (font == null || text == null || text.isEmpty()) return;
    Label label = labels.get(text);
    if (label == null) {
      label = new Label(clock, bufferTracker, renderer, font);
      label.setText(text);
      labels.put(text, label);
    }
    label.textColor.copyFrom(color);
    label.alpha = opacity;
    // With y growing upward, top - height puts the label's top edge at 'top'; centring a 20-high
    // label in a 40-high row puts it at rowY + 10.
    final float y = top < 0 ? rowY + (rowHeight - label.size.height) / 2 : top - label.size.height;
    label.setPosition(new Point(x, y));
    label.render();
  }

  @Override
  public void release() {
    // Only the cached Labels' textures are freed here.
    for (Label label : labels.values()) label.release();
    labels.clear();
  }
}
