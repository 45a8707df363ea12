/*
 * Drives the app's popups through the StartTest harness: each test opens one popup type through
 * app.dialogs.show, lets two frames run so it is drawn, then taps one of its sprites at its
 * middle. It then checks either the dialog type that follows or the values the button changed,
 * such as the song's tempo or the dialog's cancel flags.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The popups, tried from the start through touches on their buttons. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest extends StartTest {
  @Before
  public void setUp() {
    // start and the activity and app fields come from StartTest, so every helper it offers acts on
    // this fresh activity.
    activity = start();
    app = activity.app;
  }

  private void show(int type, String title, String message) {
    app.dialogs.show(type, title, message);
    // Two frames let the popup be built and shown before a test reads its sprites or the screen
    // dump.
    frames(2);
  }

  private void tapOn(Sprite s) {
    // Takes the x and y of the bounds' origin and adds half of the sprite's own size, so the tap
    // lands in the sprite's middle.
    tap(s.getBounds().origin.x + s.size.width / 2, s.getBounds().origin.y + s.size.height / 2);
  }

  @Test
  public void messageOkCloses() {
    show(AlertType.MESSAGE, "Hello", "A message");
    assertTrue(app.popup.okButton.visible);
    tapOn(app.popup.okButton);
    frames(1);
    assertEquals(AlertType.NONE, app.dialogs.getType());
  }

  @Test
  public void onlyProgressPopupsShowTheProgressBar() {
    show(AlertType.MESSAGE, "Hello", "A message");
    // screen() returns a text dump of what is drawn; the progress background's name appears in it
    // only while a progress popup is up.
    assertFalse(screen().contains("popup_progressbg"));
    show(AlertType.CANCELLABLE_PROGRESS, "Exporting", "");
    assertTrue(screen().contains("popup_progressbg"));
  }

  @Test
  public void cancellingAPlaybackProgressSetsTheFlags() {
    show(AlertType.PLAYBACK_PROGRESS, "Exporting", "");
    tapOn(app.popup.cancelButton);
    // Both flags must be set by the one cancel tap, and the popup must close with it.
    assertTrue(app.dialogs.cancelled && app.dialogs.abortRequested);
    assertEquals(AlertType.NONE, app.dialogs.getType());
  }

  @Test
  public void tempoPlusRaisesTheTempoAndOkCommits() {
    show(AlertType.TEMPO, "Tempo (BPM) & Signature", "");
    final float before = app.song.tempo;
    tapOn(app.popup.bpmPlusButton);
    assertEquals(before + 1, app.song.tempo, 0.01);
    // A tempo change made in the popup reaches the delay effect at once, before OK is tapped.
    assertEquals(app.song.tempo, app.effects.delay.getTempo(), 0.01);
    tapOn(app.popup.okButton);
    assertEquals(AlertType.NONE, app.dialogs.getType());
  }

  @Test
  public void saveSongWithEmptyNameAsksForOne() throws InterruptedException {
    show(AlertType.SAVE_SONG, "Save song", "");
    // The scripted text command has nothing after it, so the name field holds no usable name when
    // OK is tapped.
    play(java.util.Arrays.asList("text ", "frames 1"));
    tapOn(app.popup.okButton);
    frames(1);
    assertEquals(AlertType.EMPTY_SONG_NAME, app.dialogs.getType());
  }

  @Test
  public void holdingSilencePlusLengthens() throws InterruptedException {
    show(AlertType.INSERT_SILENCE, "Insert silence", "");
    final float before = app.popup.playRate;
    final Sprite plus = app.popup.playRateUp;
    // The hold lands 5 units inside the button's origin corner and lasts 0.7 seconds, long enough
    // for the play rate to rise while the button stays down.
    hold(plus.getBounds().origin.x + 5, plus.getBounds().origin.y + 5, 0.7f);
    assertTrue(app.popup.playRate > before);
  }
}
