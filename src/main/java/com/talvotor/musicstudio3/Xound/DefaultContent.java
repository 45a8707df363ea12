/*
 * Copies three raw resources into the content folder under the app's external files directory. Any
 * target that already exists is left alone, so a repeat call copies only what is missing. Each
 * copy is written to a ".part" file and renamed only after the whole resource has been written. An
 * interrupted copy therefore never appears under the instrument's real name.
 */
package com.talvotor.musicstudio3.Xound;

import android.content.Context;
import android.util.Log;

import com.talvotor.musicstudio3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the instruments that ship with the app (res/raw) where InstrumentManager looks for
 * them: <external files>/content/Instruments and content/Metronome. Files already there are kept.
 */
public final class DefaultContent {
  private DefaultContent() {
  }

  public static void install(Context context) {
    final File content = new File(context.getExternalFilesDir(null), "content");
    copy(context, R.raw.grandpiano, new File(content, "Instruments/GrandPiano.instr"));
    copy(context, R.raw.drumkit, new File(content, "Instruments/DrumKit.instr"));
    copy(context, R.raw.metronome, new File(content, "Metronome/Metronome.instr"));
  }

  private static void copy(Context context, int resId, File target) {
    // An existing file counts as installed, even if it was changed since.
    if (target.exists()) return;
    target.getParentFile().mkdirs();
    final File partial = new File(target.getPath() + ".part");
    try (InputStream in = context.getResources().openRawResource(resId);
         OutputStream out = new FileOutputStream(partial)) {
      final byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    } catch (IOException e) {
      Log.e("XMS", "DefaultContent: cannot install " + target, e);
      // The partial file is removed, and the target still does not exist, so the next install
      // tries this resource again.
      partial.delete();
      return;
    }
    partial.renameTo(target);
  }
}
