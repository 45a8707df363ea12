/*
 * Plain motion state, with a default kind, a fade constructor and a copy constructor that copies
 * every field.
 */
package com.talvotor.musicstudio3.graphics;

public final class Motion {
  public int type;
  public float originX = 0, originY = 0;
  public float velocity = 0, rotation = 0;
  public float weight = 0;
  public float scale = 0;
  public boolean active = false;

  public Motion() {
    this.type = Kinds.DEFAULT;
  }

  public Motion(float x, float y) {
    // Equal values count as a fade in, e.g. Motion(1, 0) is FADE_OUT and Motion(0.5f, 0.5f) is
    // FADE_IN.
    this.type = y >= x ? Kinds.FADE_IN : Kinds.FADE_OUT; // a fade of the alpha from x to y
    this.scale = 0.2f;
    this.originX = x;
    this.originY = y;
  }

  public Motion(Motion motion) {
    this.type = motion.type;
    this.originX = motion.originX;
    this.originY = motion.originY;
    this.weight = motion.weight;
    this.scale = motion.scale;
    this.velocity = motion.velocity;
    this.rotation = motion.rotation;
    this.active = motion.active;
  }
}
