package com.talvotor.musicstudio3;

/** A horizontal swipe on the list, fired on every move: each move pans the ruler by its own finger delta, as a pan on the tab bar does. */
final class TrackSwipeListener implements Runnable {
  private final TracksView view;

  TrackSwipeListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    final TouchEvent touch = view.studio.touches.current;
    final TimelineState ruler = view.ruler;
    final Song song = view.studio.song;
    final float dx = touch.previous.x - touch.position.x;
    if ((ruler.targetStart != 0L || dx > 0.0F) && (ruler.targetEnd < song.length || dx < 0.0F)) {
      final float ticks = dx * (3.5F * (ruler.targetEnd - ruler.targetStart) / song.ticksPerBar);
      final long span = ruler.targetEnd - ruler.targetStart;
      ruler.targetStart = (long) Math.max(0.0F, Math.min(ticks + ruler.targetStart, song.length - span));
      ruler.targetEnd = Math.min(ruler.targetStart + span, song.length);
      view.studio.followPlayhead = false;
      view.studio.rulerDirty = true;
    }
  }
}
