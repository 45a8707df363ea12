/*
 * Drives the setup screen through simulated touches on its tabs, checkboxes, dropdowns, steppers,
 * sliders and knob, then checks where each choice lands: in the settings, the keyboard, the
 * player, the effects or the stored preferences. Before each test, open starts the activity, shows
 * the setup screen and runs one frame. Widget bounds are page coordinates, with the pages laid out
 * one screen width apart, so every tap goes through tapOn, which shifts x back by the page's
 * ordinal times WIDTH. Dropdown items are picked by choose, which counts rows down from the list's
 * top edge.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.Dropdown;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The setup screen's jobs, each from the start with touches, as StartTest plays them. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
  /**
   * Touch player shared by the helpers below; open fills in its activity and app.
   */
  StartTest t = new StartTest();
  AppModel app;
  SetupScreen s;

  @Before
  public void open() {
    // A fresh activity for each test, so no test sees another's settings.
    t.activity = StartTest.start();
    app = t.app = t.activity.app;
    app.settings.animationsEnabled = false;
    app.showScreen(ViewIds.SETUP);
    s = app.setupScreen;
    // Runs one frame before any test touches a widget.
    t.frames(1);
  }

  // Screen centre of a widget on the given page
  void tapOn(Sprite w, SetupTab page) {
    // The bounds are in page coordinates; subtracting ordinal times WIDTH gives the screen x, so
    // for Pitch (ordinal 2) a widget at 2*WIDTH+100 is tapped at 100.
    final Rect r = w.getBounds();
    t.tap(r.origin.x + r.size.width / 2 - page.ordinal() * StartTest.WIDTH, r.origin.y + r.size.height / 2);
  }

  void page(SetupTab tab) {
    // Tab buttons are tapped with General's shift, which is zero since its ordinal is 0.
    tapOn(s.tabButtons[tab.ordinal()], SetupTab.General);
  }

  void choose(Dropdown d, SetupTab page, int item) {
    // The first tap opens the list, and only an open list has usable listBounds.
    tapOn(d, page);
    assertTrue(d.opened);
    // Rows are counted down from this edge: item i's centre is at top minus row height times (i +
    // 0.5), so with 40-unit rows item 1 is tapped 60 below it, 10 units in from the list's left
    // side.
    final float top = d.listBounds.origin.y + d.listBounds.size.height;
    t.tap(d.listBounds.origin.x + 10 - page.ordinal() * StartTest.WIDTH, top - EnumUtils.sizeOf(DimenIds.ab).height * (item + 0.5f));
  }

  @Test
  public void pagesSwitch() {
    page(SetupTab.Pitch);
    assertEquals(SetupTab.Pitch, s.currentTab);
    // A tab tap must switch pages without also asking for the menu.
    assertFalse(app.menuRequested);
    page(SetupTab.General);
    assertEquals(SetupTab.General, s.currentTab);
  }

  @Test
  public void polyphonyGoesToThePlayerAndOrientationToTheSettings() {
    choose(s.polyphonyDropdown, SetupTab.General, 1);
    // Item 1 of the list sets the player's polyphony to polyphonyLevels[1].
    assertEquals(app.polyphonyLevels[1], Jni.Xound.getInstance().player.getPolyphony());
    choose(s.orientationDropdown, SetupTab.General, 1);
    assertEquals(Presets.Reversed, app.settings.preset);
    // The preset is stored under "preset" as the enum's name.
    assertEquals(Presets.Reversed.name(), app.getPreferences().getString("preset", ""));
  }

  @Test
  public void generalCheckboxAndRestoreDefaults() {
    tapOn(s.attackCheckbox, SetupTab.General);
    assertTrue(app.settings.attack);
    // Ticking the box also writes it straight to the preferences.
    assertTrue(app.getPreferences().getBoolean("attack", false));
    // Each change below is one that Restore defaults has to undo.
    app.keyboard.snap = true;
    final InstrumentManager fx = app.effects;
    fx.equalizer.setGainLowDb(6);
    fx.delay.setTime(2);
    fx.masterBus.moveEffectToBus(fx.filter, fx.previewBus);
    final Track track = app.song.getSelectedTrack();
    track.volume = 0.3f;
    track.setPan(-0.5f);
    app.song.toggleSolo(0);
    // Restore defaults, then OK in the popup
    t.tap(EnumUtils.pointOf(DimenIds.lt).x + 20, EnumUtils.pointOf(DimenIds.lt).y + 20);
    // Two frames let the confirm popup appear before its OK button is tapped.
    t.frames(2);
    assertEquals(AlertType.CONFIRM, app.dialogs.getType());
    final Rect ok = app.popup.okButton.getBounds();
    t.tap(ok.origin.x + ok.size.width / 2, ok.origin.y + ok.size.height / 2);
    t.frames(1);
    assertFalse(app.settings.attack);
    assertFalse(app.keyboard.snap);
    assertEquals(0, fx.equalizer.getGainLowDb(), 0);
    // The defaults checked here are a delay time of 8, medium reverb quality, the filter moved
    // back onto the master bus, and a track volume of 0.8 with centred pan and no solo.
    assertEquals(8, fx.delay.getTime());
    assertEquals(Jni.Reverb.Quality.Medium.ordinal(), fx.reverb.getQualityInt());
    assertTrue(fx.masterBus.hasEffect(fx.filter));
    assertEquals(0.8f, track.volume, 0);
    assertEquals(0, track.pan, 0);
    assertFalse(track.solo);
    assertEquals(0, app.song.soloCount);
  }

  @Test
  public void keyboardOptionsAndSteppers() {
    page(SetupTab.Keyboard);
    tapOn(s.velocityCheckbox, SetupTab.Keyboard);
    tapOn(s.snapCheckbox, SetupTab.Keyboard);
    tapOn(s.touchBetweenKeysCheckbox, SetupTab.Keyboard);
    tapOn(s.germanLabelsCheckbox, SetupTab.Keyboard);
    final Keyboard k = app.keyboard;
    assertTrue(k.velocity && k.snap && k.fullKeyTouch && k.german);
    assertEquals(AccelMode.KeyY, k.velocitySource);
    // With German labels, note 47 is named H4.
    assertEquals("H4", k.noteName(47));
    // Two taps on the right quantize stepper end at 16, and one on the left brings it back to 8.
    t.tap(1080, 480);
    t.tap(1080, 480);
    assertEquals(16, app.settings.quant);
    t.tap(840, 480);
    assertEquals(8, app.settings.quant);
    t.tap(1080, 240);
    assertEquals(1, k.transpose);
    t.frames(1);
    // The shadow label shows the new value only after a frame is drawn.
    assertEquals("1", s.transposeValueShadow.text);
    // A restarted activity reads back transpose 1, so the stepper also saved it.
    assertEquals(1, StartTest.start().app.keyboard.transpose);
  }

  // A second drag from the same point goes on from the value the first one left
  @Test
  public void aSecondSliderDragFromTheSamePointGoesOn() {
    page(SetupTab.Pitch);
    final Rect r = s.sliderX.getBounds();
    // Pitch is page 2, hence the shift by twice WIDTH.
    final float x = r.origin.x + r.size.width / 2 - 2 * StartTest.WIDTH;
    t.drag(x, r.origin.y + 10, x, r.origin.y + r.size.height / 2);
    final float first = app.settings.accelX;
    t.drag(x, r.origin.y + 10, x, r.origin.y + r.size.height / 2);
    // The second drag must add to the first value, not begin again from what the slider showed
    // before.
    assertTrue(app.settings.accelX > first + 0.1f);
  }

  @Test
  public void pitchKnobSlidersOptionsAndRecordMode() {
    page(SetupTab.Pitch);
    // Taps cycle the knob: from Y to None, which also turns pitch bend off, then to AccelX.
    tapOn(s.knob, SetupTab.Pitch);
    assertEquals(AccelMode.None, app.settings.accelMode);
    assertFalse(app.settings.pitchBendEnabled);
    tapOn(s.knob, SetupTab.Pitch);
    assertEquals(AccelMode.AccelX, app.settings.accelMode);
    final Rect r = s.sliderX.getBounds();
    final float x = r.origin.x + r.size.width / 2 - 2 * StartTest.WIDTH;
    t.drag(x, r.origin.y + 10, x, r.origin.y + r.size.height / 2);
    // Dragging from near the top down to the middle raises the value past 2, and the bend range
    // follows it rounded.
    assertTrue(app.settings.accelX > 2);
    assertEquals(Math.round(app.settings.accelX), app.settings.pitchBendRange);
    tapOn(s.invertAxisCheckbox, SetupTab.Pitch);
    tapOn(s.adaptiveCheckbox, SetupTab.Pitch);
    assertTrue(app.settings.invertAxis);
    // Adaptive starts out ticked, so one tap clears it.
    assertFalse(app.settings.adaptive);
    app.settings.accelY = 2;
    app.onAcceleration(0.25f, 0);
    assertEquals(-12, app.settings.pitchBendValue);
    choose(s.overwriteDropdown, SetupTab.Pitch, 0);
    // Item 0 of the record mode list turns overwrite on, item 1 turns it off.
    assertTrue(app.settings.overwrite);
    choose(s.overwriteDropdown, SetupTab.Pitch, 1);
    assertFalse(app.settings.overwrite);
  }

  // A tap beside the open record mode list closes it and keeps the mode
  @Test
  public void aTapBesideTheRecordModeListKeepsTheMode() {
    page(SetupTab.Pitch);
    choose(s.overwriteDropdown, SetupTab.Pitch, 0);
    assertTrue(app.settings.overwrite);
    tapOn(s.overwriteDropdown, SetupTab.Pitch);
    assertTrue(s.overwriteDropdown.opened);
    // A tap at the screen's corner, far from the list.
    t.tap(20, 20);
    assertFalse(s.overwriteDropdown.opened);
    assertTrue(app.settings.overwrite);
  }

  // The knob turns to the label of the axis it chose: Off up left, X up, Y up right (clockwise degrees)
  @Test
  public void pitchKnobPointsAtTheChosenAxis() {
    page(SetupTab.Pitch);
    assertTrue(s.knob.rotation > 30);       // Y at the start
    tapOn(s.knob, SetupTab.Pitch);
    assertEquals(AccelMode.None, app.settings.accelMode);
    assertTrue(s.knob.rotation < -30);
    tapOn(s.knob, SetupTab.Pitch);
    assertEquals(AccelMode.AccelX, app.settings.accelMode);
    assertEquals(0, s.knob.rotation, 1);
  }

  @Test
  public void metronomeVolumeAndCountIn() {
    page(SetupTab.Metronome);
    final Rect r = s.volumeSlider.getBounds();
    final float x = r.origin.x + r.size.width / 2 - 3 * StartTest.WIDTH;
    // This drag goes from the middle up toward the top, which lowers the volume below 1.
    t.drag(x, r.origin.y + r.size.height / 2, x, r.origin.y + 10);
    assertTrue(app.settings.volume < 1);
    assertEquals(app.settings.volume, app.getPreferences().getFloat("volume", 1), 0);
    // The click plays at that volume (the gain the metronome instrument gives its sources)
    app.audioEngine.playPreviewNote(1, true);
    assertEquals(app.settings.volume, app.audioEngine.currentInstrument.zoomX, 0);
    // Count-in item i gives i + 1 bars, so item 2 gives 3.
    choose(s.countInDropdown, SetupTab.Metronome, 2);
    assertEquals(3, app.settings.countInBars);
    tapOn(s.countInOnlyCheckbox, SetupTab.Metronome);
    assertTrue(app.settings.countInOnly);
    tapOn(s.countInCheckbox, SetupTab.Metronome);
    // Unticking count-in sets the bars to 0.
    assertEquals(0, app.settings.countInBars);
  }

  // The drag that opens a list and lets go on an item picks that item (slip: start and end swapped)
  @Test
  public void dropdownDragChoosesTheItemUnderTheFinger() {
    final Dropdown d = s.countInDropdown;
    page(SetupTab.Metronome);
    final Rect head = d.getBounds();
    final float x = head.origin.x + 10 - 3 * StartTest.WIDTH;
    // The list is opened once only to read its bounds, then closed again by the second tap.
    tapOn(d, SetupTab.Metronome);
    final float top = d.listBounds.origin.y + d.listBounds.size.height;
    tapOn(d, SetupTab.Metronome);
    assertFalse(d.opened);
    // Releasing 3.5 rows below the list's top lands on item 3, which is 4 bars.
    t.drag(x, head.origin.y + head.size.height / 2, x, top - EnumUtils.sizeOf(DimenIds.ab).height * 3.5f);
    assertEquals(4, app.settings.countInBars);
  }
}
