/*
 * Draws and drives a pull-down menu sprite. Setters that move or resize the head or list, or
 * replace the items, call layoutList, which recomputes listBounds and the expanded flag. The list
 * does nothing until open is called: itemAt, scroll and the list drawing all depend on opened.
 * Touch input goes through itemAt to pick an item, through scroll while a finger moves, and
 * through releaseScroll when it lifts. draw paints the head from image triples and shows the
 * selected text, then draws the visible rows and a scrollbar, reusing one cached Label per
 * distinct text.
 */
package com.talvotor.musicstudio3.graphics.widgets;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.render.Texture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A pull-down menu: the head (the sprite's bounds) shows the selected item; when opened, the items
 * hang below the head, one item-size row each. A list longer than the room down to the screen's
 * bottom edge is 'expanded': it is cut to that room and scrolls by touch. Images, in threes (left,
 * middle, right): closed head, open head, item off, item on, last item off, last item on, then
 * the scrollbar.
 */
public class Dropdown extends Sprite {
  /**
   * Start index in images of each left/middle/right triple; SCROLLBAR is a single image.
   */
  private static final int CLOSED = 0, OPEN = 3, ITEM_OFF = 6, ITEM_ON = 9, LAST_OFF = 12, LAST_ON = 15,
      SCROLLBAR = 18;

  public boolean opened;
  /**
   * True only while open with more items than fit above the bottom edge; only then does scroll
   * move the list.
   */
  public boolean expanded;
  public boolean lastExpanded;
  public int selected = -1;
  public String[] items = new String[0];
  public final Rect listBounds = new Rect();
  /**
   * Moves the list top down by this many item heights.
   */
  public float listPadding;
  public Texture itemOnFrame, itemOffFrame;
  public Font font;
  public final Color textColor = new Color();
  /**
   * Runs parallel to items; disabled entries are drawn at half opacity and are never returned by
   * itemAt.
   */
  private boolean[] itemEnabled = new boolean[0];
  private final Texture[] images;
  private final Size itemSize = new Size();
  private final Size screenSize = new Size();
  private final Point textOffset = new Point(), arrowOffset = new Point(), listOffset = new Point(),
      headOffset = new Point(), scrollbarOffset = new Point();
  /**
   * When null, item texts use textOffset instead.
   */
  private Point itemOffset;
  /**
   * Pixels the item rows are raised by, kept between 0 and maxScroll.
   */
  private float scroll;
  /**
   * One label per distinct text, reused across frames; they are released whenever the items or the
   * font change.
   */
  private final ArrayList<Label> labels = new ArrayList<>();

  public Dropdown(Clock clock, BufferTracker bufferTracker, BatchRenderer renderer, Enum[] images) {
    super(clock, bufferTracker);
    this.renderer = renderer;
    // A name with no image leaves a null entry, which image() and drawParts treat as an absent
    // part.
    this.images = new Texture[images.length];
    for (int i = 0; i < images.length; i++) this.images[i] = renderer.getTexture(images[i]);
  }

  public void setItems(String[] items) {
    this.items = items.clone();
    // Every item starts enabled; a selection past the new end falls back to the last item, which
    // is -1 for an empty list.
    itemEnabled = new boolean[items.length];
    Arrays.fill(itemEnabled, true);
    if (selected >= items.length) selected = items.length - 1;
    // The old labels may carry texts that are no longer shown.
    for (Label label : labels) label.release();
    labels.clear();
    layoutList();
  }

  public void setItemList(List<String> items) {
    setItems(items.toArray(new String[0]));
  }

  public void setItemEnabled(int index, boolean enabled) {
    if (index >= 0 && index < itemEnabled.length) itemEnabled[index] = enabled;
  }

  public void enableAllItems() {
    Arrays.fill(itemEnabled, true);
  }

  // First enabled item, or -1
  public int firstEnabledItem() {
    for (int i = 0; i < itemEnabled.length; i++) if (itemEnabled[i]) return i;
    return -1;
  }

  public void select(int index) {
    // An out-of-range index clears the selection to -1.
    selected = index >= 0 && index < items.length ? index : -1;
  }

  public String itemText(int index) {
    return index >= 0 && index < items.length ? items[index] : null;
  }

  public int indexOf(String text) {
    for (int i = 0; i < items.length; i++) if (items[i].equals(text)) return i;
    return -1;
  }

  public void open() {
    opened = true;
    // Relaying out after opened is set lets expanded be worked out for the open list.
    scroll = 0;
    layoutList();
  }

  public void expand() {
    open();
  }

  public void close() {
    opened = false;
    expanded = false;
    scroll = 0;
  }

  // Enabled item under the point (group coordinates) in the open list, or -1
  public int itemAt(Point p) {
    // Rows are counted downward from the list top, with scroll added back.
    if (!opened || itemSize.height <= 0 || !listBounds.contains(p)) return -1;
    final float top = listBounds.origin.y + listBounds.size.height;
    // Example: with list top 130, item height 40 and a touch at y 100, scroll 0 gives floor(30/40)
    // = 0, the first item; scroll 40 gives floor(70/40) = 1.
    final int index = (int)Math.floor((top - p.y + scroll) / itemSize.height);
    return index >= 0 && index < items.length && itemEnabled[index] ? index : -1;
  }

  public int indexAt(Point p) {
    return itemAt(p);
  }

  // Moves an expanded list with the finger, kept within its items
  public void scroll(Point previous, Point current) {
    if (!expanded) return;
    // A finger moving up raises y, which adds to scroll and lifts the rows; with five items 40
    // high in a 120-high list, scroll stops at 80.
    scroll = Math.max(0, Math.min(maxScroll(), scroll + current.y - previous.y));
  }

  // Ends a scroll: the list rests at a whole item
  public void releaseScroll(Point p) {
    // Example: a scroll of 55 with items 40 high rounds to 40.
    if (itemSize.height > 0) scroll = Math.min(maxScroll(), Math.round(scroll / itemSize.height) * itemSize.height);
  }

  private float maxScroll() {
    // Zero when every item fits, so an unexpanded list never scrolls.
    return Math.max(0, items.length * itemSize.height - listBounds.size.height);
  }

  public void setItemSize(Size size) {
    itemSize.copyFrom(size);
    layoutList();
  }

  public void setListSize(Size size) {
    setItemSize(size);
  }

  public void setTextOffset(Point p) {
    textOffset.copyFrom(p);
  }

  public void setArrowOffset(Point p) {
    arrowOffset.copyFrom(p);
  }

  public void setListOffset(Point p) {
    listOffset.copyFrom(p);
    layoutList();
  }

  public void setHeadOffset(Point p) {
    headOffset.copyFrom(p);
  }

  public void setItemOffset(Point p) {
    itemOffset = new Point(p);
  }

  public void setScrollbarOffset(Point p) {
    scrollbarOffset.copyFrom(p);
  }

  public void setScreenSize(Size size) {
    screenSize.copyFrom(size);
    layoutList();
  }

  public void setFont(Font font) {
    this.font = font;
    for (Label label : labels) label.release();
    labels.clear();
  }

  public void setTextColor(Color color) {
    textColor.copyFrom(color);
  }

  @Override
  public void setColor(Color color) {
    setTextColor(color);
  }

  @Override
  public void setPosition(Point position) {
    super.setPosition(position);
    layoutList();
  }

  @Override
  public void setAlignment(com.talvotor.musicstudio3.graphics.Alignment alignment) {
    super.setAlignment(alignment);
    layoutList();
  }

  @Override
  public void onSizeChanged(Size newSize) {
    layoutList();
  }

  // The list hangs below the head; it is cut at the bottom edge (y 0) when longer than the room
  private void layoutList() {
    final Rect head = getBounds();
    final float width = itemSize.width > 0 ? itemSize.width : head.size.width;
    final float top = head.origin.y + listOffset.y - listPadding * itemSize.height;
    final float full = items.length * itemSize.height;
    // The room runs from the list top down to y 0, and is at least one item high.
    final float room = Math.max(itemSize.height, top);
    expanded = opened && full > room;
    // Example: with items 40 high, top 130 and five items (full height 200), the list is expanded
    // to floor(130/40) * 40 = 120 and spans y 10 to 130; an unexpanded list keeps its full height.
    final float height = expanded ? (float)Math.floor(room / Math.max(1, itemSize.height)) * itemSize.height : full;
    listBounds.setFrame(head.origin.x + listOffset.x, top - height, width, height);
  }

  @Override
  public void draw() {
    final Rect head = getBounds();
    final float opacity = opacity();
    Painter.setColorAlpha(color, opacity);
    // The head images are shifted by headOffset, but the selected text is placed from the
    // unshifted bounds.
    drawParts(opened ? OPEN : CLOSED, null,
        new Rect(head.origin.x + headOffset.x, head.origin.y + headOffset.y, head.size.width, head.size.height));
    if (selected >= 0) drawText(items[selected], head, textOffset, opacity);
    if (opened) drawList(opacity);
    // Resets the colour so later drawing is not tinted by this sprite's colour and opacity.
    GLES11.glColor4f(1, 1, 1, 1);
  }

  private void drawList(float opacity) {
    final float top = listBounds.origin.y + listBounds.size.height;
    final Point offset = itemOffset != null ? itemOffset : textOffset;
    for (int i = 0; i < items.length; i++) {
      // Row i sits (i + 1) item heights below the top, raised by scroll.
      final float y = top - (i + 1) * itemSize.height + scroll;
      // Rows lying wholly outside listBounds are skipped.
      if (y + itemSize.height <= listBounds.origin.y || y >= top) continue;
      final Rect row = new Rect(listBounds.origin.x, y, listBounds.size.width, itemSize.height);
      final boolean on = i == selected;
      final boolean last = i == items.length - 1;
      Painter.setColorAlpha(color, opacity);
      // A single item frame, when set, replaces the image triple.
      final Texture frame = on ? itemOnFrame : itemOffFrame;
      // The last row uses its own triple.
      drawParts(last ? (on ? LAST_ON : LAST_OFF) : (on ? ITEM_ON : ITEM_OFF), frame, row);
      drawText(items[i], row, offset, opacity * (itemEnabled[i] ? 1 : 0.5f));
    }
    if (expanded && SCROLLBAR < images.length && images[SCROLLBAR] != null) {
      // Example: a 120-high list over 200 of items shows 0.6 of them, so the bar is 72 high; at
      // scroll 0 its top meets the list top, and at maxScroll 80 it sits at the list bottom, y =
      // 130 - 72 - 48 = 10.
      final float shown = listBounds.size.height / (items.length * itemSize.height);
      final float h = listBounds.size.height * shown;
      // Math.max(1, ...) keeps the division finite when maxScroll is zero.
      final float y = top - h - (listBounds.size.height - h) * (scroll / Math.max(1, maxScroll()));
      final Texture bar = images[SCROLLBAR];
      Painter.setColorAlpha(color, opacity);
      // The bar is right-aligned inside the list, then shifted by scrollbarOffset.
      renderer.drawTexture(bar, new Rect(listBounds.origin.x + listBounds.size.width - bar.size.width + scrollbarOffset.x,
          y + scrollbarOffset.y, bar.size.width, h));
    }
  }

  // Draws a left/middle/right image triple (or a single frame) over the rect
  private void drawParts(int first, Texture frame, Rect rect) {
    if (frame != null) {
      renderer.drawTexture(frame, rect);
      return;
    }
    final Texture l = image(first), m = image(first + 1), r = image(first + 2);
    // When the triple has no images, a plain box is drawn in the current colour.
    if (l == null && m == null && r == null) {
      renderer.fillRect(rect);
      return;
    }
    // The end pieces keep their aspect at the rect's height; for example, a 10x20 left image in a
    // 40-high rect is 20 wide. A zero-height image counts as zero width.
    final float lw = l == null || l.size.height == 0 ? 0 : l.size.width * rect.size.height / l.size.height;
    final float rw = r == null || r.size.height == 0 ? 0 : r.size.width * rect.size.height / r.size.height;
    final float x = rect.origin.x, y = rect.origin.y, h = rect.size.height;
    if (l != null) renderer.drawTexture(l, new Rect(x, y, lw, h));
    // The middle piece stretches over the remaining width, never below zero.
    if (m != null) renderer.drawTexture(m, new Rect(x + lw, y, Math.max(0, rect.size.width - lw - rw), h));
    if (r != null) renderer.drawTexture(r, new Rect(x + rect.size.width - rw, y, rw, h));
  }

  private Texture image(int index) {
    // An index past the array gives null, so a short image list simply lacks those parts.
    return index < images.length ? images[index] : null;
  }

  private void drawText(String text, Rect rect, Point offset, float opacity) {
    if (font == null || text == null) return;
    Label label = null;
    // A linear search by text, so duplicate item texts share one label.
    for (Label l : labels) if (l.text.equals(text)) label = l;
    if (label == null) {
      label = new Label(clock, bufferTracker, renderer, font);
      label.setText(text);
      labels.add(label);
    }
    label.textColor.copyFrom(textColor);
    label.alpha = opacity;
    // The label is centred vertically in the rect, then shifted by the offset.
    label.setPosition(new Point(rect.origin.x + offset.x,
        rect.origin.y + (rect.size.height - label.size.height) / 2 + offset.y));
    label.render();
  }

  @Override
  public void release() {
    for (Label label : labels) label.release();
  }
}
