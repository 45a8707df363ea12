/*
 * Tests the tracks screen's mixer panel by building MixerControls by hand over a started app, each
 * with its own TimelineState and TrackList, and calling its handlers directly instead of routing
 * every step through touches. The gain and hold tests write the app's shared touch state, then
 * call onGainChanged or run a FadeInTask, and read the track, LCD and undo state. The last two
 * check that activating the panel animates its header and that showing the tracks screen during
 * playback keeps a note sounding.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mixer of the tracks screen: the gain slider follows the touch, the buttons show the track. */
@RunWith(RobolectricTestRunner.class)
public class MixerControlsTest {
  @Test
  public void gainFollowsTheTouchOntoTheLcdAndMuteShowsTheTrack() {
    final AppModel app = StartTest.start().app;
    final Track track = app.song.getSelectedTrack();
    final TimelineState ruler = new TimelineState(app);
    final MixerControls mixer = new MixerControls(app, ruler, new TrackList(app, ruler));
    final Rect r = mixer.gainSlider.getBounds();
    // The touch lies 50 px past the slider's right end, and the gain is expected to stop at its
    // top, 1.0, which the LCD shows as "100".
    app.appInfo.touch.position.setXY(r.origin.x + r.size.width + 50, r.origin.y + r.size.height / 2);
    mixer.onGainChanged();
    assertEquals(1f, track.volume, 0.001f);
    assertEquals("100", app.lcdText.toString());
    assertFalse(app.showPosition);
    assertTrue(app.modified);

    track.muted = true;
    mixer.refreshButtons();
    // The expected frame is the ButtonFrame constant minus one.
    assertEquals(ButtonFrame.ACTIVE - 1, mixer.muteButton.frame);
    track.muted = false;
    mixer.refreshButtons();
    assertEquals(ButtonFrame.NORMAL - 1, mixer.muteButton.frame);
  }

  @Test
  public void holdingATrackForNineTenthsOfASecondPicksItUpToMove() {
    final AppModel app = StartTest.start().app;
    app.song.createTrack();
    app.song.createTrack();
    final TimelineState ruler = new TimelineState(app);
    final TrackList list = new TrackList(app, ruler);
    list.setSize(new com.talvotor.musicstudio3.graphics.Size(1000, 400));
    final MixerControls mixer = new MixerControls(app, ruler, list);
    final Rect b = list.getBounds();
    float y = b.origin.y + b.size.height - 1;
    while (list.indexAt(new com.talvotor.musicstudio3.graphics.Point(10, y)) < 1) y -= 1;
    app.appInfo.touch.position.setXY(10, y - 1);
    app.appInfo.count = 1;
    // A press made just now is not yet a hold, so the task must leave reordering off.
    mixer.pressTime = Clock.now();
    new FadeInTask(mixer).run();
    assertFalse(mixer.reordering);
    // Backdating the press by one second passes the nine-tenths hold, so the same task starts
    // reordering, selects track 1 and records a MOVE_TRACK undo step.
    mixer.pressTime = Clock.timeAfter(-1f);
    new FadeInTask(mixer).run();
    assertTrue(mixer.reordering);
    assertEquals(1, app.song.selectedTrack);
    assertEquals(UndoAction.MOVE_TRACK, app.lastUndoAction());
  }

  // With animations on, the panel slides in when shown
  @Test
  public void showingThePanelSlidesItIn() {
    final AppModel app = StartTest.start().app;
    app.settingsChanged.animationsEnabled = true;
    final TimelineState ruler = new TimelineState(app);
    final MixerControls mixer = new MixerControls(app, ruler, new TrackList(app, ruler));
    mixer.setActive(true);
    final com.talvotor.musicstudio3.graphics.widgets.Group panel = mixer.header.parent;
    // The header's screen y is taken before the animation runs; once finishAnimations has run, y
    // must be larger.
    final float y = panel.toScreen(mixer.header.getBounds()).origin.y;
    panel.finishAnimations();
    assertTrue(y < panel.toScreen(mixer.header.getBounds()).origin.y);
  }

  // The panel shows as the tracks screen comes up while the song plays: the song sounds on
  @Test
  public void showingThePanelLeavesAPlayingSongSounding() {
    final StartTest s = new StartTest();
    s.activity = StartTest.start();
    final AppModel app = s.app = s.activity.app;
    final Track track = app.song.getSelectedTrack();
    // The note covers ticks 96 to 120, so advancing playback by 100 ticks lands inside it and its
    // id is the one isSourcePlaying checks.
    final Note second = track.createNote(30, 96, 24);
    app.song.updateSongLength(false);
    app.showScreen(ViewIds.KEYBOARD);
    s.tap(48, 690);   // play
    app.showScreen(ViewIds.TRACKS);
    app.advancePlayback(100);
    assertTrue(Jni.Xound.getInstance().player.isSourcePlaying(track.serial, Constants.kSourceIdAll, second.id, Constants.kSourceIdAll));
  }
}
