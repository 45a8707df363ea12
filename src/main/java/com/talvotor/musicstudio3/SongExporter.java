/*
 * Each export job first calls target, which either returns the output file or shows the overwrite
 * prompt and returns null, in which case the job stops before any work. The job then produces the
 * file and hands the outcome to finish, which closes or replaces the dialog and deletes a failed
 * output. The two AAC jobs share encodeAac, which reads a 16-bit WAV and feeds it through
 * MediaCodec into a MediaMuxer; the song variant first mixes down to a temporary WAV in the cache
 * folder. importAudio optionally decodes to a WAV, then loads it into a native Sound for the
 * listener.
 */
package com.talvotor.musicstudio3;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The export popup's jobs on the file selected when its OK was tapped (AppModel.exportSource),
 * and the audio import: each writes "<folder>/<name>.<ext>" beside the file, asks
 * EXPORT_OVERWRITE when it exists (unless AppModel.overwriteConfirmed), and shows its progress
 * with a Cancel while it runs (MIXDOWN follows the wave editor's sound, not an export).
 */
final class SongExporter {
  private SongExporter() { /* static jobs */ }

  // The target beside the selected file, or null after asking whether to overwrite it
  private static File target(AppModel app, String ext) {
    final File src = app.exportSource;
    final File out = new File(src.getParentFile(), FileExtensions.baseName(src) + "." + ext);
    if (out.exists() && !app.overwriteConfirmed) {
      app.dialogs.show(AlertType.EXPORT_OVERWRITE, "File already exists", String.format("Overwrite %s?", out.getName()));
      return null;
    }
    // The confirmation covers one write only, so clearing it makes the next existing target ask
    // again.
    app.overwriteConfirmed = false;
    return out;
  }

  /**
   * The browser reloads in every case, since a file may have been written or deleted. A cancelled
   * job only closes the progress dialog, while any other failure replaces it with a message.
   */
  private static void finish(AppModel app, File out, boolean ok) {
    app.fileBrowser.reload = true;
    if (ok) {
      app.dialogs.dismiss();
      FileBrowser.report(out.getName() + " exported.");
    } else {
      out.delete();
      if (!app.dialogs.cancelled) {
        app.dialogs.show(AlertType.MESSAGE, "Export failed", String.format("An error occured while writing\n%s", out.getName()));
      } else {
        app.dialogs.dismiss();
      }
    }
  }

  private static Song loadSelected(AppModel app) {
    final Song song = new Song(app.layoutScale, app.audioEngine);
    // Any load result other than Success gives null, which callers pass on to finish as a failure.
    return ProjectFileIO.load(song, app.exportSource) == LoadResult.Success ? song : null;
  }

  static void exportMidi(PopupController popup) {
    final AppModel app = popup.owner;
    final File out = target(app, "mid");
    if (out == null) return;
    final Song song = loadSelected(app);
    finish(app, out, song != null && song.exportMidi(out) == LoadResult.Success);
  }

  static void exportWave(PopupController popup) {
    final AppModel app = popup.owner;
    final File out = target(app, "wav");
    if (out == null) return;
    final Song song = loadSelected(app);
    // The progress dialog opens before the mixdown, and finish dismisses it or replaces it.
    app.dialogs.show(AlertType.CANCELLABLE_PROGRESS, "Mixdown", "");
    finish(app, out, song != null && app.mixdown(song, out, app.useLoopRange));
  }

  static void exportSongAac(PopupController popup) {
    final AppModel app = popup.owner;
    final File out = target(app, "m4a");
    if (out == null) return;
    final Song song = loadSelected(app);
    final File wav = new File(app.context.getCacheDir(), "mixdown.wav");
    app.dialogs.show(AlertType.CANCELLABLE_PROGRESS, "Mixdown", "");
    // The chain stops at the first failing step, and the cache WAV is deleted on every path.
    boolean ok = song != null && app.mixdown(song, wav, app.useLoopRange) && encodeAac(wav, out, app.aacBitrate);
    wav.delete();
    finish(app, out, ok);
  }

  static void exportWaveAac(PopupController popup) {
    final AppModel app = popup.owner;
    final File out = target(app, "m4a");
    if (out == null) return;
    app.dialogs.show(AlertType.CANCELLABLE_PROGRESS, "Converting", "");
    finish(app, out, encodeAac(app.exportSource, out, app.aacBitrate));
  }

  static void exportZip(PopupController popup) {
    final AppModel app = popup.owner;
    final File src = app.exportSource;
    final File out = target(app, "zip");
    if (out == null) return;
    // Only project files bring along the files they reference; any other type is zipped alone.
    final Collection<File> refs = app.fileBrowser.typeOf(src) == FileType.Project ? ProjectFileIO.referencedFiles(src) : null;
    final ArrayList<File> files = new ArrayList<>();
    files.add(src);
    if (refs != null) files.addAll(refs);
    boolean ok = true;
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
      final byte[] buffer = new byte[65536];
      final HashSet<String> names = new HashSet<>();
      for (File f : files) {
        // Files that are missing or are not regular files are skipped.
        if (!f.isFile()) continue;
        String name = f.getName();
        // Entry names must be unique, so a clash gets a counter prefix. Example: three files named
        // kick.wav become kick.wav, 2_kick.wav and 3_kick.wav.
        for (int i = 2; !names.add(name); i++) name = i + "_" + f.getName();
        zip.putNextEntry(new ZipEntry(name));
        try (FileInputStream in = new FileInputStream(f)) {
          for (int n; (n = in.read(buffer)) > 0; ) zip.write(buffer, 0, n);
        }
        zip.closeEntry();
      }
    } catch (IOException e) {
      // The try closes the stream before finish deletes the partial archive.
      ok = false;
    }
    finish(app, out, ok);
  }

  // The WAV's 16-bit PCM through the platform AAC encoder into an MP4 container
  static boolean encodeAac(File wav, File out, int bitrate) {
    MediaCodec codec = null;
    MediaMuxer muxer = null;
    try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
      // RIFF chunks: "fmt " gives channels and rate (16-bit PCM), "data" the samples
      int channels = 0, rate = 0;
      byte[] pcm = null;
      // Skips the 12-byte RIFF header.
      in.seek(12);
      while (in.getFilePointer() + 8 <= in.length() && pcm == null) {
        final byte[] id = new byte[4];
        in.readFully(id);
        // WAV sizes are little-endian, but RandomAccessFile reads big-endian, hence reverseBytes.
        final int size = Integer.reverseBytes(in.readInt());
        // Chunks are padded to an even length. Example: size 17 puts the next chunk 18 bytes on.
        final long next = in.getFilePointer() + size + (size & 1);
        if (new String(id, "US-ASCII").equals("fmt ")) {
          // Skips the format code, which is never checked.
          in.skipBytes(2);
          channels = Short.reverseBytes(in.readShort());
          rate = Integer.reverseBytes(in.readInt());
        } else if (new String(id, "US-ASCII").equals("data")) {
          // The size is clipped to the bytes left, so a truncated file still reads.
          pcm = new byte[(int) Math.min(size, in.length() - in.getFilePointer())];
          in.readFully(pcm);
        }
        in.seek(next);
      }
      // The loop stops at the data chunk, so a file whose fmt chunk comes after it has no channels
      // or rate and is rejected.
      if (pcm == null || channels <= 0 || rate <= 0) return false;
      final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
      codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
      muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int offset = 0;
      int track = -1;
      boolean inputDone = false;
      while (true) {
        if (!inputDone) {
          final int input = codec.dequeueInputBuffer(10000);
          if (input >= 0) {
            final ByteBuffer buffer = codec.getInputBuffer(input);
            final int n = Math.min(buffer.remaining(), pcm.length - offset);
            buffer.put(pcm, offset, n);
            // Byte offset over 2 bytes per sample and the channel count gives the frame, turned
            // into microseconds. Example: offset 176400, stereo at 44100 Hz gives 44100 frames,
            // 1000000 µs.
            final long time = (long) (offset / 2 / channels) * 1000000L / rate;
            offset += n;
            // The buffer holding the last bytes carries end-of-stream; no input is queued after
            // it.
            inputDone = offset >= pcm.length;
            codec.queueInputBuffer(input, 0, n, time, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
          }
        }
        final int outIndex = codec.dequeueOutputBuffer(info, 10000);
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // The muxer gets its track only once the encoder reports its output format, and must be
          // started before any sample is written.
          track = muxer.addTrack(codec.getOutputFormat());
          muxer.start();
        } else if (outIndex >= 0) {
          // Codec config buffers are left out, as the muxer takes that data from the track format.
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
            muxer.writeSampleData(track, codec.getOutputBuffer(outIndex), info);
          }
          codec.releaseOutputBuffer(outIndex, false);
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
      }
      // Success needs the track to have been added.
      return track >= 0;
    } catch (IOException | RuntimeException e) {
      return false;
    } finally {
      if (codec != null) codec.release();
      if (muxer != null) {
        try {
          muxer.stop();
        } catch (RuntimeException e) { /* not started */ }
        muxer.release();
      }
    }
  }

  // Opens the file in the wave editor: as it is, or first converted to a 16-bit WAV in the audio
  // folder (resampled or decoded by the platform)
  static void importAudio(PopupController popup, File file, boolean convert) {
    final AppModel app = popup.owner;
    // The wave editor's sound is the old one (or none) until the file has loaded
    app.dialogs.show(AlertType.BUSY_WITH_TITLE, "Loading audio file", "");
    File wav = file;
    if (convert) {
      wav = FileBrowser.uniquePath(new File(app.fileBrowser.audioDir, FileExtensions.baseName(file) + ".wav"));
      try {
        AudioImportTask.decode(file, wav);
      } catch (IOException | RuntimeException e) {
        // A failed decode removes the partial WAV, and null routes the load below to the error
        // dialog.
        wav.delete();
        wav = null;
      }
    }
    final Sound sound = Jni.createSound();
    // A Sound that fails to take the path or to load is deleted before the error shows.
    if (wav == null || !sound.setAudioFile(wav.getPath()) || sound.load() < 0) {
      Jni.deleteSound(sound);
      app.dialogs.show(AlertType.LOAD_ERROR, "Error loading audio file", String.format("An error occured while opening\n%s", file.getName()));
      return;
    }
    app.listener.setSound(sound);
    // A converted WAV is new in the audio folder, so the browser reloads.
    app.fileBrowser.reload = true;
    app.dialogs.dismiss();
  }
}
