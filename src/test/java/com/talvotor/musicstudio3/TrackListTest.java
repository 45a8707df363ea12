/*
 * Draws a TrackList against a TimelineState set to four bars over 1000 px, then counts the
 * vertices each vertex buffer received, read by reflection through count. The first test checks
 * the ruler's derived grid, then the note, waveform and alternate-bar buffers. The second lifts
 * one bar's automation points for a move and checks the filter row's line buffer.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;

import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.VertexBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track list (TrackList) over the shared time axis (TimelineState). */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
  static int count(Object view, String buffer) throws Exception {
    final java.lang.reflect.Field f = TrackList.class.getDeclaredField(buffer);
    f.setAccessible(true);
    // Returns the buffer's count after draw; a misspelt field name fails the test with
    // NoSuchFieldException.
    return ((VertexBuffer) f.get(view)).count;
  }

  @Test
  public void listDrawsNoteLinesGridAndEveryOtherBarOverFourBars() throws Exception {
    final AppModel app = StartTest.start().app;
    final int bar = app.song.ticksPerBar;
    final Track track = app.song.createTrack();
    track.createNote(60, 0, bar);
    track.createNote(64, 2 * bar, bar);
    track.createNote(67, 5 * bar, bar);   // past the view
    final TimelineState ruler = new TimelineState(app);
    ruler.setSize(new Size(1000, 40));
    ruler.viewStart = 0;
    ruler.viewEnd = 4 * bar;
    ruler.update();
    // 1000 px over four bars gives 250 px a cell and visible steps 0..3, and half a bar, 125
    // ticks' worth of pixels, maps to x 125.
    assertEquals(250, ruler.gridCellWidth, 0.01f);
    assertEquals(0, ruler.firstVisibleStep);
    assertEquals(3, ruler.lastVisibleStep);
    assertEquals(5, ruler.waveformLeft);
    assertEquals(125, ruler.tickToX(bar / 2), 0.01f);

    final TrackList list = new TrackList(app, ruler);
    list.visibleRect = new Rect(0, 0, 1000, 400);
    list.setSize(new Size(1000, 400));
    list.draw();
    assertEquals(4, count(list, "noteQuads"));                       // two notes in view, a line each
    assertEquals(2 * (ruler.waveformLeft + ruler.waveformRight), count(list, "waveformQuads"));
    assertEquals(8, count(list, "loopRegionQuads"));                 // bars 2 and 4 shaded
  }

  // Bar 2's points lifted for a move: the row keeps a gap over them and draws them there once
  @Test
  public void theFilterRowDrawsLiftedPointsInTheGapOfTheRest() throws Exception {
    final AppModel app = StartTest.start().app;
    final int bar = app.song.ticksPerBar;
    app.song.createTrack();
    final int[] ticks = {0, bar + 10, bar + 20, bar + 30, 3 * bar};
    final AutomationPoint[] points = new AutomationPoint[ticks.length];
    for (int i = 0; i < ticks.length; i++) {
      points[i] = new AutomationPoint();
      points[i].tick = ticks[i];
    }
    app.song.transport.points = points;
    // With bar 1 selected, pickUp(false) lifts that bar's three points, bar + 10 to bar + 30, and
    // leaves 0 and 3*bar in place.
    app.song.transport.setBar(4);
    app.song.transport.selectedBars[1] = true;
    app.song.transport.pickUp(false);
    final TimelineState ruler = new TimelineState(app);
    ruler.setSize(new Size(1000, 40));
    ruler.viewEnd = 4 * bar;
    ruler.update();
    final TrackList list = new TrackList(app, ruler);
    list.visibleRect = new Rect(0, 0, 1000, 400);
    list.setSize(new Size(1000, 400));
    // Turning hasFilterRow on makes draw fill the automationLines buffer.
    list.hasFilterRow = true;
    list.draw();
    // 0..3 bars split around the gap (2 + 4 vertices), the lifted three points' two steps (8)
    assertEquals(14, count(list, "automationLines"));
  }
}
