/*
 * Writes and reads Standard MIDI File data through one RandomAccessFile, with multi-byte values
 * big-endian. Writing runs writeHeader once, then for each track beginTrack, events each preceded
 * by a delta from advance or advanceTo, and endTrack, which fills in the track length that
 * beginTrack left as zero; writeTempoTrack emits a whole track by itself. tick holds the absolute
 * time reached in the current track, and deltas are taken from it. The read methods share a sticky
 * endOfFile flag and a remaining counter that each consumed byte lowers.
 */
package com.talvotor.musicstudio3;

import java.io.IOException;
import java.io.RandomAccessFile;

final public class MidiFile {
	/**
	 * Reset to 0 at each track start; advanceTo subtracts it to get the delta.
	 */
	private long tick = 0;
	public int channel = 0;
	/**
	 * File position of the current track's 4-byte length field, kept for endTrack to patch.
	 */
	private long trackStart = 0;
	/**
	 * Lowered once per byte read but not below zero, so a caller that stores a chunk length here
	 * sees how many bytes of it remain.
	 */
	public long remaining;
	/**
	 * Once set, every read method returns 0, or an empty id from readFourCc, without touching the
	 * file.
	 */
	boolean endOfFile = false;
	RandomAccessFile file;

	public MidiFile(RandomAccessFile aFile) {
		file = aFile;
	}

	private void writeText(String aText) throws IOException {
		// one byte per character, not UTF
		int textLength = aText.length();
		for (int i=0; textLength > i; i++)
			file.writeByte(aText.charAt(i));
	}

	public final void writeByte(int aByte) throws IOException {
		file.writeByte(aByte);
	}

	/**
	 * High byte first, e.g. 480 gives 01 E0.
	 */
	private void writeShort(int aShort) throws IOException {
		file.writeByte((aShort >> 8) & 0xFF);
		file.writeByte(aShort & 0xFF);
	}

	private void writeInt(long anInt) throws IOException {
		file.writeByte((int)(anInt >> 24));
		file.writeByte((int)((anInt >> 16) & 0xFF));
		file.writeByte((int)((anInt >> 8) & 0xFF));
		file.writeByte((int)(anInt & 0xFF));
	}

	private void writeVarLength(long aVarLength) throws IOException {
		// Packs seven-bit groups into lengthCode with the most significant group in the lowest
		// byte, each group but the original low one flagged 0x80; e.g. 200 starts as 0x48 and
		// becomes 0x4881.
		long lengthCode = aVarLength & 0x7F;
		for (long lengthBits = aVarLength>>7; lengthBits > 0; lengthBits >>= 7) {
			lengthCode <<= 8;
			lengthCode |= ((lengthBits & 0x7F) | 0x80);
		}

		// Emits the lowest byte and shifts while its 0x80 flag says more bytes follow, so 0x4881
		// writes 81 48 and 0 writes a single 00.
		for (;;) {
			file.writeByte((int)lengthCode);
			if ((lengthCode & 0x80) != 0) lengthCode >>= 8;
			else break;
		}
	}

	/**
	 * The stored track count is numTracks + 1, so the file must go on to hold that many MTrk
	 * chunks.
	 */
	public final void writeHeader(int numTracks, int midiResolution) throws IOException {
		writeText("MThd");
		writeInt(6);
		writeShort(1);
		writeShort(numTracks + 1);
		writeShort(midiResolution);
	}

	/**
	 * beginTrack - Begins a MIDI track and
	 * writes its track name and instrument name
	 *
	 * @param aTrkName - track name
	 * @param aPrtName - instrument name
	 */
	public final void beginTrack(String aTrkName, String aPrtName) throws IOException {
		tick = 0;
		writeText("MTrk");
		trackStart = file.getFilePointer();
		// A zero placeholder; endTrack seeks back here and writes the real length.
		writeInt(0);
		// With tick just reset, this writes the single delta byte 00 before the name event.
		this.advanceTo(0);

		//track name
		writeByte(0xFF);
		writeByte(3);
		writeByte(aTrkName.length());
		writeText(aTrkName);
		this.advanceTo(0);

		//instrument name
		writeByte(0xFF);
		writeByte(4);
		writeByte(aPrtName.length());
		// No delta follows the instrument name, so the caller's next event must begin with advance
		// or advanceTo.
		writeText(aPrtName);
	}

	/**
	 * Writes end-of-track without a delta of its own, so one must already be written; e.g. with
	 * trackStart 18 and the pointer at 40 afterward, the stored length is 40 - 18 - 4 = 18, the 4
	 * leaving out the length field itself.
	 */
	public final void endTrack() throws IOException {
		//End of track
		writeByte(0xFF);
		writeByte(0x2F);
		writeByte(0);
		long fileIndex = file.getFilePointer();
		file.seek(trackStart);
		//Size of track data
		writeInt(fileIndex - trackStart - 4);
		// Returns to the end so the next chunk follows this track.
		file.seek(fileIndex);
	}

	public final void writeTempoTrack(float aNmTempo, int aMasResolution, String aTrkName) throws IOException {
		tick = 0;
		writeText("MTrk");
		trackStart = file.getFilePointer();
		writeInt(0);
		this.advance(0);
		//name of the track
		writeByte(0xFF);
		writeByte(3);
		writeByte(aTrkName.length());
		writeText(aTrkName);
		//time sig
		this.advance(0);
		writeByte(0xFF);
		writeByte(0x58);
		writeByte(4);
		writeByte(aMasResolution);
		writeByte(2);
		writeByte(24);
		writeByte(8);
		//tempo
		this.advance(0);
		writeByte(0xFF);
		writeByte(0x51);
		writeByte(3);
		// The set-tempo data is 60,000,000 divided by aNmTempo; e.g. 120 gives 500000, written as
		// 07 A1 20.
		long ms = (long)(6e7f / aNmTempo);
		file.writeByte((int)((ms >> 16) & 0xFF));
		file.writeByte((int)((ms >> 8) & 0xFF));
		file.writeByte((int)(ms & 0xFF));
		// Puts end-of-track 96 ticks after the tempo event, supplying the delta that endTrack
		// needs.
		this.advance(96);
		//end
		this.endTrack();
	}

	/**
	 * Writes aDelta as a delta time and increases the current tick by it
	 *
	 * @param aDelta
	 */
	public final void advance(long aDelta) throws IOException {
		writeVarLength(aDelta);
		tick += aDelta;
	}

	/**
	 * Writes the delta time up to aTime and sets the current tick to aTime
	 *
	 * @param aTime
	 */
	public final void advanceTo(long aTime) throws IOException {
		// E.g. tick 480 and aTime 960 write 480 as 83 60.
		writeVarLength(aTime - tick);
		tick = aTime;
	}

	/**
	 * Set the program of the current channel
	 *
	 * @param aInstrument instrument number, 1 to 128
	 */
	public final void programChange(int aInstrument) throws IOException {
		// Clamps to 1..128 and writes one less, so 1 gives data byte 0 and 200 gives 127; channel
		// is read as 1-based, so channel 10 gives status C9.
		if (aInstrument == 0) aInstrument = 1;
		else if (aInstrument > 128) aInstrument = 128;
		this.advance(0);
		writeByte(0xC0 | (this.channel - 1));
		writeByte(aInstrument - 1);
	}

	public final void controlChange(int control, int value) throws IOException {
		// Uses the same clamp as programChange: value 1 becomes 0, and 128 or more becomes 127.
		if (value == 0) value = 1;
		else if (value > 128) value = 128;
		this.advance(0);
		writeByte(0xB0 | (this.channel - 1));
		writeByte(control);
		writeByte(value - 1);
	}

	public static long packFourBytes(int a, int b, int c, int d) {
		long result;
		// Combines four bytes high first, e.g. 0, 0, 1, E0 gives 480.
		result = ((long)(a & 0xFF)) << 8;
		result += (b & 0xFF); result <<= 8;
		result += (c & 0xFF); result <<= 8;
		result += (d & 0xFF);
		return result;
	}

	public final int readByte() throws IOException {
		int result;
		if (!endOfFile) {
			if (this.remaining > 0) this.remaining--;
			result = file.read();
			// A negative read marks end of file; 0 is returned, and later reads skip the file.
			if (result < 0) {
				endOfFile = true;
				result = 0;
			}
		} else result = 0;
		return result;
	}

	public final int readShort() throws IOException {
		int result;
		if (!endOfFile) {
			int[] b = new int[2];
			for (int i=0; i < 2; i++) {
				if (this.remaining > 0) this.remaining--;
				b[i] = file.read();
				// A short read discards the bytes already taken and returns 0.
				if (b[i] == -1) {
					endOfFile = true;
					return 0;
				}
			}
			result = ((b[0] & 0xFF) << 8) + (b[1] & 0xFF);
		} else result = 0;
		return result;
	}

	public final long readInt() throws IOException {
		long result;
		if (!endOfFile) {
			int[] b = new int[4];
			for (int i = 0; i < 4; i++) {
				if (this.remaining > 0) this.remaining--;
				b[i] = file.read();
				if (b[i] == -1) {
					endOfFile = true;
					return 0;
				}
			}
			result = packFourBytes(b[0], b[1], b[2], b[3]);
		} else result = 0;
		return result;
	}

	public final String readFourCc() throws IOException {
		String result;
		if (!endOfFile) {
			char[] id = new char[4];
			for (int i = 0; i < 4; i++) {
				if (this.remaining > 0) this.remaining--;
				int c = file.read();
				if (c == -1) {
					endOfFile = true;
					return "";
				}
				id[i] = (char) c;
			}
			result = new String(id);
		} else result = "";
		return result;
	}	

	/**
	 * Reads seven bits per byte while the 0x80 flag is set; e.g. 81 48 gives (1 << 7) + 0x48 =
	 * 200, and end of file mid-value returns 0.
	 */
	public final long readVarLength() throws IOException {
		long result;
		if (!endOfFile) {
			if (this.remaining > 0) this.remaining--;
			int uru = file.read();
			if (uru == -1) {
				endOfFile = true;
				return 0;
			}
			result = uru;
			if ((result & 0x80) != 0) {
				result &= 0x7F;
				for (;;) {
					if (this.remaining > 0) this.remaining--;
					int c = file.read();
					if (c == -1) {
						endOfFile = true;
						return 0;
					}
					result = (result << 7) + (c & 0x7F);
					if ((c & 0x80) == 0) break;
				}
			}
		} else result = 0;
		return result;
	}
	public static int pitchBendValue(float aFreq) {
		// Clamps aFreq to -24..24 and maps it around 0x2000; e.g. 12 gives 12287, 24 gives 16383,
		// and -24 gives 0.
		if (aFreq < -12*2)
			aFreq = -12*2;
		else if (aFreq > 12*2)
			aFreq = 12*2;
		return (int)((aFreq / (12*2)) * 0.5f * 0x3fff + 0x2000);
	}
}
