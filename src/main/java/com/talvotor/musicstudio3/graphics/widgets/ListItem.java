package com.talvotor.musicstudio3.graphics.widgets;

/**
 * One entry of a ListBox. A group entry (isGroup) hides the deeper entries that follow it while it
 * is not expanded.
 */
public class ListItem {
  public long id;
  public String title;
  public Object data;               // a CharSequence is shown as the detail line
  public int iconIndex = -1;
  public int parentIndex = -1;
  public int depth;
  public boolean isGroup;
  public boolean expanded;
}
