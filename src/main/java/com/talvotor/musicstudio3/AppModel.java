package com.talvotor.musicstudio3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLES11;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.widgets.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The central object that every screen holds: the drawing root, the touches, the song and the
 * screens. XMSActivity hands it the GL frames and the touches.
 */
public final class AppModel {
  public final XMSActivity activity;
  public final Context context;
  public final Painter layoutScale;
  public final TouchTracker appInfo = new TouchTracker();
  public final Dialogs dialogs = new Dialogs();
  public final boolean[] dirtyViews = new boolean[ViewIds.ALL];

  public AppModel(XMSActivity activity, Painter painter) {
    this.activity = activity;
    this.context = activity;
    this.layoutScale = painter;
    final float s = painter.scale;
    painter.addLabel("smallFont", Math.round(14 * s));
    painter.addLabel("mediumFont", Math.round(18 * s));
    painter.addLabel("largeFont", Math.round(24 * s));
    painter.addLabel("hugeFont", Math.round(36 * s));
    painter.addLabel("lcdFont", Math.round(22 * s));
    // ProjectBrowser: the app's folders and the projects screen
    fileBrowser = new FileBrowser(this, context.getExternalFilesDir(null));
    projectBrowser = new ProjectBrowser(painter, this);
  }

  public SharedPreferences getPreferences() {
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  public View findViewById(int id) {
    return activity.findViewById(id);
  }

  public void onSurfaceCreated() {
    GLES11.glDisable(GLES11.GL_DEPTH_TEST);
    GLES11.glEnable(GLES11.GL_BLEND);
    GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
    GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
  }

  public void onSurfaceChanged(int width, int height) {
    layoutScale.size.setSize(width, height);
    EnumUtils.setSurfaceSize(width, height);
    GLES11.glViewport(0, 0, width, height);
    GLES11.glMatrixMode(GLES11.GL_PROJECTION);
    GLES11.glLoadIdentity();
    GLES11.glOrthof(0, width, 0, height, -1, 1);
    GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
    GLES11.glLoadIdentity();
  }

  // One frame: replay the touches, then draw the layers in z-order
  public void onDrawFrame() {
    appInfo.process(this);
    updateProjects();
    GLES11.glClearColor(0, 0, 0, 1);
    GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    if (layoutScale.dirty.get()) return;
    for (int i = 0; i < layoutScale.layers.size(); i++) {
      final Group layer = (Group)layoutScale.layers.get(i);
      if (!layer.visible) continue;
      layer.update();
      layer.draw();
    }
    layoutScale.enabled = false;
  }

  // A touch went down, moved or up (TouchTracker.DOWN, MOVE, UP); appInfo.touch is its record
  public void onTouch(int kind) {
    if (appMode == ViewIds.PROJECTS) projectBrowser.touchListener.onTouch(kind);
  }

  // Screens: the current one (minimal form until the screen switching joins)
  public int appMode = ViewIds.TRACKS;
  public boolean closeRequested;

  public void showScreen(int id) {
    appMode = id;
  }

  // ProjectBrowser: the file browser, the projects screen, loading, saving and sharing songs
  public FileBrowser fileBrowser;
  public ProjectBrowser projectBrowser;
  public File importSource;
  public int importType;
  public boolean overwriteConfirmed;
  public boolean exportInProgress;
  private File shareResult;

  // Each frame: the projects screen is shown while it is current, a closing gesture goes back to
  // the tracks, a finished load reads the folder again, and the buttons follow the selection
  void updateProjects() {
    if (closeRequested && appMode == ViewIds.PROJECTS) showScreen(ViewIds.TRACKS);
    closeRequested = false;
    projectBrowser.setVisible(appMode == ViewIds.PROJECTS);
    if (fileBrowser.reload) {
      fileBrowser.reload = false;
      fileBrowser.openDirectory(fileBrowser.currentDir);
    }
    if (projectBrowser.projectList.scrollChanged) projectBrowser.updateScrollbar();
    if (!dirtyViews[ViewIds.PROJECTS - 1]) return;
    dirtyViews[ViewIds.PROJECTS - 1] = false;
    // Folders and the parent row open by a tap, not by Load; the parent row can't be deleted
    final boolean none = fileBrowser.selectedIndex < 0;
    final FileType type = fileBrowser.selectedType();
    final boolean folder = type == FileType.Dir || type == FileType.ParentDir;
    enable(projectBrowser.loadButton, !none && !folder && type != FileType.Instr && type != FileType.Ini);
    enable(projectBrowser.deleteButton, !none && type != FileType.ParentDir);
    enable(projectBrowser.exportButton, !none && !folder);
    enable(projectBrowser.shareButton, !none && !folder);
  }

  // A button pressed for an open dialog stays pressed until the dialog closes
  private void enable(com.talvotor.musicstudio3.graphics.widgets.Checkbox button, boolean on) {
    if (button.state == com.talvotor.musicstudio3.graphics.widgets.ButtonFrame.PRESSED - 1
        && dialogs.getType() != AlertType.NONE) return;
    button.setState((on ? com.talvotor.musicstudio3.graphics.widgets.ButtonFrame.NORMAL
        : com.talvotor.musicstudio3.graphics.widgets.ButtonFrame.DISABLED) - 1);
  }

  public void showProgress(int message) {
    dialogs.show(AlertType.BUSY, ProgressMessage.TEXTS[message], "");
  }

  // An empty song, as at the start
  public void newProject() {
    synchronized (stateLock) {
      if (playing) pausePlayback();
      ProjectFileIO.fromText(song, ProjectFileIO.toText(new Song(layoutScale, audioEngine)));
      modified = false;
    }
    for (int i = 0; i < dirtyViews.length; i++) dirtyViews[i] = true;
  }

  // Saves the song as "<name>.xms" in the current folder (only its beat tracks in the beats
  // folder); an existing file is overwritten only after the OVERWRITE_SONG question
  public void saveAsBeat() {
    final File dir = fileBrowser.currentDir;
    final File file = new File(dir, song.name + ".xms");
    if (file.exists() && !overwriteConfirmed) {
      dialogs.show(AlertType.OVERWRITE_SONG, "File already exists", String.format("Overwrite %s?", file.getName()));
      return;
    }
    overwriteConfirmed = false;
    final LoadResult result;
    synchronized (stateLock) {
      Song saved = song;
      if (dir.equals(fileBrowser.beatsDir)) {
        saved = new Song(layoutScale, audioEngine);
        ProjectFileIO.fromText(saved, ProjectFileIO.toText(song));
        for (int i = saved.tracks.size() - 1; i >= 0; i--) {
          if (!Song.isBeatTrack(saved.tracks.get(i))) saved.removeTrack(i);
        }
      }
      result = ProjectFileIO.save(saved, file);
    }
    if (result != LoadResult.Success) {
      dialogs.show(AlertType.ERROR, "Error saving song", String.format("An error occured while saving\n%s", file.getName()));
      return;
    }
    modified = false;
    fileBrowser.openDirectory(dir);
    projectBrowser.selectItem(fileBrowser.items.indexOf(file));
    FileBrowser.report(file.getName() + " saved.");
  }

  // The SHARE question's Yes: the selected file goes into a zip of its name
  public void share() {
    final File file = fileBrowser.selectedFile();
    shareResult = zip(file, new ArrayList<File>());
  }

  // The same for a project with audio: the zip holds the audio files it plays too
  public void mixdownAndShare() {
    final File file = fileBrowser.selectedFile();
    final Collection<File> audio = ProjectFileIO.referencedFiles(file);
    shareResult = zip(file, audio == null ? new ArrayList<File>() : audio);
  }

  // Shares what share() or mixdownAndShare() made, or else the file itself
  public void finishShare(File file) {
    final File result = shareResult;
    shareResult = null;
    exportInProgress = false;
    shareFile(result != null ? result : file);
  }

  // Hands the file to another app through the share chooser
  public void shareFile(File file) {
    final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        FileExtensions.getExtension(file).toLowerCase(Locale.US));
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(type != null ? type : "application/octet-stream");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
    final Intent chooser = Intent.createChooser(intent, "Share " + file.getName());
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(chooser);
  }

  // "<cache>/share/<base>.zip" with the file and the others, or null if it can't be written
  private File zip(File file, Collection<File> others) {
    final File dir = new File(context.getCacheDir(), "share");
    dir.mkdirs();
    final File zip = new File(dir, FileExtensions.baseName(file) + ".zip");
    final ArrayList<File> files = new ArrayList<File>();
    files.add(file);
    files.addAll(others);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      final byte[] buffer = new byte[65536];
      for (File f : files) {
        if (!f.isFile()) continue;
        out.putNextEntry(new ZipEntry(f.getName()));
        try (InputStream in = new FileInputStream(f)) {
          for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        out.closeEntry();
      }
    } catch (IOException e) {
      return null;
    }
    return zip;
  }
}
