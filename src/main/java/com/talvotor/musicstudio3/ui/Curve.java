package com.talvotor.musicstudio3.ui;

/** Response curve of a slider: how the handle position maps to the value. */
public enum Curve {
  LINEAR
}
