/*
 * Decodes a compressed audio file to PCM through Android's MediaExtractor and MediaCodec, writes
 * it as a WAV file and then hands that file to AudioFileLoadTask on the same thread. run picks the
 * target path and calls decode. If decode throws an IOException or RuntimeException, run removes
 * the target path, shows a load error and stops. decode collects all decoder output in memory, and
 * writeWav puts a 44-byte header in front of it.
 */
package com.talvotor.musicstudio3;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the AAC or MP3 file at AppModel.importSource into a 16-bit WAV file of its name in the
 * samples folder, which then goes to a track as a WAV file does (AudioFileLoadTask).
 */
final class AudioImportTask implements Runnable {
  private final ProjectBrowser browser;

  AudioImportTask(ProjectBrowser browser) {
    this.browser = browser;
  }

  public void run() {
    final AppModel host = browser.host;
    final File source = host.importSource;
    // The target takes the source's base name with .wav in the samples folder (song.mp3 gives
    // song.wav) and is passed through FileBrowser.uniquePath.
    final File wav = FileBrowser.uniquePath(
        new File(host.fileBrowser.samplesDir, FileExtensions.baseName(source) + ".wav"));
    try {
      decode(source, wav);
    } catch (IOException | RuntimeException e) {
      // Removes whatever was written at the target path, so a failed decode leaves no partial WAV
      // behind.
      wav.delete();
      host.dialogs.show(AlertType.LOAD_ERROR, "Error loading audio file",
          String.format("An error occured while opening\n%s", source.getName()));
      return;
    }
    // Runs the loader directly on this thread, so a track gets the file only after decoding and
    // writing have both finished.
    new AudioFileLoadTask(browser, wav).run();
  }

  static void decode(File source, File wav) throws IOException {
    final MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      extractor.setDataSource(source.getPath());
      MediaFormat format = null;
      // Takes the first track whose MIME type starts with audio/; the loop stops once format is
      // set, so any later audio tracks are ignored.
      for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
        final MediaFormat f = extractor.getTrackFormat(i);
        if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
          extractor.selectTrack(i);
          format = f;
        }
      }
      if (format == null) throw new IOException("no audio track");
      // These container values are provisional; an output format change in the loop below can
      // replace them before the header is written.
      int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();
      final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
      final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      boolean outputDone = false;
      while (!outputDone) {
        if (!inputDone) {
          // Waits up to 10 ms (the timeout is in microseconds) for an input buffer; a negative
          // index just skips feeding on this pass.
          final int in = codec.dequeueInputBuffer(10000);
          if (in >= 0) {
            final int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
            // A negative count means the file is exhausted; an empty buffer flagged END_OF_STREAM
            // tells the decoder to drain what it still holds.
            if (n < 0) {
              codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              codec.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        // Output is polled on every pass, even while input is still being fed; the loop ends only
        // when an output buffer carries the end-of-stream flag.
        final int out = codec.dequeueOutputBuffer(info, 10000);
        if (out >= 0) {
          final ByteBuffer buffer = codec.getOutputBuffer(out);
          // Copies exactly info.size bytes starting at info.offset, then returns the buffer to the
          // codec.
          final byte[] data = new byte[info.size];
          buffer.position(info.offset);
          buffer.get(data);
          pcm.write(data);
          codec.releaseOutputBuffer(out, false);
          outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // Keeps rate and channels in step with what the decoder actually emits, so the header
          // matches the PCM bytes.
          rate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
      }
      writeWav(wav, pcm.toByteArray(), rate, channels);
    } finally {
      // Runs on success and on failure; codec is still null if the failure came before the decoder
      // was created.
      if (codec != null) codec.release();
      extractor.release();
    }
  }

  private static void writeWav(File file, byte[] pcm, int rate, int channels) throws IOException {
    // This is a 44-byte little-endian header: a RIFF chunk, a 16-byte fmt chunk with format 1
    // (PCM), then the data chunk.
    final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size counts everything after its own 8 bytes, 36 header bytes plus the PCM: 1000
    // PCM bytes give 1036.
    header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVE".getBytes("US-ASCII"));
    header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels);
    // Byte rate and block align assume 16-bit samples: 44100 Hz stereo gives 44100*2*2 = 176400
    // bytes per second and 4 bytes per frame.
    header.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
    header.put("data".getBytes("US-ASCII")).putInt(pcm.length);
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(header.array());
      out.write(pcm);
    }
  }
}
