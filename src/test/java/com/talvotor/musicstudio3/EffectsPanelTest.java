/*
 * Robolectric tests that drive the effects screen the way a user would, through StartTest's taps,
 * drags and raw touches, and then read the results back from the effect objects in app.effects,
 * the panel's widgets and the preferences. Before each test, open() starts a new activity, shows
 * the effects screen and runs two frames. The tab helper then picks a strip, and the root panel's
 * x shift shows which strip is in view. Screen coordinates are y-up, as the sliders show: a drag
 * up to y 560 sets a value to 1 and a drag down to y 100 sets it to 0.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.Xound.Jni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The effects screen's jobs, each from the start through touches (screen x = panel x - tab shift). */
@RunWith(RobolectricTestRunner.class)
public class EffectsPanelTest {
  /**
   * The helpers read the activity and app fields of this StartTest, so open() has to fill them in
   * before any tap.
   */
  StartTest t = new StartTest();
  AppModel app;
  InstrumentManager fx;

  @Before
  public void open() {
    t.activity = StartTest.start();
    app = t.app = t.activity.app;
    fx = app.effects;
    app.showScreen(ViewIds.EFFECTS);
    // Two frames run before any test touches the screen.
    t.frames(2);
  }

  void tab(float x) {
    // The tab buttons sit in one row at y 668, so only x chooses the tab.
    t.tap(x, 668);
  }

  @Test
  public void tabsScrollTheStrips() {
    assertTrue(app.effectsPanel.active);
    tab(106);
    assertEquals(EffectTab.LIMITER, app.effectsPanel.currentTab);
    assertEquals(0, app.effectsPanel.rootPanel.position.x, 0.1);
    tab(1173);
    // The last tab, which the filter tests use, moves the root panel to x -6400.
    assertEquals(-6400, app.effectsPanel.rootPanel.position.x, 0.1);
    app.showScreen(ViewIds.TRACKS);
    t.frames(1);
    assertFalse(app.effectsPanel.rootPanel.visible);
  }

  @Test
  public void limiterGainFollowsTheSlider() {
    tab(106);
    t.drag(990, 330, 990, 560);
    assertEquals(1.0, fx.clipper.getGain(), 0.01);
    t.drag(990, 330, 990, 100);
    assertEquals(0.0, fx.clipper.getGain(), 0.01);
  }

  @Test
  public void reverbSlidersAndKnobs() {
    t.drag(97, 300, 97, 560);
    assertEquals(1.0, fx.reverb.getTime(), 0.01);
    t.drag(247, 300, 247, 100);
    assertEquals(0.0, fx.reverb.getBrightness(), 0.01);
    t.drag(397, 300, 397, 560);
    assertEquals(1.0, fx.reverb.getStereoSpread(), 0.01);
    t.drag(547, 300, 547, 100);
    assertEquals(0.0, fx.reverb.getDryWet(), 0.01);
    assertTrue(fx.reverb.isEnabled());
    final int type = fx.reverb.getTypeInt();
    t.tap(750, 480);
    // The reverb type wraps through three values, so from 2 a tap gives (2 + 1) % 3 = 0.
    assertEquals((type + 1) % 3, fx.reverb.getTypeInt());
    final int quality = fx.reverb.getQualityInt();
    t.tap(750, 230);
    assertEquals((quality + 1) % 3, fx.reverb.getQualityInt());
    // The knobs and the scale captions are drawn turned (clockwise: -90 left, 0 up, 90 right)
    t.frames(1);
    final String dump = t.screen();
    assertEquals(2, fx.reverb.getQualityInt());
    // At quality 2 the dump shows the knob turned 90, which is clockwise to the right, and a
    // "large" caption turned the same way.
    assertTrue(dump, dump.contains("Sprite knob [710,190 80x80] rot 90\n") && dump.matches("(?s).*\"large\" \\[130,500 [^]]*\\] rot 90\n.*"));
    // The quality is written to the preferences, and a new start reads it back.
    assertEquals(fx.reverb.getQualityInt(), app.getPreferences().getInt("reverbQuality", -1));
    assertEquals(2, StartTest.start().app.effects.reverb.getQualityInt());
  }

  @Test
  public void delayTimeTimingFeedbackAndMixFollowTheSongTempo() {
    tab(533);
    // The tempo is set before the note tap, so the delay is expected to pick up 90.
    app.song.tempo = 90;
    t.tap(505, 515);
    assertEquals(16, fx.delay.getTime());
    assertEquals(90, fx.delay.getTempo(), 0.01);
    // Frame 1 of the sixteenth-note button is its shown state once that note is picked.
    assertEquals(1, app.effectsPanel.note16Button.frame);
    t.tap(200, 260);
    assertEquals(2, fx.delay.getTiming());
    t.drag(760, 300, 760, 560);
    assertEquals(0.7, fx.delay.getFeedback(), 0.01);
    t.drag(910, 300, 910, 100);
    assertEquals(0.0, fx.delay.getDryWet(), 0.01);
  }

  @Test
  public void eqKnobsSetTheirBandsAndLinesSitOnTheirBands() {
    tab(747);
    t.drag(210, 340, 210, 560);
    t.drag(510, 340, 510, 100);
    t.drag(810, 340, 810, 440);
    assertEquals(10, fx.equalizer.getGainLowDb(), 0.01);
    assertEquals(-10, fx.equalizer.getGainMidDb(), 0.01);
    assertEquals(5, fx.equalizer.getGainHighDb(), 0.01);
    final EffectsPanel p = app.effectsPanel;
    assertNotEquals(p.eqLines[0].position.x, p.eqLines[1].position.x, 1);
    assertEquals(p.eqKnobs[2].position.x, p.eqLines[2].position.x, 0.1);
  }

  @Test
  public void ampOverdriveAndTypeWrap() {
    tab(960);
    t.drag(500, 300, 500, 560);
    assertEquals(1.0, fx.distortion.getOverdrive(), 0.01);
    t.tap(740, 300);
    assertEquals(2, fx.distortion.getType());
    // A second tap on the amp type goes from 2 back to 1.
    t.tap(740, 300);
    assertEquals(1, fx.distortion.getType());
  }

  @Test
  public void filterPadTypeSnapBackAndRecording() {
    tab(1173);
    // The pad tap lands halfway in x and y, so the frequency is 0.5 and the resonance is the
    // height squared, 0.5 * 0.5 = 0.25.
    t.tap(340, 360);
    assertEquals(0.5, fx.filter.getFrequency(), 0.01);
    assertEquals(0.25, fx.filter.getResonance(), 0.01);
    assertTrue(fx.filter.isEnabled());
    t.tap(790, 120);
    assertEquals(1, fx.filter.getTypeInt());
    t.tap(760, 230);
    assertTrue(app.settings.snapBack);
    // With snap back on, the frequency is 0.5 again once the drag ends.
    t.drag(340, 360, 600, 500);
    assertEquals(0.5, fx.filter.getFrequency(), 0.01);
    t.tap(1170, 235);
    assertTrue(app.recording);
    app.song.playTick = 96;
    t.drag(100, 200, 500, 550);
    t.tap(1170, 235);
    assertFalse(app.recording);
    // A drag made between the two taps on the record button has to leave automation points in the
    // transport.
    assertTrue(((AutomationPoint[]) app.song.transport.points).length > 0);
  }

  // Accel on: the tilt moves the filter as a finger on the pad (x tilt the frequency, y the
  // height, whose square is the resonance); Y Axis (the default) leaves the frequency, X Axis the
  // resonance
  @Test
  public void accelTiltMovesTheFilter() {
    tab(1173);
    t.tap(760, 290);
    assertTrue(app.settings.accelEnabled);
    final float frequency = fx.filter.getFrequency();
    app.onAcceleration(0.2f, -0.1f);
    t.frames(1);
    assertEquals(frequency, fx.filter.getFrequency(), 0.001);
    // A y tilt of -0.1 moves the height to 0.5 - 0.1 * 3.6 / 4 = 0.41, giving a resonance of
    // 0.1681, while Y Axis mode leaves the frequency where it was.
    assertEquals(Math.pow(0.5 - 0.1 * 3.6 / 4, 2), fx.filter.getResonance(), 0.001);
    app.settings.accelMode = AccelMode.AccelX;
    app.settings.invertAxis = true;
    app.onAcceleration(0.2f, 0.5f);
    t.frames(1);
    // In X Axis mode with the axis inverted, an x tilt of 0.2 gives a frequency of 0.5 - 0.18 =
    // 0.32, and the resonance keeps its earlier value.
    assertEquals(0.5 - 0.2 * 3.6 / 4, fx.filter.getFrequency(), 0.001);
    assertEquals(Math.pow(0.5 - 0.1 * 3.6 / 4, 2), fx.filter.getResonance(), 0.001);
  }

  @Test
  public void powerBusAndDefault() {
    tab(960);
    t.tap(1170, 415);
    assertTrue(fx.distortion.isEnabled());
    t.tap(1170, 415);
    assertFalse(fx.distortion.isEnabled());
    t.tap(1110, 320);
    assertTrue(fx.previewBus.hasEffect(fx.distortion));
    t.frames(1);
    // The AMP checkbox shows state 1 while the effect is on the preview bus, and a second tap
    // moves the effect to the master bus.
    assertEquals(1, app.effectsPanel.limitCheckboxes[EffectTab.AMP - 1].state);
    t.tap(1110, 320);
    assertTrue(fx.masterBus.hasEffect(fx.distortion));
    fx.distortion.setOverdrive(0.9f);
    // The default button puts the overdrive back to 0.5.
    t.tap(1170, 498);
    assertEquals(0.5, fx.distortion.getOverdrive(), 0.01);
  }

  @Test
  public void metersFollowTheOutputAndRestWhileTheEngineIsIdle() throws Exception {
    tab(106);
    // The selected track plays a 0.1 s sound, which the audio output pulls as the clock moves on
    final Track track = app.song.getSelectedTrack();
    final java.io.File wav = new java.io.File(app.context.getFilesDir(), "tone.wav");
    ProjectsTest.wav(wav);
    track.mode = TrackType.AUDIO;
    track.sound = Jni.createSound();
    track.sound.setAudioFile(wav.getPath());
    track.sound.load();
    final Jni.Xound engine = Jni.Xound.getInstance();
    final org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
    // Preview, held down
    final com.talvotor.musicstudio3.graphics.Point p = EnumUtils.position(DimenIds.preview_button);
    final com.talvotor.musicstudio3.graphics.Size size = EnumUtils.size(DimenIds.panel_button);
    // The preview button's panel rectangle is turned into screen coordinates, and the touch goes
    // down at its centre.
    final com.talvotor.musicstudio3.graphics.Rect b = app.effectsPanel.rootPanel.toScreen(
        new com.talvotor.musicstudio3.graphics.Rect(p.x, p.y, size.width, size.height));
    t.touch(android.view.MotionEvent.ACTION_DOWN, b.origin.x + b.size.width / 2, b.origin.y + b.size.height / 2);
    t.frames(1);
    assertFalse(engine.isIdle());
    // The looper advances in 46 ms steps: after one step the meter angle lies between -37 and 0,
    // and after two steps it has risen.
    looper.idleFor(java.time.Duration.ofMillis(46));
    t.frames(1);
    final float level = app.effectsPanel.meters[0].angles[0];
    assertTrue(level > -37 && level < 0);
    looper.idleFor(java.time.Duration.ofMillis(46));
    t.frames(1);
    assertTrue(app.effectsPanel.meters[0].angles[0] > level);
    looper.idleFor(java.time.Duration.ofMillis(46));
    t.frames(1);
    // After three steps (138 ms) the 0.1 s sound has run out, the engine is idle and the meter
    // rests at -37.
    assertTrue(engine.isIdle());
    assertEquals(-37, app.effectsPanel.meters[0].angles[0], 0.01);
  }
}
