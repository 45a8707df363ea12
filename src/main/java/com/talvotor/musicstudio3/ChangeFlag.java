package com.talvotor.musicstudio3;

/** Another name of ViewIds. */
public final class ChangeFlag extends ViewIds {
  private ChangeFlag() { /* constants only */ }
}
