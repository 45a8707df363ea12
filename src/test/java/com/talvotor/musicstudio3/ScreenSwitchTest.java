package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The switching between screens that AppModel does for the lifts in the screens' top strips. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSwitchTest {
  @Test
  public void stripTapsGoThroughEveryScreenAndButtonTopsPressTheButtons() {
    final StartTest s = new StartTest();
    s.activity = StartTest.start();
    s.app = s.activity.app;
    final boolean metronome = s.app.settings.metronome;
    // The top edge of the tracks screen's metronome button, then of the keyboard screen's
    s.tap(520, 743);
    assertEquals(ViewIds.TRACKS, s.app.appMode);
    assertEquals(!metronome, s.app.settings.metronome);
    s.tap(640, 748);
    assertEquals(ViewIds.KEYBOARD, s.app.appMode);
    s.tap(1232, 743);
    assertEquals(ViewIds.KEYBOARD, s.app.appMode);
    assertEquals(metronome, s.app.settings.metronome);
    for (int screen : new int[] {ViewIds.INSTRUMENTS, ViewIds.EFFECTS, ViewIds.SETUP, ViewIds.PROJECTS, ViewIds.TRACKS}) {
      s.tap(640, 748);
      assertEquals(screen, s.app.appMode);
    }
  }
}
