/*
 * Loads a ClipTrack instrument from an ".instr" file stored in one of two layouts: a chunked
 * layout that opens with an eight-byte magic sequence, or an unchunked layout without it.
 * loadInstrument opens the file and asks isOldFormat which layout it is. The track's fields are
 * then filled either by readNewFormat or by readChunkedFormat, and each of them adds one Clip per
 * stored sample. Sample audio is not read here: each clip's sound is pointed at a byte range of
 * this file, or of a sibling instrument file through linkSample, which reopens that file and finds
 * the named sample with findSampleRange or findSampleRangeByName. Every method advances the shared
 * AudioStreamReader position strictly in field order, so each read must match the stored layout
 * byte for byte. A rejected header or property, or an IOException, makes loadInstrument return
 * null, while a sample that cannot be linked only leaves that clip without audio.
 */
package com.talvotor.musicstudio3.Xound;

import android.content.Context;
import android.util.Log;

import com.talvotor.musicstudio3.FileExtensions;
import com.talvotor.musicstudio3.Clip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Every method is static, so nothing carries over between loads; all parsing state lives in the
 * AudioStreamReader handed from method to method.
 */
public final class InstrFileLoader extends InstrLoaderBase {

    /**
     * Magic number at the start of chunked instrument files
     **/
    private static final byte[] MAGIC_BYTES = new byte[]{
            73, 78, 83, 84, 13, 10, 26, 10
    };

    /**
     * Loads an instrument from an .instr file
     *
     * @return the instrument or null if there's a problem
     **/
    public static ClipTrack loadInstrument(Context context, File file) {
        // Create a new instrument named after the file
        ClipTrack instr = new ClipTrack();
        // The file name goes into name, while the label read from the file goes into the separate
        // label field, so name keeps the file name.
        instr.name = file.getName();

        // Check the extension and load
        if (FileExtensions.getExtension(file).equals("instr")) {
            // Declared outside the inner try so that the finally block can still close the stream
            // when construction succeeded but parsing threw.
            AudioStreamReader reader = null;
            try {
                // The inner try only guarantees the close; the outer catches log both open
                // failures and parse failures and turn them into a null result.
                try {
                    reader = new AudioStreamReader(new BufferedInputStream(new FileInputStream(file)));

                    // A true result means the magic did not match and the stream was rewound to
                    // byte zero, so readNewFormat starts at the version short; false means the
                    // magic bytes were consumed and chunks follow.
                    if (isOldFormat(reader)) {
                        if (!readNewFormat(context, reader, instr, file)) instr = null;
                    } else {
                        if (!readChunkedFormat(reader, instr, file)) instr = null;
                    }
                } finally {
                    if (reader != null) {
                        // Closing the BufferedInputStream also closes the wrapped FileInputStream.
                        reader.stream.close();
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own message.
                Log.e("XMS", String.format("InstrFileIO.loadInstrFromFile: Couldn't load instrument from %s", file),e);
                instr = null;
            } catch (IOException e) {
                // Also receives the IOExceptions that readChunkedFormat throws on its own for bad
                // chunk sizes, out-of-range values or too few samples.
                Log.e("XMS", String.format("InstrFileIO.loadInstrFromFile: exception while loading %s", file),e);
                instr = null;
            }
        } else {
            // Other extensions are rejected without opening the file; for example "piano.wav"
            // yields null.
            instr = null;
        }

        return instr;
    }

    // - Private Methods and Functions ----------------------------------------------------------

    // Old files lack the magic bytes; in that case the reader is rewound to the start
    private static boolean isOldFormat(AudioStreamReader r) throws IOException {
        boolean result = false;
        // The logical position is saved next to the stream's own mark, because reset() rewinds
        // only the buffered stream and the reader's position counter must be restored by hand;
        // mark(8) keeps the eight peeked bytes resettable.
        r.mark = r.position;
        r.stream.mark(8);

        byte[] magic = new byte[8];
        // On a short read the method logs and returns false without rewinding, so the caller goes
        // on to chunked parsing.
        if (r.readBytes(magic, 8) < 0) {
            Log.e("XMS", "InstrFileIO.isOldInstrFile: could not read magic number");
        } else if (!Arrays.equals(MAGIC_BYTES, magic)) {
            try {
                r.stream.reset();
                r.position = r.mark;
            } catch (IOException e) {
                // The exception is passed on unchanged; the catch only exists so that the finally
                // clause clears mark on that path too.
                throw e;
            } finally {
                r.mark = 0L;
            }
            // When the magic matches, the reader is left just past it and the skip in
            // readChunkedFormat and findSampleRangeByName is gated on the position still being
            // zero.
            result = true;
        }

        return result;
    }

    private static boolean readNewFormat(Context context, AudioStreamReader r, ClipTrack instr, File location) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        boolean success = false;

        // Check version of the file
        int v = r.readShort();
        // Only versions 1 to 4 are parsed; any other value leaves success false and the caller
        // returns null.
        if (v > 0 && v <= 4) {

            boolean embed = r.readBoolean();
            boolean icon = r.readBoolean();
            // Version 1 files have no external sound-file field, so sndFile stays empty and every
            // sample is taken from this file or from its own wav file.
            String sndFile = "";
            if (v >= 2) sndFile = r.readString();

            int check = r.readInt();
            // Anything other than the INSTR type code minus one fails the whole read.
            if (check < ClipTrack.KIND_COUNT && check == FileTypeCodes.INSTR - 1) {
                int sampleCount = r.readInt();
                int instr_index = r.readInt();
                // An index outside the InstrumentTypes table falls back to DEFAULT; for example -1
                // or a value equal to the table length gives DEFAULT.
                instr.firstIndex = (instr_index >= 0 && instr_index < InstrumentTypes.all().length) ? InstrumentTypes.all()[instr_index] : InstrumentTypes.DEFAULT;
                instr.lastIndex = r.readShort();
                instr.gridStep = r.readShort();
                // one specific stored value is replaced by 51
                instr.lastUpdate = r.readLong();
                if (instr.lastUpdate == 1303063837L) {
                    instr.lastUpdate = 51L;
                }
                instr.label = r.readString();

                // Read key-value instrument properties.
                int n = r.readInt();
                // A property with an empty key or value discards every property read so far and
                // fails the load.
                if (n > 0) {
                    String k, val;
                    for (int i = 0; i < n; i++) {
                        k = r.readString();
                        val = r.readString();
                        if (k.isEmpty() || val.isEmpty()) {
                            instr.properties.clear();
                            return false;
                        }
                        instr.properties.put(k, val);
                    }
                }

                // Zoom & pan values
                instr.zoomX = r.readFloat();
                instr.zoomY = r.readFloat();
                instr.panX = r.readFloat();

                // zoomX must lie in 0.001 to 1000, and zoomY and panX in 0 to 10; a value outside
                // these ranges fails the load before any clip is created.
                if (instr.zoomX < 0.001F || instr.zoomX > 1000.0F ||
                        instr.zoomY < 0.0F || instr.zoomY > 10.0F ||
                        instr.panX < 0.0F || instr.panX > 10.0F) {
                    return false;
                }
                // panY is only stored from version 2 on, so older files leave the field unchanged.
                if (v >= 2) {
                    instr.panY = r.readFloat();
                }
                instr.setLowNote(r.readInt());
                instr.setHighNote(r.readInt());
                instr.scale = r.readFloat();
                instr.setCutoffNote(r.readInt());
                // selected becomes true exactly when the stored scale differs from 1.0.
                instr.selected = (instr.scale != 1.0F);
                instr.dirty = r.readBoolean();
                // An int that is read but discarded.
                r.readInt();

                if (v >= 4) {
                    int keyCount = r.readInt();
                    // Version 4 stores a count of up to 16 keys, and entries outside 1 to 128 are
                    // dropped; keys 60, 0, 200 give keys = {60}. A count outside 1 to 16 leaves
                    // keys unchanged and reads no key values.
                    if (keyCount > 0 && keyCount <= 16) {
                        int nk = 0, k;
                        int[] keys = new int[keyCount];
                        for (int i = 0; i < keyCount; i++) {
                            k = r.readInt();
                            if (k > 0 && k <= 128) {
                                keys[nk++] = k;
                            }
                        }
                        instr.keys = Arrays.copyOf(keys, nk);
                    }
                } else {
                    // Earlier versions store a single key, which is taken without a range check.
                    instr.keys = new int[]{r.readInt()};
                }
                instr.tag = r.readString();

                // Read in an array of icons and write them to
                // cache as PNG files.
                if (icon && !instr.tag.isEmpty()) {
                    byte[] buf;
                    int nIcon = r.readInt();

                    for (int i = 0; i < nIcon; i++) {

                        int ix = r.readShort();
                        long length = r.readLong();
                        // A stored length above Integer.MAX_VALUE is clamped so it fits the byte
                        // array size.
                        if (length > Integer.MAX_VALUE) {
                            length = Integer.MAX_VALUE;
                        }
                        int fileLength = (int) length;
                        buf = new byte[fileLength];
                        // The bytes are consumed before the cache checks, so a skipped icon still
                        // leaves the reader aligned on the next icon header.
                        r.readBytes(buf, fileLength);

                        // write buffer to PNG file with predictable name
                        File cacheDir = context.getExternalCacheDir();
                        // Without an external cache directory the icon is dropped, but parsing
                        // continues.
                        if (cacheDir == null) {
                            continue;
                        }

                        // The name is the tag plus the icon index, e.g. tag "pad" with index 2
                        // gives "pad_2.png".
                        File f = new File(cacheDir, String.format("%s_%d.png", instr.tag, ix));
                        // A tag whose resolved path falls outside the cache directory, for example
                        // one containing "../", is not written.
                        if (!f.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        f.setWritable(true);
                        // An existing file is overwritten only if it can be written;
                        // FileOutputStream with append false truncates it first.
                        if (!f.exists() || f.canWrite()) {
                            OutputStream os = null;
                            try {
                                os = new BufferedOutputStream(new FileOutputStream(f, false));
                                os.write(buf);
                            } finally {
                                if (os != null) {
                                    os.close();
                                }
                            }

                        }
                    }
                }

                String name;
                int channelCount;
                long size;

                // Metadata for each sample follows in stored order; each one adds a clip before
                // its fields are read, so a clip is added even for samples that end up without
                // audio.
                for (int i = 0; i < sampleCount; i++) {
                    // Create and read meta data of all samples
                    Clip clip = instr.addClip();

                    name = r.readString();
                    clip.wavName = r.readString();
                    // An empty stored name is rebuilt from wavName; wavName "kick" gives
                    // "kick.wav".
                    if (name.isEmpty()) {
                        name = clip.wavName + ".wav";
                    } // recover name if empty

                    channelCount = 1;
                    if (v >= 2) {
                        channelCount = r.readInt();
                        // Channel counts outside 1 to 2 fall back to mono.
                        if (channelCount <= 0 || channelCount > 2) {
                            channelCount = 1;
                        }
                    }
                    clip.group = r.readInt();
                    clip.gain = r.readFloat();
                    if (v >= 3) {
                        clip.offsetRatio = r.readFloat();
                    }

                    // base key and an unused value
                    clip.baseKey = r.readInt();
                    r.readInt();
                    boolean sustainEnabled = r.readBoolean();
                    clip.sound.sustainEnabled(sustainEnabled);

                    // The four sustain values are present only when the flag is set, so reading
                    // them unconditionally would shift every later field.
                    if (sustainEnabled) {
                        clip.sound.sustainFadeDuration(r.readFloat());
                        clip.sound.sustainInPoint(r.readLong());
                        clip.sound.sustainInTrigger(r.readLong());
                        clip.sound.sustainOutTrigger(r.readLong());
                    }

                    // size of the sample data
                    size = r.readLong();

                    // Attach the sample file if there's any
                    if (size != 0 && !(size > 1E10)) {
                        // When sndFile is set, every sample's data lives in that sibling
                        // instrument file, and linkSample finds it by this sample's name.
                        if (!sndFile.isEmpty()) {
                            String wavFile = location.getParentFile() + "/" + sndFile;
                            linkSample(clip.sound, wavFile, name, channelCount);
                        }
                        // Otherwise follow normal flow
                        else {
                            // If the sample is embedded, set the audio file to the instrument file
                            // at the current position.
                            if (embed) {
                                // The current position is recorded before the skip, so the range
                                // begins at the first byte of this sample's data.
                                clip.sound.setAudioFile(location.getAbsolutePath(), r.position, size, channelCount);
                                clip.sound.setWavName(name);
                                // Skipping the data moves the reader to the next sample's
                                // metadata.
                                r.skip(size);

                            } else {
                                // Non-embedded samples are separate audio files named after the
                                // sample, in the instrument file's directory.
                                String wavFile = location.getParentFile() + "/" + name;
                                clip.sound.setAudioFile(wavFile);
                            }
                        }
                    }
                }
                // Layout runs once, after all clips exist.
                instr.layoutClips(false);
                success = true;
            }
        }
        return success;
    }

    /**
     * Find the Range of bytes for the named sample in an old-format file (= offset / length)
     *
     * @param name           Name of the sample to find
     * @param r              StreamReader to work on
     * @return a Range with the offset (.start) / length or an empty Range
     **/
    private static Range findSampleRange(String name,
                                         AudioStreamReader r) throws IOException {
        Range result = new Range();
        // Walks exactly the same field sequence as readNewFormat but discards values, so a change
        // to one layout must be mirrored here.
        int v = r.readShort();

        if (v > 0 && v <= 4) {
            // embed flag
            r.readBoolean();
            boolean hasImages = r.readBoolean();
            if (v >= 2) {
                r.readString();
            }
            // The type-check int is read without validation here.
            r.readInt();
            int sampleCount = r.readInt();

            // these values are not needed here
            r.readInt();
            r.readShort();
            r.readShort();

            // timestamp, instrument name and properties
            r.readLong();
            r.readString();
            int n = r.readInt();
            for (int i = 0; i < n; i++) {
                r.readString();
                r.readString();
            }

            // zoom & pan values, the fourth one only if v >= 2
            r.readFloat();
            r.readFloat();
            r.readFloat();
            if (v >= 2) {
                r.readFloat();
            }

            // lowNote & highNote
            r.readInt();
            r.readInt();

            // scale
            r.readFloat();

            // cutoff note, dirty flag and an unused value
            r.readInt();
            r.readBoolean();
            r.readInt();

            // key notes of the instrument
            n = r.readInt();
            if (v >= 4) {
                for (int i = 0; i < n; i++) {
                    r.readInt();
                }
            }

            String iconFile = r.readString();
            // Icon blobs are skipped by their stored lengths instead of being read.
            if (hasImages && !iconFile.isEmpty()) {
                n = r.readInt();
                long len;
                for (int i = 0; i < n; i++) {
                    r.readShort();
                    len = r.readLong();
                    r.skip(len);
                }
            }

            String n2;
            boolean addoffset;
            long size;
            for (int i = 0; i < sampleCount; i++) {
                // sample name
                n2 = r.readString();
                r.readString();

                // Each version gate here matches one in readNewFormat's sample loop.
                if (v >= 2) {
                    r.readInt(); // channelCount
                }
                // group & gain
                r.readInt();
                r.readFloat();

                addoffset = (v >= 3);
                if (addoffset) {
                    r.readFloat();
                }

                // two unused values
                r.readInt();
                r.readInt();

                boolean sustainEnabled = r.readBoolean();
                if (sustainEnabled) {
                    r.readFloat();
                    r.readLong();
                    r.readLong();
                    r.readLong();
                }
                size = r.readLong();

                // A size over 10,000,000,000 ends the search with an empty Range, which linkSample
                // reports as not found.
                if (size > 10000000000L) {
                    return new Range();
                }
                // early return to avoid seek...
                if (n2.equals(name)) {
                    // The position here is the first byte of the sample data; both values are
                    // narrowed to int.
                    return new Range((int) r.position, (int) size);
                }
                // Skipping a non-matching sample's data brings the reader to the next sample's
                // metadata.
                r.skip(size);
            }
        }
        // Empty when the version is outside 1 to 4 or no stored name matched.
        return result;
    }

    private static boolean readChunkedFormat(AudioStreamReader reader, ClipTrack instrument, File fileLocation) throws IOException {
        boolean success = false;
        long bytesRead,
                chunkSize,
                bytesLeft;
        String chunkId;

        // check input
        if (fileLocation != null) {
            int sampleIndex = 0,
                    sampleCount = 0,
                    channelCount;

            int version,
                    n,
                    k, ki, key,
                    tagCount;
            int[] keys;
            float div,
                    vol;
            String name,
                    filename,
                    tagName,
                    value;
            long iconColor;
            boolean foundHeadChunk = false;

            // The magic bytes are skipped only when the reader still sits at position zero; after
            // a matching isOldFormat peek it is already past them.
            if (reader.position == 0)
                reader.skip(8 /* the magic bytes */);

            try {
                // The loop ends only through EOFException, the early false return in NAME, or a
                // thrown IOException.
                for (; ; ) {
                    // read next chunk ID
                    chunkId = reader.readChunkId();

                    // The first chunk must be HEAD; after that, chunks may come in any order.
                    if (!foundHeadChunk && !chunkId.equals("HEAD")) {
                        throw new IOException("HEAD chunk not found");
                    }
                    // reset control vars
                    chunkSize = bytesRead = 0;
                    foundHeadChunk = true;

                    // switch on chunk ID
                    if (chunkId.equals("HEAD")) {
                        chunkSize = reader.readLong();
                        if (chunkSize < 32) {
                            throw new IOException(String.format("header chunk size %d too short",
                                    chunkSize));
                        }

                        version = reader.readShort();
                        if (version < 5) {
                            throw new IOException(String.format("cannot read version %d", version));
                        }

                        sampleCount = reader.readShort();
                        // A count above 0x7fff is rejected outright.
                        if (sampleCount > 0x7fff) {
                            throw new IOException(String.format("cannot read sampleCount %d", sampleCount));
                        }

                        instrument.lastUpdate = reader.readLong(); // read timestamp

                        ki = reader.readInt();  // read instrument type index

                        // check instrument type
                        try {
                            // An index outside the table throws ArrayIndexOutOfBoundsException, a
                            // subclass of the caught type, and falls back to DEFAULT.
                            instrument.firstIndex = InstrumentTypes.all()[ki];
                        } catch (IndexOutOfBoundsException e) {
                            instrument.firstIndex = InstrumentTypes.DEFAULT;
                            Log.e("XMS", String.format("InstrFileIO.loadInstrFile: invalid instr type %d", ki));
                        }

                        n = reader.readShort();
                        if (n > 0x7fff) {
                            throw new IOException(String.format("cannot read category %d", n));
                        }
                        instrument.lastIndex = n;

                        n = reader.readShort();
                        if (n > 0x7fff) {
                            throw new IOException(String.format("cannot read sort %d", n));
                        }
                        instrument.gridStep = n;

                        vol = reader.readFloat();
                        // Each of these three floats must lie in 0 to 100 and is stored in zoomX,
                        // zoomY and panX in turn.
                        if (vol < 0 || vol > 100) {
                            throw new IOException(String.format("cannot read gain %f", vol));
                        }
                        instrument.zoomX = vol;

                        vol = reader.readFloat();
                        if (vol < 0 || vol > 100) {
                            throw new IOException(String.format("cannot read defaultAttack %f", vol));
                        }
                        instrument.zoomY = vol;

                        vol = reader.readFloat();
                        if (vol < 0 || vol > 100) {
                            throw new IOException(String.format("cannot read defaultRelease %f", vol));
                        }
                        instrument.panX = vol;

                        vol = reader.readFloat();
                        // panY must be at least 0 and strictly below 1.0.
                        if (vol < 0 || vol >= 1.0f) {
                            throw new IOException(String.format("cannot read defaultOffset %f", vol));
                        }
                        instrument.panY = vol;

                        instrument.setLowNote(reader.readInt());
                        instrument.setHighNote(reader.readInt());

                        instrument.dirty = reader.readBoolean();

                        // 45 is the HEAD payload: two shorts (4), a long (8), an int (4), two
                        // shorts (4), four floats (16), two ints (8) and a boolean (1).
                        bytesRead = 45;

                    } else if (chunkId.equals("NAME")) {
                        // parse label and properties
                        chunkSize = reader.readLong();
                        if (chunkSize < 3) {
                            throw new IOException(String.format("NAME chunk size %d too short", chunkSize));
                        }
                        instrument.label = reader.readString();
                        if (instrument.label == null || instrument.label.length() == 0) {
                            throw new IOException("cannot read instrument name");
                        }
                        // The label counts as a two-byte prefix plus two bytes per character, plus
                        // 4 for the tag count; label "Piano" gives 6 + 10 = 16.
                        bytesRead += (6 + instrument.label.length() * 2);

                        tagCount = reader.readInt();
                        if (tagCount > 0) {
                            for (int i = 0; i < tagCount; i++) {
                                tagName = reader.readString();
                                value = reader.readString();
                                if (tagName.isEmpty() || value.isEmpty()) {
                                    instrument.properties.clear();
                                    return false;
                                }
                                instrument.properties.put(tagName, value);
                                // A pair counts two prefixes and two bytes per character; "a" and
                                // "bc" give (1 + 2) * 2 + 4 = 10.
                                bytesRead += ((tagName.length() + value.length()) * 2 + 4);
                            }
                        }
                    } else if (chunkId.equals("GMID")) {
                        // parse key note array
                        chunkSize = reader.readLong();
                        if (chunkSize < 1) {
                            throw new IOException(String.format("GMID chunk size %d too short", chunkSize));
                        }

                        // The 4 covers the key count; each key adds 4 more.
                        bytesRead += 4;
                        n = reader.readInt();
                        if (n > 0) {
                            k = 0;
                            keys = new int[n];
                            for (int i = 0; i < n; i++) {
                                key = reader.readInt();        // key number
                                // Keys outside 1 to 128 are dropped but still counted as read.
                                if (key > 0 && key <= 128) {
                                    keys[k++] = key;
                                }
                                bytesRead += 4;
                            }
                            // A count of zero or less leaves keys unchanged.
                            instrument.keys = Arrays.copyOf(keys, k);
                        }
                    } else if (chunkId.equals("VOLG")) {

                        // The first 4 is added before the size is read; together with the 4 below
                        // it covers the float and the int that follow.
                        bytesRead += 4;
                        chunkSize = reader.readLong();
                        if (chunkSize < 5) {
                            throw new IOException(String.format("VOLG chunk size %d too short", chunkSize));
                        }
                        vol = reader.readFloat();
                        if (vol < 0 || vol > 10) {
                            throw new IOException(String.format("wrong volumeGradingFactor %f", vol));
                        }
                        instrument.scale = vol;
                        // selected becomes true exactly when the factor differs from 1.
                        instrument.selected = (instrument.scale != 1);

                        bytesRead += 4;
                        key = reader.readInt();
                        // The cutoff is capped at 127; there is no lower bound here.
                        instrument.setCutoffNote(Math.min(key, 127));
                    } else if (chunkId.equals("ICON")) {
                        // read icon color and tag
                        chunkSize = reader.readLong();
                        if (chunkSize < 7) {
                            throw new IOException(String.format("ICON chunk size %d too short", chunkSize));
                        }
                        iconColor = reader.readLong();
                        // The color must fit in 24 bits; it is checked and counted but not stored.
                        if (iconColor > 0x00ffffff) {

                            throw new IOException(String.format("cannot read icon color %d", iconColor));
                        }
                        instrument.tag = reader.readString();
                        // 8 for the color, then the string's two-byte prefix and two bytes per
                        // character.
                        bytesRead += 8 + (instrument.tag.length() + 1) * 2;
                    } else if (chunkId.equals("SINF")) {
                        int format;
                        float offset;
                        // sampleIndex counts SINF chunks and is compared with the header's
                        // sampleCount once the file is exhausted.
                        sampleIndex++;
                        chunkSize = reader.readLong();
                        if (chunkSize < 41) {
                            throw new IOException(String.format("SINF chunk size %d too short (sample #%d)", chunkSize, sampleIndex));
                        }

                        // start reading SINF data
                        // add a clip to the instrument with metadata from the current chunk
                        Clip clip = instrument.addClip();

                        name = reader.readString();
                        if (name.length() == 0) {
                            throw new IOException(String.format("cannot read wav file name (sample #%d)", sampleIndex));
                        }

                        clip.wavName = reader.readString();

                        filename = reader.readString();

                        format = reader.readInt();
                        // Only the upper bound of the format code is checked.
                        if (format >= ClipTrack.KIND_COUNT) {
                            throw new IOException(String.format("invalid sample format %d (sample %s)", format, name));
                        }

                        // A long that is read but discarded.
                        reader.readLong();
                        clip.baseKey = reader.readInt();

                        channelCount = reader.readInt();
                        // 0 and values above 2 throw; negative values pass this test and become 1
                        // at the next one.
                        if (channelCount == 0 || channelCount > 2) {
                            throw new IOException(String.format("invalid channel count %d (sample %s)", channelCount, name));
                        }
                        if (channelCount <= 0 || channelCount > 2) {
                            channelCount = 1;
                        }

                        clip.group = reader.readInt();

                        n = reader.readInt();
                        k = reader.readInt();
                        // The key range is set only when both ends are ordered and at most 127; n
                        // = 36 and k = 47 give setRange(36, 12).
                        if (n <= k && n <= 127 && k <= 127) clip.range.setRange(n, k - n + 1);

                        vol = reader.readFloat();
                        if (vol < 0 || vol > 100) {
                            throw new IOException(String.format("cannot read gain %f (sample %s)", vol, name));
                        }
                        clip.gain = vol;

                        offset = reader.readFloat();
                        // The offset ratio must lie in 0 to 1000.
                        if (offset < 0 || offset > 1000) {
                            throw new IOException(String.format("cannot read offset %f (sample %s)", offset, name));
                        }
                        clip.offsetRatio = offset;

                        // want loop info
                        clip.sound.sustainEnabled(reader.readBoolean());

                        div = reader.readFloat();
                        if (div < 0 || div > 10) {
                            throw new IOException(String.format("cannot read sustain crossfade duration %f (sample %s)", div, name));
                        }
                        clip.sound.sustainFadeDuration(div);

                        clip.sound.sustainInPoint(reader.readLong());
                        clip.sound.sustainInTrigger(reader.readLong());
                        clip.sound.sustainOutTrigger(reader.readLong());

                        // count the chunk bytes read and skip to end of chunk
                        bytesRead = (name.length() + clip.wavName.length() + filename.length()) * 2 + 75;
                        // Skipping any extra SINF bytes and setting bytesRead to chunkSize puts
                        // the reader at the next chunk without the shared skip moving it again.
                        if (bytesRead < chunkSize) {
                            reader.skip(chunkSize - bytesRead);
                            bytesRead = chunkSize;
                        }

                        // if filename has been set, load sample from another file
                        if (!filename.isEmpty()) {
                            // construct path to audio file
                            File parent = fileLocation.getParentFile();
                            String audioFilePath = parent + "/" + filename;

                            // (try to) link the sample with the appropriate audio file
                            linkSample(clip.sound, audioFilePath, name, channelCount);

                        } else {

                            // otherwise load sample from fileLocation

                            // the next chunk must contain the sample data
                            chunkId = reader.readChunkId();
                            if (!chunkId.equals("SDAT")) {
                                throw new IOException(String.format("no SDAT chunk found (sample %s)", name));
                            }

                            // read and check data size
                            bytesRead = 0;
                            chunkSize = reader.readLong();
                            if (chunkSize > 10000000000L) { // 10 GB
                                throw new IOException(String.format("SDAT bad chunk size %d (sample %s)", chunkSize, name));
                            }
                            // A zero-size SDAT is only logged; parsing continues.
                            if (chunkSize == 0) {
                                Log.e("XMS", String.format("SDAT bad chunk size %d (sample %s)", chunkSize, name));
                            }

                            // The reader position right after the SDAT size field is the first
                            // byte of the sample data.
                            clip.sound.setAudioFile(fileLocation.getAbsolutePath(),
                                    reader.position,
                                    chunkSize,
                                    channelCount);
                            clip.sound.setWavName(name);
                        }

                    } else if (chunkId.equals("SDAT")) {
                        // SDATs should be read when the SINF that precedes them is read
                        throw new IOException("renegade SDAT chunk");
                    } else if (chunkId.length() == 4) {
                        // Unknown chunk ID: read at least the chunk size in order to move to the next chunk
                        chunkSize = reader.readLong();
                        Log.e("XMS", String.format("InstrFileIO.loadInstrFile: unknown chunk ID %s", chunkId));
                    } else continue; // ignore chunk ID if it has wrong byte length

                    // If we're here and there are still bytes to read in the chunk, skip them
                    if (bytesRead < chunkSize) {
                        bytesLeft = chunkSize - bytesRead;
                        reader.skip(bytesLeft);
                    }
                }
            } catch (java.io.EOFException e) {
                // if we've reached end of file, do nothing
            }

            // check sample count
            if (sampleIndex < sampleCount) {
                throw new IOException(String.format("too few samples (%d/%d)", sampleIndex, sampleCount));
            }

            // return success
            success = true;
        }
        return success;
    }


    /**
     * Attaches the named sample in fileName to sound.
     *
     * @param sound      - the sound to attach the sample to
     * @param fileName   - the full filename of the instrument file
     * @param name       - the name of the sample to find
     * @param numChannel - The number of Channels of the sample.
     * @return true if successful, false otherwise
     **/
    private static boolean linkSample(Sound sound, String fileName, String name, int numChannel) {
        boolean success = false;

        if (fileName.isEmpty() || sound == null || name.isEmpty()) {
            return success;
        }

        // Get the instrument filename
        String instrFile;
        // The extension is added when missing; "strings" becomes "strings.instr".
        if (!FileExtensions.getExtension(fileName).equals("instr")) {
            instrFile = fileName + ".instr";
        } else {
            instrFile = fileName;
        }

        // Open reader and attach the sound to the sample found
        AudioStreamReader reader = null;
        try {
            try {
                reader = new AudioStreamReader(new BufferedInputStream(new FileInputStream(instrFile)));

                Range range;
                // The same magic test as loadInstrument picks the search method for the referenced
                // file.
                if (isOldFormat(reader)) range = findSampleRange(name, reader);
                else range = findSampleRangeByName(name, reader);

                // An empty range leaves the sound untouched and the result false.
                if (range.length == 0) {
                    Log.e("XMS", "ERROR InstrFileIO.linkSound: cannot find sample");
                } else {
                    // The range refers to the referenced instrument file itself, with its
                    // extension added.
                    sound.setAudioFile(instrFile, range.start, range.length, numChannel);
                    sound.setWavName(name);
                    success = true;
                }
            } finally {
                if (reader != null) {
                    reader.stream.close();
                }
            }
        } catch (java.io.IOException e) {
            // Format errors thrown by findSampleRangeByName end up here too and give false without
            // stopping the caller's load.
            e.printStackTrace();
            success = false;
        }

        return success;
    }


    /**
     * Find the Range of bytes for the named sample in a chunked file (= offset / length)
     *
     * @param name           Name of the sample to find
     * @param r              StreamReader to work on
     * @return a Range with the offset (.start) / length or an empty Range
     **/
    private static Range findSampleRangeByName(String name, AudioStreamReader r)
            throws IOException {
        Range result = new Range();
        String chunkId;
        long chunkSize, bytesRead;

        if (name != null) {
            try {
                // A reader that already passed the magic in isOldFormat is not at position zero,
                // so the magic is skipped only once.
                if (r.position == 0) {
                    r.skip(8 /* the magic bytes */);
                }
                for (; ; ) {
                    chunkId = r.readChunkId();
                    if (chunkId.length() != 4) {
                        throw new IOException(String.format(
                                "InstrFileIO.getRangeOfSampleNamed: illegal chunk ID %s", chunkId));
                    }

                    chunkSize = r.readLong();
                    // Any chunk size of 0 or above 1,000,000,000 aborts the search with an
                    // IOException.
                    if (chunkSize == 0 || chunkSize > 1000000000) {
                        throw new IOException(String.format(
                                "InstrFileIO.getRangeOfSampleNamed: bad chunk size %d", chunkSize));
                    }

                    if (chunkId.equals("SINF")) {
                        String sampleName = r.readString();
                        // The name counts as a two-byte prefix plus two bytes per character;
                        // "Kick" gives 10, and skipping chunkSize - 10 reaches the end of the SINF
                        // chunk.
                        bytesRead = 2;
                        if (sampleName.length() == 0) {
                            throw new IOException("InstrFileIO.getRangeOfSampleNamed: bad wav name");
                        }
                        bytesRead += sampleName.length() * 2;

                        if (sampleName.equals(name)) {
                            r.skip(chunkSize - bytesRead);
                            chunkId = r.readChunkId();
                            // The data chunk must follow the matching SINF directly.
                            if (chunkId.equals("SDAT")) {
                                chunkSize = r.readLong();
                                if (chunkSize == 0 || chunkSize > 1000000000) {
                                    throw new IOException(String.format(
                                            "InstrFileIO.getRangeOfSampleNamed:  bad SDAT chunk size %d (sample %s)"
                                        , chunkSize, name));

                                }
                                // The position right after the SDAT size field is the first data
                                // byte.
                                result.start = r.position;
                                result.length = chunkSize;
                                return result;
                            } else {
                                throw new IOException(String.format(
                                        "InstrFileIO.getRangeOfSampleNamed: no SDAT chunk found (sample %s)", name));
                            }
                        }
                    } else {
                        // Other chunks, including SDAT chunks that belong to non-matching samples,
                        // are skipped whole.
                        bytesRead = 0;
                    }
                    // For a non-matching SINF this skips only the part after the name.
                    r.skip(chunkSize - bytesRead);
                }
            } catch (java.io.EOFException e) { // nothing to do
            }
        }
        // Empty when the name is null or the file ends without a matching SINF.
        return result;
    }

}
