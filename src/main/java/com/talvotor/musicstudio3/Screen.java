package com.talvotor.musicstudio3;

/** Another name of ViewIds. */
public final class Screen extends ViewIds {
  private Screen() { /* constants only */ }
}
