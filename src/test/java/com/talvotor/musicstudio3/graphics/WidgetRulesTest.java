/*
 * Exercises widget geometry and input rules. These cover BufferTracker bookkeeping, a vertical
 * Slider turning a touch into a stepped, clamped value, Dropdown and ListBox hit testing and
 * scroll limits, and Scroller.buildWaveform's column peaks. Each widget gets a fresh Clock and
 * BufferTracker and null as its third constructor argument. Higher y here means a higher slider
 * value, and dropdown and list content hangs downward from its top y.
 */
package com.talvotor.musicstudio3.graphics;

import static org.junit.Assert.assertEquals;

import com.talvotor.musicstudio3.graphics.widgets.Dropdown;
import com.talvotor.musicstudio3.graphics.widgets.ListBox;
import com.talvotor.musicstudio3.graphics.widgets.ListItem;
import com.talvotor.musicstudio3.graphics.widgets.Scroller;
import com.talvotor.musicstudio3.graphics.widgets.Slider;
import com.talvotor.musicstudio3.Xound.Range;
import com.talvotor.musicstudio3.Xound.Sound;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class WidgetRulesTest {
  @Test
  public void deletedBufferIsMarkedFalse() {
    final BufferTracker tracker = new BufferTracker();
    tracker.buffers.put(7, true);
    // The entry is kept and set to false, so get(7) returns false, not null.
    tracker.deleteBuffers(1, new int[] {7});
    assertEquals(false, tracker.buffers.get(7));
  }

  @Test
  public void sliderTakesSteppedClampedValueUnderTouch() {
    final Slider slider = new Slider(new Clock(), new BufferTracker(), null);
    slider.vertical = true;
    slider.setSize(new Size(20, 200));
    slider.setPosition(new Point(100, 50));      // TOP_LEFT: spans y 50..250
    slider.min = -10;
    slider.max = 10;
    slider.step = 1;
    slider.dragTo(new Point(110, 50 + 200 * 0.77f));
    assertEquals(5, slider.value, 1e-4);         // -10 + 0.77 * 20 = 5.4 -> 5
    // y 400 is past the slider's top at 250, so the value clamps to max 10.
    slider.setValueAt(new Point(110, 400));
    assertEquals(10, slider.value, 1e-4);
    // after a touch start the value follows the movement from the start
    slider.setTouchStart(new Point(110, 100));
    slider.setValueAt(new Point(110, 60));       // 40 px down of 200 = -4
    // The value was 10 before the touch start, and 10 - 40/200 × 20 = 6.
    assertEquals(6, slider.value, 1e-4);
  }

  private static Dropdown dropdown(int count) {
    final Dropdown d = new Dropdown(new Clock(), new BufferTracker(), null, new Enum[0]);
    d.setSize(new Size(100, 30));
    // Items are 20 px high and hang down from y 100, so item n covers 100 - 20(n+1)..100 - 20n.
    d.setItemSize(new Size(100, 20));
    d.setPosition(new Point(0, 100));            // head 100..130, list hangs below 100
    final String[] items = new String[count];
    for (int i = 0; i < count; i++) items[i] = "item" + i;
    d.setItems(items);
    return d;
  }

  @Test
  public void dropdownPicksEnabledItemUnderTouch() {
    final Dropdown d = dropdown(3);
    // While the dropdown is closed, no point hits an item.
    assertEquals(-1, d.itemAt(new Point(50, 90)));    // closed
    d.open();
    assertEquals(0, d.itemAt(new Point(50, 90)));
    // Item 2 covers y 40..60, and the three items end at y 40.
    assertEquals(2, d.itemAt(new Point(50, 45)));
    assertEquals(-1, d.itemAt(new Point(50, 30)));    // below the list
    d.setItemEnabled(0, false);
    // A disabled item gives -1 even under the touch, and firstEnabledItem skips it to 1.
    assertEquals(-1, d.itemAt(new Point(50, 90)));
    assertEquals(1, d.firstEnabledItem());
  }

  @Test
  public void expandedDropdownScrollsWithinItems() {
    final Dropdown d = dropdown(8);                    // 160 px of items, 100 px of room
    d.open();
    assertEquals(true, d.expanded);
    // The list is cut to the 100 px between y 100 and 0, not the 160 px the items need, which
    // leaves 60 px to scroll.
    assertEquals(100, d.listBounds.size.height, 1e-4);
    d.scroll(new Point(50, 50), new Point(50, 500));   // far up: stops at the last item
    // After the offset stops at its 60 px limit, item 7 sits at y 0..20.
    assertEquals(7, d.itemAt(new Point(50, 5)));
    d.scroll(new Point(50, 500), new Point(50, 0));    // far down: back at the first
    assertEquals(0, d.itemAt(new Point(50, 95)));
  }

  private static ListItem item(long id, boolean group, int depth) {
    final ListItem item = new ListItem();
    item.id = id;
    item.isGroup = group;
    item.depth = depth;
    return item;
  }

  @Test
  public void listRowsSkipCollapsedGroupsAndScrollStaysInRange() {
    final ListBox list = new ListBox(new Clock(), new BufferTracker(), null);
    list.rowHeight = 10;
    list.setBounds(new Rect(0, 100, 50, 30));          // rows hang down from y 100; view 70..100
    list.insertItem(item(1, true, 0), 0);
    list.insertItem(item(2, false, 1), 1);
    list.insertItem(item(3, false, 0), 2);
    // Item 1 is a group and item 2 its deeper child. Only two rows show, so the group starts
    // collapsed and hides item 2.
    assertEquals(2, list.visibleRowCount());
    // Rows are 10 px high from y 100 down. y 85 lies in row 1, which is item index 2.
    assertEquals(2, list.itemAtRow(list.rowAt(new Point(5, 85))));
    assertEquals(-1, list.rowAt(new Point(5, 75)));      // no third row
    // Five items are inserted at index 3, giving seven visible rows.
    for (int i = 0; i < 5; i++) list.insertItem(item(10 + i, false, 0), 3);
    list.resetScroll();                                  // 7 rows of 10 in 30: range 100..140
    list.touchBegan(new Point(5, 80));
    list.touchMoved(new Point(5, 80), new Point(5, 300));
    // Dragging far past the range clamps position.y at 140, the top, and 100, the bottom.
    assertEquals(140, list.position.y, 1e-4);
    list.touchMoved(new Point(5, 300), new Point(5, -300));
    assertEquals(100, list.position.y, 1e-4);
  }

  @Test
  public void waveformColumnsShowThePeakOfTheirFrames() throws Exception {
    final ByteBuffer wav = ByteBuffer.allocate(44 + 16).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + 16).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1)
        .putShort((short)1).putInt(8000).putInt(16000).putShort((short)2).putShort((short)16)
        .put("data".getBytes()).putInt(16);
    // -16384 of 32768 is -0.5, so the peak of the last four frames is 0.5.
    for (int i = 0; i < 8; i++) wav.putShort((short)(i < 4 ? 0 : -16384));   // silence, then half level
    final File file = File.createTempFile("wave", ".wav");
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(wav.array());
    }
    final Sound sound = new Sound();
    sound.setAudioFile(file.getPath());
    final VertexBuffer vb = new VertexBuffer();
    vb.data = new PointBuffer(16);
    // Eight frames across 4 columns make 2 frames per column. Each vertex is an x,y pair, so index
    // 2n+1 holds vertex n's y.
    Scroller.buildWaveform(vb, sound, new Range(0, 8), new Size(4, 100), false, false);
    assertEquals(8, vb.count);                                  // two vertices per column
    assertEquals(50, vb.data.buffer.get(2 * 2 + 1), 1e-3);      // column 1: silent, centred
    // The two vertices of column 2 sit at 50 ∓ 0.5 × 50.
    assertEquals(25, vb.data.buffer.get(4 * 2 + 1), 1e-3);      // column 2: 0.5 of half height
    assertEquals(75, vb.data.buffer.get(5 * 2 + 1), 1e-3);
  }
}
