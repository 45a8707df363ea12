package com.talvotor.musicstudio3;

/** Takes the touches of one screen: kind is TouchTracker.DOWN, MOVE or UP. */
public interface TouchListener {
  void onTouch(int kind);
}
