package com.talvotor.musicstudio3;

/** Hands the projects screen's touches to its down, move and up handlers. */
final class ProjectBrowserTouchListener implements TouchListener {
  private final ProjectBrowser browser;

  ProjectBrowserTouchListener(ProjectBrowser browser) {
    this.browser = browser;
  }

  public void onTouch(int kind) {
    if (kind == TouchTracker.DOWN) browser.handleTap();
    else if (kind == TouchTracker.MOVE) browser.handleDrag();
    else browser.handleTouchUp();
  }
}
