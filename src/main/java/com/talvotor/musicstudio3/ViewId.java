package com.talvotor.musicstudio3;

/** Another name of ViewIds. */
public final class ViewId extends ViewIds {
  private ViewId() { /* constants only */ }
}
