package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.widgets.ListItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The file side of the projects screen: the app's folders under its storage, the listing of the
 * current folder (row 0 is the parent folder outside mainDir, then folders, then files, each by
 * name), the selection and the info lines. openDirectory fills ProjectBrowser's list.
 */
public final class FileBrowser {
  public static final Comparator<File> NAME_COMPARATOR = new Comparator<File>() {
    public int compare(File a, File b) {
      if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
      return a.getName().compareToIgnoreCase(b.getName());
    }
  };

  private final AppModel host;
  public final File mainDir, songsDir, beatsDir, audioDir, samplesDir, previewDir;
  public final File startDir;
  public final String beatsPath;
  public File currentDir;
  public boolean writable;
  // The rows: the File of each row (the parent folder for row 0 when there is one)
  public final List<File> items = new ArrayList<>();
  private final List<FileType> types = new ArrayList<>();
  public int selectedIndex = -1;
  // Set by the load tasks: the frame reads the folder again
  public volatile boolean reload;

  public FileBrowser(AppModel host, File storage) {
    this.host = host;
    mainDir = new File(storage, "Music Studio");
    songsDir = new File(mainDir, "Songs");
    beatsDir = new File(mainDir, "Beats");
    audioDir = new File(mainDir, "Audio");
    samplesDir = new File(mainDir, "Samples");
    previewDir = new File(storage, "previews");
    for (File dir : new File[] {songsDir, beatsDir, audioDir, samplesDir, previewDir}) dir.mkdirs();
    startDir = mainDir;
    beatsPath = beatsDir.getPath();
    currentDir = mainDir;
  }

  // Lists the folder, keeps the selected file selected if it is still there, fills the list rows
  // and hides the "Loading directory" overlay
  public synchronized void openDirectory(File dir) {
    final File selected = selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex) : null;
    final boolean same = dir.equals(currentDir);
    currentDir = dir;
    writable = dir.canWrite();
    items.clear();
    types.clear();
    if (!dir.equals(mainDir) && dir.getParentFile() != null) {
      items.add(dir.getParentFile());
      types.add(FileType.ParentDir);
    }
    final ArrayList<File> files = listFiles(dir, null, false);
    Collections.sort(files, NAME_COMPARATOR);
    for (File f : files) {
      final FileType type = typeOf(f);
      if (type == null) continue;
      items.add(f);
      types.add(type);
    }
    selectedIndex = same && selected != null ? items.indexOf(selected) : -1;
    final ProjectBrowser browser = host.projectBrowser;
    if (browser != null) {
      browser.projectList.clearItems();
      for (int i = 0; i < items.size(); i++) {
        final FileType type = types.get(i);
        final ListItem item = new ListItem();
        item.id = i;
        item.title = type == FileType.ParentDir ? ".." : items.get(i).getName();
        item.data = ProjectBrowser.itemDetails(browser, i, type);
        item.iconIndex = ProjectBrowser.iconIndex(type);
        browser.projectList.insertItem(item, i);
      }
      browser.projectList.layoutRows();
      browser.projectList.setSelection(selectedIndex);
      browser.dialogRoot.setVisible(false);
      browser.updateScrollbar();
    }
    host.dirtyViews[ViewIds.PROJECTS - 1] = true;
  }

  // The DELETE_FILE confirmation's OK: the selected file or folder goes, and the status says so
  public void deleteSelected() {
    final File f = selectedFile();
    if (selectedIndex < 0 || selectedType() == FileType.ParentDir || !removeFile(f)) return;
    selectedIndex = -1;
    openDirectory(currentDir);
    report(f.getName() + " deleted.");
  }

  // Shows the text on the projects screen's status line
  static void report(String text) {
    Events.textEvent23.text = text;
    Events.textEvent23.fire();
  }

  public File currentDir() {
    return currentDir;
  }

  public void setDirectory(File dir) {
    openDirectory(dir);
  }

  public synchronized void select(int index) {
    selectedIndex = index;
  }

  public synchronized FileType typeAt(int index) {
    return index >= 0 && index < types.size() ? types.get(index) : FileType.ParentDir;
  }

  public FileType selectedType() {
    return typeAt(selectedIndex);
  }

  public synchronized File selectedFile() {
    return selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex) : currentDir;
  }

  public String selectedName() {
    return selectedFile().getName();
  }

  // A .xms file is a beat inside the beats folder and a project elsewhere
  public FileType typeOf(File f) {
    if (f.isDirectory()) return FileType.Dir;
    final String ext = FileExtensions.getExtension(f).toLowerCase(Locale.US);
    switch (ext) {
      case "xms": return beatsDir.equals(f.getParentFile()) ? FileType.Beat : FileType.Project;
      case "wav": return FileType.Wave;
      case "mid": case "midi": return FileType.Midi;
      case "instr": return FileType.Instr;
      case "ini": return FileType.Ini;
      case "m4a": case "aac": return FileType.AAC;
      case "mp3": return FileType.MP3;
      case "zip": return FileType.Zip;
      default: return null;
    }
  }

  // The name that the save dialog starts with in the beats folder
  public String namePrefix() {
    return currentDir.equals(beatsDir) ? "Beat" : null;
  }

  public int countFiles(File dir) {
    final String[] names = dir.list();
    return names == null ? 0 : names.length;
  }

  // Status line of the selected row: its name
  public synchronized String itemInfo(int index) {
    return index >= 0 && index < items.size() ? items.get(index).getName() : "";
  }

  // Right-hand info: the place of the selection in the folder
  public synchronized String selectionInfo() {
    final int first = !types.isEmpty() && types.get(0) == FileType.ParentDir ? 1 : 0;
    if (selectedIndex < first) return "";
    return String.format(Locale.US, "%d of %d", selectedIndex - first + 1, items.size() - first);
  }

  public synchronized String directoryInfo(int index) {
    if (index < 0 || index >= items.size()) return "";
    final int n = countFiles(items.get(index));
    return n == 1 ? "1 item" : String.format(Locale.US, "%d items", n);
  }

  public synchronized String projectInfo(int index) {
    return index >= 0 && index < items.size() ? date(items.get(index)) : "";
  }

  public synchronized String fileInfo(int index) {
    if (index < 0 || index >= items.size()) return "";
    final File f = items.get(index);
    return String.format(Locale.US, "%d KB, %s", (f.length() + 1023) / 1024, date(f));
  }

  private static String date(File f) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(f.lastModified()));
  }

  // The folder's entries (not hidden ones unless asked), accepted by the filter when there is one
  public static ArrayList<File> listFiles(File dir, FileFilter filter, boolean hidden) {
    final ArrayList<File> list = new ArrayList<>();
    final File[] files = dir.listFiles();
    if (files == null) return list;
    for (File f : files) {
      if ((hidden || !f.getName().startsWith(".")) && (filter == null || filter.accept(f))) list.add(f);
    }
    return list;
  }

  // The file itself if free, else "<base> 1.<ext>", "<base> 2.<ext>" ...
  public static File uniquePath(File f) {
    final String base = FileExtensions.baseName(f);
    final String ext = FileExtensions.getExtension(f);
    File path = f;
    for (int i = 1; path.exists(); i++) {
      path = new File(f.getParentFile(), base + " " + i + (ext.isEmpty() ? "" : "." + ext));
    }
    return path;
  }

  public static boolean copyFile(File src, File dst) {
    try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
      final byte[] buffer = new byte[65536];
      for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  // Removes a file, or a folder with all it holds
  public static boolean removeFile(File f) {
    final File[] inner = f.listFiles();
    if (inner != null) {
      for (File g : inner) removeFile(g);
    }
    return f.delete();
  }
}
