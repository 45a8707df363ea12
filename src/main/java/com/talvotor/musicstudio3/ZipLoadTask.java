/*
 * Unpacks the file browser's selected archive on whatever thread runs this task. Each entry is
 * resolved against the new folder; directories are created, and file entries are streamed out
 * through a 64 KiB buffer. The first IOException shows a load-error dialog and stops. Only a full
 * pass sets the browser's reload flag and reports success.
 */
package com.talvotor.musicstudio3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the selected .zip into a new folder of its name next to it (a free name: "songs",
 * "songs 1" ...), which the listing then shows.
 */
final class ZipLoadTask implements Runnable {
  private final ProjectBrowser browser;

  ZipLoadTask(ProjectBrowser browser) {
    this.browser = browser;
  }

  public void run() {
    final AppModel host = browser.host;
    final File zip = host.fileBrowser.selectedFile();
    // For example, "songs.zip" in Music gives Music/songs, or the next free name that uniquePath
    // returns.
    final File dir = FileBrowser.uniquePath(new File(zip.getParentFile(), FileExtensions.baseName(zip)));
    try (ZipFile archive = new ZipFile(zip)) {
      final Enumeration<? extends ZipEntry> entries = archive.entries();
      while (entries.hasMoreElements()) {
        final ZipEntry entry = entries.nextElement();
        final File out = new File(dir, entry.getName());
        // An entry must stay inside the folder
        if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) continue;
        if (entry.isDirectory()) {
          out.mkdirs();
          continue;
        }
        // A file entry may arrive without an entry for its directory, so its parent folders are
        // made here.
        out.getParentFile().mkdirs();
        try (InputStream in = archive.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
          final byte[] buffer = new byte[65536];
          for (int n; (n = in.read(buffer)) > 0; ) os.write(buffer, 0, n);
        }
      }
    } catch (IOException e) {
      // The failure can come from opening the archive or from any entry; the listing is not
      // reloaded on this path.
      host.dialogs.show(AlertType.LOAD_ERROR, "Error loading zip file",
          String.format("An error occured while opening\n%s", zip.getName()));
      return;
    }
    host.fileBrowser.reload = true;
    FileBrowser.report(zip.getName() + " unpacked.");
  }
}
