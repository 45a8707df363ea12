package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The switching between screens that AppModel does for the screens' bar gestures. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSwitchTest {
  @Test
  public void barGestureGoesToTheNextScreenAndCloseBackToTracks() {
    final XMSActivity activity = StartTest.start();
    final AppModel app = activity.app;
    assertEquals(ViewIds.TRACKS, app.getScreen());
    app.showBottomBar = true;
    activity.onDrawFrame(null);
    assertEquals(ViewIds.KEYBOARD, app.appMode);
    assertFalse(app.showBottomBar);
    app.menuRequested = true;
    activity.onDrawFrame(null);
    assertEquals(ViewIds.INSTRUMENTS, app.appMode);
    app.closeRequested = true;
    activity.onDrawFrame(null);
    assertEquals(ViewIds.TRACKS, app.appMode);
  }
}
