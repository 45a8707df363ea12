/*
 * Reads and writes whole projects through write and read. save and load wrap them in UTF-8 file
 * streams, and toText and fromText wrap them in strings. read runs in three steps: it first stops
 * and clears the song's current tracks, then rebuilds them record by record, and only at the end
 * applies length, loop, selection, renumbering and rewind. referencedFiles and audioTrackCount
 * scan only the track lines through trackRecords and never build a song.
 */
package com.talvotor.musicstudio3;

import android.util.Log;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the .xms project file: UTF-8 text, one record per line, fields separated by
 * tabs, texts percent-encoded. The first line is "XMS" and the format version; then one "song"
 * line, the filter automation as "point" lines, and each track as a "track" line followed by its
 * "note" lines. Undo keeps song states in the same form.
 */
public final class ProjectFileIO {
	public static final int VERSION = 1;

	private ProjectFileIO() {
	}

	/**
	 * The writer is closed in every case; an IOException is logged and turned into Error.
	 */
	public static LoadResult save(Song song, File file) {
		try {
			final Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				write(song, out);
			} finally {
				out.close();
			}
			return LoadResult.Success;
		} catch (IOException ex) {
			Log.e("XMS", String.format("Error writing project %s: %s", file.getName(), ex.getMessage()));
			return LoadResult.Error;
		}
	}

	/**
	 * Error and DamagedFile from read pass through unchanged, and an IOException from opening or
	 * closing the file gives Error.
	 */
	public static LoadResult load(Song song, File file) {
		try {
			final Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				return read(song, in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			Log.e("XMS", String.format("Error reading project %s: %s", file.getName(), ex.getMessage()));
			return LoadResult.Error;
		}
	}

	/**
	 * The catch only satisfies the Writer signature.
	 */
	public static String toText(Song song) {
		final StringWriter out = new StringWriter();
		try {
			write(song, out);
		} catch (IOException ex) {
			// A StringWriter does not fail
		}
		return out.toString();
	}

	public static LoadResult fromText(Song song, String text) {
		try {
			return read(song, new StringReader(text));
		} catch (IOException ex) {
			return LoadResult.Error;
		}
	}

	// The audio files that the project's audio tracks play, or null if the file can't be read
	public static Set<File> referencedFiles(File file) {
		final ArrayList<String[]> tracks = trackRecords(file);
		if (tracks == null) return null;
		final Set<File> files = new HashSet<File>();
		for (String[] f : tracks) {
			// Field 18 is the encoded sound path. encode writes it empty when a track has no
			// sound, so empty fields are skipped.
			if (f.length > 18 && f[18].length() > 0) files.add(new File(decode(f[18])));
		}
		return files;
	}

	/**
	 * Counts 0 for an unreadable file, where referencedFiles returns null.
	 */
	public static int audioTrackCount(File file) {
		final ArrayList<String[]> tracks = trackRecords(file);
		int n = 0;
		if (tracks != null) {
			for (String[] f : tracks) {
				try {
					if (Integer.parseInt(f[1]) == TrackType.AUDIO) n++;
				} catch (NumberFormatException ex) {
					// A damaged track record is not counted
				}
			}
		}
		return n;
	}

	private static ArrayList<String[]> trackRecords(File file) {
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				final ArrayList<String[]> tracks = new ArrayList<String[]>();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// The limit of -1 keeps trailing empty fields, so a track with no name and no
					// sound still splits into 19 fields. Without it, f[18] would be missing when
					// read is given such a line.
					if (line.startsWith("track\t")) tracks.add(line.split("\t", -1));
				}
				return tracks;
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			return null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * The field order must match the indices read uses. The closing "end" line is what lets read
	 * report Success rather than DamagedFile.
	 */
	static void write(Song song, Writer out) throws IOException {
		out.write("XMS\t" + VERSION + "\n");
		out.write("song\t" + song.tempo + "\t" + song.beatsPerBar + "\t" + song.length + "\t" + song.loopStart + "\t"
			+ song.loopEnd + "\t" + (song.looping ? 1 : 0) + "\t" + song.selectedTrack + "\t" + encode(song.name) + "\n");
		for (AutomationPoint p : (AutomationPoint[]) song.transport.points) {
			out.write("point\t" + p.tick + "\t" + p.value + "\t" + p.curve + "\n");
		}
		for (Track t : song.tracks) {
			// A track line has 19 fields, f[0] to f[18]; the colour takes one field as
			// "red,green,blue".
			out.write("track\t" + t.mode + "\t" + t.sourceLength + "\t" + t.volume + "\t" + t.pan + "\t" + t.attack + "\t"
				+ t.release + "\t" + t.offset + "\t" + t.transpose + "\t" + t.snapMode + "\t" + (t.muted ? 1 : 0) + "\t"
				+ (t.solo ? 1 : 0) + "\t" + t.lastIndex + "\t" + (t.sustain ? 1 : 0) + "\t" + (t.autoBend ? 1 : 0) + "\t"
				+ t.bendRange + "\t" + t.color.red + "," + t.color.green + "," + t.color.blue + "\t" + encode(t.name) + "\t"
				+ encode(t.sound == null ? null : t.sound.getPath()) + "\n");
			for (Note n : t.notes) {
				final StringBuilder line = new StringBuilder("note\t");
				// Bends follow the four note fields as offset:value pairs, for example
				// "note\t480\t240\t60\t100\t0:8192\t120:9000".
				line.append(n.start).append('\t').append(n.length).append('\t').append(n.pitch).append('\t').append(n.velocity);
				for (PitchBendPoint b : n.bends) {
					line.append('\t').append(b.offset).append(':').append(b.value);
				}
				out.write(line.append('\n').toString());
			}
		}
		out.write("end\n");
	}

	// Replaces the song's contents with the project read from in
	static LoadResult read(Song song, Reader reader) throws IOException {
		final BufferedReader in = new BufferedReader(reader);
		String line = in.readLine();
		if (line == null || !line.startsWith("XMS\t")) return LoadResult.Error;
		try {
			// substring(4) skips "XMS\t"; a version newer than VERSION is refused before the song
			// is touched.
			if (Integer.parseInt(line.substring(4).trim()) > VERSION) return LoadResult.Error;
			for (Track t : song.tracks) {
				// Sounds of the old tracks are stopped at once, before the tracks are dropped from
				// the list.
				Jni.Xound.getInstance().player.stopSources(t.serial, com.talvotor.musicstudio3.Xound.Constants.kSourceIdAll,
					com.talvotor.musicstudio3.Xound.Constants.kSourceIdAll, com.talvotor.musicstudio3.Xound.Constants.kSourceIdAll,
					com.talvotor.musicstudio3.Xound.Constants.Urgency.StopNow);
			}
			song.tracks.clear();
			// soloCount is rebuilt from the solo flags of the tracks read.
			song.soloCount = 0;
			final ArrayList<AutomationPoint> points = new ArrayList<AutomationPoint>();
			Track track = null;
			boolean ended = false;
			int selected = 0;
			// Length, loop and selection are held here and applied only after all tracks and notes
			// exist.
			long length = 0, loopStart = 0, loopEnd = 0;
			// Reading stops at "end" or at end of input. Unknown record kinds, and note lines
			// before any track, are skipped.
			for (line = in.readLine(); line != null && !ended; line = in.readLine()) {
				final String[] f = line.split("\t", -1);
				if (f[0].equals("song")) {
					song.tempo = Float.parseFloat(f[1]);
					song.setBeatsPerBar(Integer.parseInt(f[2]));
					length = Long.parseLong(f[3]);
					loopStart = Long.parseLong(f[4]);
					loopEnd = Long.parseLong(f[5]);
					song.looping = f[6].equals("1");
					selected = Integer.parseInt(f[7]);
					song.name = f[8].length() == 0 ? "" : decode(f[8]);
				} else if (f[0].equals("point")) {
					final AutomationPoint p = new AutomationPoint();
					p.tick = Integer.parseInt(f[1]);
					p.value = Float.parseFloat(f[2]);
					p.curve = Float.parseFloat(f[3]);
					points.add(p);
				} else if (f[0].equals("track")) {
					// The format has instrument and audio tracks only: another type ends the reading, as damaged
					final int type = Integer.parseInt(f[1]);
					// The break leaves ended false, so the tracks read so far are kept and
					// finalized, but the result is DamagedFile.
					if (type != TrackType.INSTRUMENT && type != TrackType.AUDIO) break;
					track = song.createTrack();
					if (track == null) break;
					track.mode = type;
					track.sourceLength = Long.parseLong(f[2]);
					// Field 2 is used as the instrument id. When no instrument matches, the source
					// stays null, and replaceMissingInstruments runs after the loop.
					final ClipTrack source = song.soundBank.findInstrumentById(track.sourceLength);
					if (source != null) track.setSource(source);
					else track.source = null;
					track.volume = Float.parseFloat(f[3]);
					track.setPan(Float.parseFloat(f[4]));
					track.setAttack(Float.parseFloat(f[5]));
					track.setRelease(Float.parseFloat(f[6]));
					track.setOffset(Float.parseFloat(f[7]));
					track.transpose = Integer.parseInt(f[8]);
					track.snapMode = Integer.parseInt(f[9]);
					track.muted = f[10].equals("1");
					track.solo = f[11].equals("1");
					if (track.solo) song.soloCount++;
					track.lastIndex = Integer.parseInt(f[12]);
					track.sustain = f[13].equals("1");
					track.autoBend = f[14].equals("1");
					track.bendRange = Float.parseFloat(f[15]);
					final String[] rgb = f[16].split(",");
					track.color = new Color(Float.parseFloat(rgb[0]), Float.parseFloat(rgb[1]), Float.parseFloat(rgb[2]));
					track.name = decode(f[17]);
					// decode returns null for an empty field, so only tracks with a path get a
					// Sound.
					final String path = decode(f[18]);
					if (path != null) {
						final Sound sound = Jni.createSound();
						sound.setAudioFile(path);
						track.sound = sound;
					}
				} else if (f[0].equals("note") && track != null) {
					final Note n = new Note(Long.parseLong(f[1]));
					n.length = Long.parseLong(f[2]);
					n.pitch = Integer.parseInt(f[3]);
					n.velocity = Integer.parseInt(f[4]);
					for (int i = 5; i < f.length; i++) {
						final int colon = f[i].indexOf(':');
						n.bends.add(new PitchBendPoint(Integer.parseInt(f[i].substring(0, colon)), Integer.parseInt(f[i].substring(colon + 1))));
					}
					// addNotes takes a list, so each note goes in as a one-element list.
					final ArrayList<Note> one = new ArrayList<Note>(1);
					one.add(n);
					track.addNotes(one);
				} else if (f[0].equals("end")) {
					ended = true;
				}
			}
			song.transport.points = points.toArray(new AutomationPoint[points.size()]);
			for (Track t : song.tracks) t.refreshNoteFlags(false);
			song.setLength(length);
			song.setLoopStart(loopStart);
			song.setLoopEnd(loopEnd);
			song.selectedTrack = selected;
			song.replaceMissingInstruments();
			song.renumberTracks();
			song.rewind();
			// Success only when the "end" line was reached.
			return ended ? LoadResult.Success : LoadResult.DamagedFile;
		} catch (RuntimeException ex) {
			Log.e("XMS", "Error in project file: " + ex);
			song.replaceMissingInstruments();
			return LoadResult.DamagedFile;
		}
	}

	/**
	 * null becomes an empty field. URLEncoder escapes tabs and newlines, so a text can never split
	 * a record or a field.
	 */
	private static String encode(String text) {
		if (text == null) return "";
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}

	/**
	 * An empty field decodes to null, which is why the song name at the "song" branch is mapped
	 * back to "" there.
	 */
	private static String decode(String text) {
		if (text.length() == 0) return null;
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}
}
