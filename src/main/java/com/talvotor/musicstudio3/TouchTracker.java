package com.talvotor.musicstudio3;

import android.view.MotionEvent;

import com.talvotor.musicstudio3.graphics.Rect;

import java.util.ArrayList;

/**
 * Collects MotionEvents on the UI thread and replays them on the GL thread as TouchEvent records:
 * 'touch' is the record of the latest change, 'events' the fingers that are down.
 */
public final class TouchTracker {
  public static final int DOWN = 1, MOVE = 2, UP = 3;
  private static final float MOVE_SLOP = 8;

  public TouchEvent touch = new TouchEvent();
  // Tracks (TracksView): the latest record and the fingers down, kept with touch and events
  public TouchEvent current = touch;
  public int count;
  public final ArrayList<TouchEvent> events = new ArrayList<>();
  private final ArrayList<float[]> queue = new ArrayList<>();
  // Keyboard: touchCount the fingers down, cursor the place of next(Rect)
  public int touchCount;
  public int cursor;

  // Queues the event's changes; 'height' turns the y axis up
  public void add(MotionEvent event, float height) {
    final int action = event.getActionMasked();
    final int kind = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ? DOWN
        : action == MotionEvent.ACTION_MOVE ? MOVE : UP;
    synchronized (queue) {
      if (kind == MOVE || action == MotionEvent.ACTION_CANCEL) {
        for (int i = 0; i < event.getPointerCount(); i++) {
          queue.add(new float[] {kind, event.getPointerId(i), event.getX(i), height - event.getY(i)});
        }
      } else {
        final int i = event.getActionIndex();
        queue.add(new float[] {kind, event.getPointerId(i), event.getX(i), height - event.getY(i)});
      }
    }
  }

  // Takes the queued changes, applies each to its record and hands it to the model
  public void process(AppModel model) {
    final ArrayList<float[]> changes;
    synchronized (queue) {
      changes = new ArrayList<>(queue);
      queue.clear();
    }
    for (float[] change : changes) {
      final int kind = (int)change[0];
      final int id = (int)change[1];
      TouchEvent record = find(id);
      if (kind == DOWN) {
        record = new TouchEvent();
        record.id = id;
        record.start.setXY(change[2], change[3]);
        record.position.setXY(change[2], change[3]);
        record.previous.setXY(change[2], change[3]);
        record.downTime = System.currentTimeMillis();
        record.phase = TouchPhase.Began;
        events.add(record);
      } else if (record == null) {
        continue;
      } else {
        record.previous.copyFrom(record.position);
        record.position.setXY(change[2], change[3]);
        if (Math.abs(record.position.x - record.start.x) > MOVE_SLOP
            || Math.abs(record.position.y - record.start.y) > MOVE_SLOP) {
          if (!record.moved) {
            record.horizontal = Math.abs(record.position.x - record.start.x) >= Math.abs(record.position.y - record.start.y);
            record.vertical = !record.horizontal;
          }
          record.moved = true;
        }
        record.phase = kind == UP ? TouchPhase.Ended : TouchPhase.Moved;
        if (!record.moved && System.currentTimeMillis() - record.downTime >= 500) record.held = true;
        if (kind == UP) events.remove(record);
      }
      touch = current = record;
      count = touchCount = events.size();
      model.onTouch(kind);
    }
  }

  private TouchEvent find(int id) {
    for (TouchEvent event : events) {
      if (event.id == id) return event;
    }
    return null;
  }

  // Number of fingers down inside the rect
  public int countIn(Rect rect) {
    int count = 0;
    for (TouchEvent event : events) {
      if (rect.contains(event.position)) count++;
    }
    return count;
  }

  // Keyboard: fingers down inside 'in' but not inside 'excluded'
  public int countIn(Rect in, Rect excluded) {
    int count = 0;
    for (TouchEvent event : events) {
      if (in.contains(event.position) && !excluded.contains(event.position)) count++;
    }
    return count;
  }

  // Keyboard: binds the finger with this pointer id to a key id (key + 1 + row * 85, negated
  // once a drag took it over)
  public void assignKey(int key, int pointer) {
    final TouchEvent event = find(pointer);
    if (event != null) event.key = key;
  }

  // Keyboard: another finger inside the rect than the one with this id
  public TouchEvent findOther(Rect rect, int id, boolean moved) {
    for (TouchEvent event : events) {
      if (event.id != id && rect.contains(event.position) && (!moved || event.moved)) return event;
    }
    return null;
  }

  // Keyboard: the next finger inside the rect from 'cursor' on, or null at the end
  public TouchEvent next(Rect rect) {
    while (cursor < events.size()) {
      final TouchEvent event = events.get(cursor++);
      if (rect.contains(event.position)) return event;
    }
    return null;
  }

  // Forgets all fingers; their later moves and lifts are ignored
  public void reset() {
    events.clear();
    count = touchCount = 0;
  }

  // Tracks (TracksView): the gesture of this finger is dropped; its later moves and lift are ignored
  public void ignore(TouchEvent event) {
    events.remove(event);
    count = touchCount = events.size();
  }

  // Another finger inside the rect than the one with the given id (null if none)
  public TouchEvent other(Rect rect, int id, boolean anywhere) {
    for (TouchEvent event : events) {
      if (event.id != id && (anywhere || rect.contains(event.position))) return event;
    }
    return null;
  }

  public void cancelAll() {
    reset();
  }

  // PopupController: forgets one finger; its later moves and lift are ignored
  public void release(int id) {
    final TouchEvent event = find(id);
    if (event != null) ignore(event);
  }

  // PianoRollEditor: its names; releaseTouch drops one finger's gesture, dragsIn counts the fingers
  // whose gesture began inside the rect
  public void releaseTouch(int id) { release(id); }

  public void releaseTouches() { cancelAll(); }

  public int touchesIn(Rect rect) { return countIn(rect); }

  public TouchEvent otherTouch(Rect rect, int id, boolean anywhere) { return other(rect, id, anywhere); }

  public int dragsIn(Rect rect) {
    int count = 0;
    for (TouchEvent event : events) {
      if (rect.contains(event.start)) count++;
    }
    return count;
  }

  // TrackEditMenu: ignore() by the touch's id
  public void consume(int id) { releaseTouch(id); }
}
