/*
 * Builds a Painter sized to the display, creates the AppModel and makes itself the renderer of the
 * layout's GLSurfaceView. Each GL callback is forwarded unchanged to the model on the render
 * thread, and each touch goes to app.appInfo. A static handler on the main looper lets other
 * classes post work to the UI thread, either at once or after the hold delay.
 */
package com.talvotor.musicstudio3;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The launcher: a GL surface whose frames and touches go to AppModel. */
public class XMSActivity extends Activity implements GLSurfaceView.Renderer {
  /**
   * 950 ms is 50 ms past the 0.9 s that UndoHoldCheck tests. A check posted when the button goes
   * down therefore finds at least 0.9 s elapsed if the button is still held.
   */
  static final long HOLD_MS = 950;
  /**
   * The handler is bound to the main looper, so tasks posted from any thread run on the UI thread.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());

  public AppModel app;
  public GLSurfaceView surface;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    final DisplayMetrics metrics = getResources().getDisplayMetrics();
    final Painter painter = new Painter(getResources(), new BufferTracker(),
        new Rect(0, 0, metrics.widthPixels, metrics.heightPixels), 1, "xms", "default");
    // The model must exist before setRenderer, because that call starts the render thread, which
    // then calls onSurfaceCreated and onDrawFrame on app.
    app = new AppModel(this, painter);
    surface = (GLSurfaceView)findViewById(R.id.surface);
    surface.setRenderer(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    surface.onResume();
  }

  @Override
  protected void onPause() {
    // The GL surface pauses and resumes with the activity, so frames stop while it is not in the
    // foreground.
    surface.onPause();
    super.onPause();
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    app.onSurfaceCreated();
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    app.onSurfaceChanged(width, height);
  }

  public void onDrawFrame(GL10 gl) {
    app.onDrawFrame();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true claims every touch, so the rest of each gesture is delivered here as well.
    app.appInfo.add(event, app.layoutScale.size.height);
    return true;
  }

  // Runs a hold check on the UI thread once a hold could have lasted its 0.9 s
  public static void post(Runnable task) {
    handler.postDelayed(task, HOLD_MS);
  }

  // Runs the task on the UI thread
  public static void postToUi(Runnable task) { handler.post(task); }

  /**
   * Behaves the same as postToUi: the task is posted with no delay.
   */
  public static void runOnUi(Runnable task) { handler.post(task); }
}
