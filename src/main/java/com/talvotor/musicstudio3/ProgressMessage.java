package com.talvotor.musicstudio3;

/** The texts AppModel.showProgress shows while a job runs, by number. */
public final class ProgressMessage {
  public static final int LOADING_BEAT = 0;
  static final String[] TEXTS = {"Loading beat..."};

  private ProgressMessage() { /* constants only */ }
}
