/*
 * Builds a track with two one-bar notes, at bar 0 and bar 3, draws a WaveformView over it, and
 * reads the view's two private vertex buffers by reflection to check how many vertices each
 * drawing pass produced.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.VertexBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track preview: a line per note and per bar. */
@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {
  @Test
  public void previewDrawsALinePerNoteAndPerBar() throws Exception {
    final AppModel app = StartTest.start().app;
    final Track track = app.song.createTrack();
    // The song length is updated only after both notes exist, and the bar-count assertion below
    // expects at least four bars from it.
    track.createNote(60, 0, app.song.ticksPerBar);
    track.createNote(64, 3 * app.song.ticksPerBar, app.song.ticksPerBar);
    app.song.updateSongLength(true);
    final WaveformView view = new WaveformView(app);
    view.setSize(new Size(400, 43));
    view.track = track;
    view.dirty = true;
    view.draw();
    assertTrue(app.song.barCount >= 4);
    // Two notes at two vertices per line give 4; the bar buffer below likewise holds two vertices
    // for each bar line.
    assertEquals(4, count(view, "vertexBufferA"));
    assertEquals(2 * app.song.barCount, count(view, "vertexBufferB"));
  }

  /**
   * getDeclaredField throws NoSuchFieldException if the field is renamed, so a rename fails this
   * test rather than skipping the check.
   */
  static int count(WaveformView view, String name) throws Exception {
    final java.lang.reflect.Field f = WaveformView.class.getDeclaredField(name);
    f.setAccessible(true);
    return ((VertexBuffer) f.get(view)).count;
  }
}
