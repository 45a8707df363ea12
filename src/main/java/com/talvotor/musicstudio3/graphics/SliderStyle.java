package com.talvotor.musicstudio3.graphics;

/** Look of a slider's handle; DEFAULT draws the handle image. */
public enum SliderStyle {
  DEFAULT
}
