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
}
