/*
 * Sets count-in bars, accelerometer mode, volume and preset on settingsChanged, saves them with
 * savePreferences, then starts a second activity and checks that its AppModel's settings hold the
 * same values. The orientation check comes only after the main looper idles, which runs the work
 * queued on the main thread before the Reversed preset shows as reverse landscape.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Settings are written by savePreferences and read back when the Activity starts again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Test
  public void settingsSurviveARestart() {
    AppModel app = StartTest.start().app;
    app.settingsChanged.countInBars = 3;
    app.settingsChanged.accelMode = AccelMode.AccelX;
    app.settingsChanged.volume = 0.25f;
    app.settingsChanged.applyPreset(Presets.Reversed);
    app.savePreferences();
    final XMSActivity again = StartTest.start();
    app = again.app;
    assertEquals(3, app.settings.countInBars);
    assertEquals(AccelMode.AccelX, app.settings.accelMode);
    assertEquals(0.25f, app.settings.volume, 0);
    assertEquals(Presets.Reversed, app.settings.preset);
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, again.getRequestedOrientation());
  }
}
