package com.talvotor.musicstudio3;

/** Kinds of the effects screen's buttons, passed minus one as a Checkbox style; values only identify. */
public final class ButtonType {
  public static final int PUSH = 1, TOGGLE = 2, CHECKBOX = 3, RECORD = 4;

  private ButtonType() { /* constants only */ }
}
