package com.talvotor.musicstudio3;

/** Shows the text of Events.textEvent23 (loads, saves, deletes) on the projects status line. */
final class ProjectBrowserEventListener implements Runnable {
  private final ProjectBrowser browser;

  ProjectBrowserEventListener(ProjectBrowser browser) {
    this.browser = browser;
  }

  public void run() {
    browser.setStatus(Events.textEvent23.text);
  }
}
