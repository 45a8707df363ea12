/*
 * Drives XMSActivity under Robolectric the way a device would. launch registers a resolve entry
 * for the billing BIND intent and builds the activity. It then idles the main looper until event35
 * has fired twice or two seconds pass, and reports a 1280x752 surface. The touch helpers turn
 * bottom-up coordinates into MotionEvents for onTouchEvent, and each event is followed by one
 * onDrawFrame and a looper idle. play maps script lines onto those helpers, and screen walks
 * app.layoutScale's layers into a text listing. The activity and app fields must be set before any
 * helper runs; other test classes reuse the helpers through an instance.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.render.Texture;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.widgets.Label;
import com.talvotor.musicstudio3.graphics.widgets.ListBox;
import com.talvotor.musicstudio3.graphics.widgets.ListItem;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start, run in Robolectric as its host: builds XMSActivity, gives the surface a size, draws
 * frames, plays the touch script named by -Dtouches (tap X Y, drag X1 Y1 X2 Y2, hold X Y SECONDS,
 * text STRING, frames N; y up from the bottom) and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /**
   * Both values go to onSurfaceChanged, and HEIGHT also flips every touch's y, so y 0 is the
   * bottom edge and y 752 the top.
   */
  static final int WIDTH = 1280, HEIGHT = 752;

  /**
   * Each test sets these before calling frames, touch or screen, because the helpers use them
   * without null checks.
   */
  XMSActivity activity;
  AppModel app;

  // A start after the first: the first start's hint and tips were shown already
  static XMSActivity start() {
    // commit writes synchronously, so the flag is stored before launch builds the activity.
    org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
        .putBoolean("hintsShown", true).commit();
    return launch();
  }

  // The host's part of a device with the store: its billing service answers the app's intent, and
  // the start goes on once the store has answered the inventory query (the second purchase event)
  static XMSActivity launch() {
    // Registers a service that answers the BIND intent for that package, so the billing bind
    // resolves to something.
    final ResolveInfo store = new ResolveInfo();
    store.serviceInfo = new ServiceInfo();
    store.serviceInfo.packageName = "com.android.vending";
    store.serviceInfo.name = "BillingService";
    Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);
    // A one-element array lets the lambda increment a counter that the wait loop reads, since a
    // lambda cannot assign a captured local.
    final int[] purchaseEvents = new int[1];
    final Runnable count = () -> purchaseEvents[0]++;
    Events.event35.addListener(count);
    final XMSActivity activity = Robolectric.buildActivity(XMSActivity.class).setup().get();
    // Idles the main looper until event35 has fired twice. The 2-second wall-clock cap means a
    // start where it fires fewer times still returns instead of hanging.
    for (long end = System.currentTimeMillis() + 2000; purchaseEvents[0] < 2 && System.currentTimeMillis() < end; ) {
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
    // Events.event35 is static, so the listener is removed; otherwise later launches in the same
    // JVM would keep counting into this array.
    Events.event35.listeners.remove(count);
    // The surface callbacks are called by hand with null GL arguments, created before changed. The
    // size given here is the one that layout and touches are measured against.
    activity.onSurfaceCreated(null, null);
    activity.onSurfaceChanged(null, WIDTH, HEIGHT);
    return activity;
  }

  /**
   * Idling the main looper after each frame lets posted work run between frames instead of piling
   * up.
   */
  void frames(int n) {
    for (int i = 0; i < n; i++) {
      activity.onDrawFrame(null);
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
  }

  void touch(int action, float x, float y) {
    final long now = SystemClock.uptimeMillis();
    // Flips to Android's top-down y, so y 200 becomes 752 - 200 = 552. downTime and eventTime are
    // the same instant and no meta keys are held.
    final MotionEvent event = MotionEvent.obtain(now, now, action, x, HEIGHT - y, 0);
    activity.onTouchEvent(event);
    event.recycle();
    // One frame per event makes the app handle each touch before the next one arrives.
    frames(1);
  }

  void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  void drag(float x1, float y1, float x2, float y2) {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    // Sends ten evenly spaced moves: a drag from 0 to 100 in x sends 10, 20 and so on up to 100,
    // so the last move lands on the end point before the up.
    for (int i = 1; i <= 10; i++) {
      touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
    }
    touch(MotionEvent.ACTION_UP, x2, y2);
  }

  void hold(float x, float y, float seconds) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, x, y);
    // Each 30 ms step both sleeps and advances the looper clock, so code timed by either clock
    // sees the hold. A hold of 1.2 s gives about 40 steps, each with one frame.
    final long end = System.currentTimeMillis() + (long)(seconds * 1000);
    while (System.currentTimeMillis() < end) {
      Thread.sleep(30);
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
      frames(1);
    }
    touch(MotionEvent.ACTION_UP, x, y);
  }

  void play(List<String> script) throws InterruptedException {
    for (String line : script) {
      // Splits on runs of whitespace. A blank line yields [""] and, like any unknown word, falls
      // to default and is skipped. Missing arguments throw ArrayIndexOutOfBoundsException, and bad
      // numbers throw NumberFormatException.
      final String[] w = line.trim().split("\\s+");
      switch (w[0]) {
        case "tap": tap(f(w[1]), f(w[2])); break;
        case "drag": drag(f(w[1]), f(w[2]), f(w[3]), f(w[4])); break;
        case "hold": hold(f(w[1]), f(w[2]), f(w[3])); break;
        case "text":
          ((EditText)activity.findViewById(R.id.popupEditText)).setText(line.trim().substring(4).trim());
          frames(1);
          break;
        case "frames":                      // frames at 30 per second, as the device draws them
          // Each frame advances the wall clock and the looper clock by 33 ms; a count of 0 or less
          // draws nothing.
          for (int i = Integer.parseInt(w[1]); i > 0; i--) {
            Thread.sleep(33);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(33));
            frames(1);
          }
          break;
        default: break;
      }
    }
  }

  static float f(String s) {
    return Float.parseFloat(s);
  }

  // What the screen holds: each visible sprite with its image name or text and its bounds
  String screen() {
    final StringBuilder out = new StringBuilder();
    // Each layer is cast to Group, and the listing follows layer order, then child order within
    // each group.
    for (Object layer : app.layoutScale.layers) dump((Group)layer, out, "");
    return out.toString();
  }

  static void dump(Group group, StringBuilder out, String indent) {
    // An invisible group hides its whole subtree.
    if (!group.visible) return;
    for (Sprite sprite : group.children) {
      // A transparent sprite counts as hidden, and because continue skips the recursion below, a
      // hidden or transparent Group's children are not listed either.
      if (!sprite.visible || sprite.opacity() == 0) continue;
      // Bounds are in the parent's space, so they are mapped to screen coordinates first.
      final Rect r = group.toScreen(sprite.getBounds());
      final Texture texture = sprite.currentTexture();
      // Labels print their quoted text. Checkboxes print quoted text only when it is non-empty.
      // Anything else prints its current texture's name, or nothing when it has no texture.
      final String what = sprite instanceof Label ? '"' + ((Label)sprite).text + '"'
          : sprite instanceof Checkbox && !((Checkbox)sprite).text.isEmpty() ? '"' + ((Checkbox)sprite).text + '"'
          : texture != null ? texture.name : "";
      // Prints one line per sprite, for example Label "120 bpm" [10,20 80x30], with numbers
      // rounded to whole pixels and " rot N" appended only for a non-zero rotation.
      out.append(String.format("%s%s %s [%.0f,%.0f %.0fx%.0f]%s%n", indent,
          sprite.getClass().getSimpleName(), what, r.origin.x, r.origin.y, r.size.width, r.size.height,
          sprite.rotation != 0 ? String.format(" rot %.0f", sprite.rotation) : ""));
      // Each nesting level adds two spaces of indent.
      if (sprite instanceof Group) dump((Group)sprite, out, indent + "  ");
      // ProjectBrowser: a list draws its rows itself
      if (sprite instanceof ListBox) {
        for (ListItem item : ((ListBox)sprite).items) {
          out.append(String.format("%s  row \"%s\" \"%s\" icon %d%n", indent, item.title,
              item.data == null ? "" : item.data, item.iconIndex));
        }
      }
    }
  }

  @Test
  public void startsAndPrintsTheScreen() throws Exception {
    activity = start();
    app = activity.app;
    // The text command casts this view to EditText, so it must exist.
    assertNotNull(activity.findViewById(R.id.popupEditText));
    frames(2);
    final String script = System.getProperty("touches");
    // Without -Dtouches only the start screen is printed; script lines run in file order.
    if (script != null && !script.isEmpty()) play(Files.readAllLines(new File(script).toPath()));
    System.out.print(screen());
    // -Dfiles=DIR: a copy of the files the app wrote (its external files folder), to read them back
    final String files = System.getProperty("files");
    if (files != null && !files.isEmpty()) {
      // Files.walk visits a directory before its entries, so each target folder exists before
      // files are copied into it; existing copies are overwritten.
      final java.nio.file.Path from = activity.getExternalFilesDir(null).toPath();
      try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(from)) {
        for (java.nio.file.Path path : (Iterable<java.nio.file.Path>)all::iterator) {
          // The root relativizes to an empty path, so it maps onto the -Dfiles folder itself.
          final java.nio.file.Path to = new File(files).toPath().resolve(from.relativize(path).toString());
          if (Files.isDirectory(path)) Files.createDirectories(to);
          else Files.copy(path, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  @Test
  public void framesDrawTheLayersAndTouchesReachTheModel() {
    activity = start();
    app = activity.app;
    final int[] drawn = new int[1];
    // The counting sprite on its own layer shows whether each onDrawFrame reaches this layer.
    final Group layer = app.layoutScale.addNode(10);
    layer.add(new Sprite(layer.clock, layer.bufferTracker) {
      @Override public void draw() { drawn[0]++; }
    });
    frames(3);
    assertEquals(3, drawn[0]);
    touch(MotionEvent.ACTION_DOWN, 100, 200);
    // The touch was sent as 552 from the top, and reading back 200 shows the app flips y back to
    // bottom-up.
    assertEquals(200, app.appInfo.touch.position.y, 0.01);
    // The rect (50,150) of size 100x100 spans x 50..150 and y 150..250, so it contains the touch
    // at (100,200).
    assertEquals(1, app.appInfo.countIn(new Rect(50, 150, 100, 100)));
    touch(MotionEvent.ACTION_UP, 100, 200);
    // Once the up and its frame have run, no touch events are left queued.
    assertTrue(app.appInfo.events.isEmpty());
  }
}
