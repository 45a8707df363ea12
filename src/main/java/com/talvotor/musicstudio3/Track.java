/*
 * Holds one track's mix settings, its notes in a set ordered by start, a per-bar selection grid, a
 * list of recorded edit events and a pool of playback voices. Note selection (each Note.selected
 * plus selectedNoteCount) and bar selection (the selected array plus selectedSteps) are kept by
 * hand; selectInGrid and syncGridToSelection convert one into the other. Changes to a note's start
 * go through applyMoves or moveNote, which remove the note and insert a new Note, so Note
 * references held elsewhere (clipboard, NoteMove lists) stop matching the set after a move.
 * Recording appends to events; closeOpenNotes and quantizeEvents adjust them, and commitEvents
 * turns them into notes and bends and empties the list. Most edits lock the track, while the voice
 * pool has its own lock.
 */
package com.talvotor.musicstudio3;

import android.util.Log;

import com.talvotor.musicstudio3.Xound.Sound;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

// Musical voice/track
public final class Track
{
	int channel;

	com.talvotor.musicstudio3.graphics.Color color;
	public boolean active;

	float volume;
	
	// Attack in seconds, clamped to 0 to 3
	float attack;
	
	// Panning in the range -1 to 1
	float pan;
	
	// Release, clamped to 0.01 to 3
	float release;
	
	// Sample start offset as a share of the sample, clamped to 0 to 0.9
	float offset;
	
	int transpose;

	boolean solo;
	boolean muted;
	boolean armed;
	boolean locked;
	String name;
	boolean modified;
	
	/**
	 * reloadAudio calls load on this only when it is non-null.
	 */
	Sound sound;

	/**
	 * TrackMode.START or TrackMode.END; with END, seekTo, selectInGrid and syncGridToSelection use
	 * start plus length as a note's end instead of its start.
	 */
	public int mode;
	public int snapMode;
	/**
	 * Copied from source.lastUpdate by setSource.
	 */
	long sourceLength;
	com.talvotor.musicstudio3.Xound.ClipTrack source;

	/**
	 * Set by seekTo to the first note at or after the seek tick; cleared together with cursor and
	 * cursorTick.
	 */
	Note cursorNote;
	// Notes of the track, sorted by start
	public OrderedSet notes;
	
	/**
	 * After seekTo this iterator is left just past cursorNote, so the next nextItem call yields
	 * the note after it.
	 */
	ForwardIterator cursor;
	/**
	 * Receives 0x1000000L whenever the cursor is cleared, and seekTo(Track) passes it on
	 * unchanged.
	 */
	long cursorTick;

	/**
	 * In commitEvents this selects a scan of all notes instead of only the notes from the old tail
	 * on, and makes a control event cut off later bend points of a note.
	 */
	boolean sustain;
	/**
	 * When set, commitEvents shifts each note's bend points so its first point lands on 0x2000.
	 */
	boolean autoBend;
	/**
	 * Passed with both signs to MidiFile.pitchBendValue to get the clamp limits for autoBend.
	 */
	float bendRange;
	/**
	 * Holds references to the Note objects from copySelection; access is guarded by the list's own
	 * monitor.
	 */
	ArrayList clipboard;

	/**
	 * Resolution is forced to at least 1 so barTicks is positive; e.g. resolution 96 gives
	 * barTicks 384. minPitch 84 and maxPitch 0 are the same values updatePitchRange leaves for a
	 * track with no notes.
	 */
	public Track(final int resolution) {
		color = new com.talvotor.musicstudio3.graphics.Color(0.50f, 0.50f, 0.50f);
		notes = new OrderedSet();
		mode = TrackMode.START;
		snapMode = InputMode.DEFAULT;
		channel = 1;
		cursor = null;
		modified = false;
		minPitch = 84;
		maxPitch = 0;
		// The counter starts at 0, so the first Track gets serial 1.
		serial = serialCounter.addAndGet(1);
		volume = 0.80f;
		pan = 0.0f;
		attack = 0.0f;
		release = 0.15f;
		offset = 0.0f;
		trackNumber = -1;
		this.resolution = Math.max(1, resolution);
		this.barTicks = this.resolution * 4;
		
		transpose = 0;
		
		// The bar grid starts empty; setCurrentBar or resizeSelection give it a length.
		selected = new boolean[0];
		clipboard = new ArrayList();
		
		sustain = false;
		autoBend = false;
		bendRange = 2.0f;
		lastIndex = 0;

		// freeVoices is declared further down, but field initializers run before the constructor
		// body, so the deque exists here and starts with 64 voices.
		for (int i = 0; i < 64; i += 1) {
			this.freeVoices.add(new PooledVoice());
		}
	}
	
	int lastIndex;

	public final void setLastIndex(int index) {
		lastIndex = index;
	}

	/**
	 * Walks from the head in start order and stops at the first note whose end is at or after
	 * tick. Example with notes at 0 (length 96) and 192 and tick 50: START mode picks the note at
	 * 192, END mode picks the note at 0 since 96 >= 50.
	 */
	public final synchronized void seekTo(long tick) {
		try {
			cursor = notes.headIterator();
			Note n;
			long end;
			while (cursor.hasNext()) {
				n = cursor.nextItem();
				end = n.start;
				if (mode == TrackMode.END) {
					end += n.length;
				}
				if (end >= tick) {
					cursorNote = n;
					cursorTick = n.start;
					return;
				}
			}
		} catch (NullPointerException npe) {
		} catch (NoSuchElementException nse) { }
		// Reached when no note qualifies or iteration threw; the cursor is then cleared.
		this.cursor = null;
		this.cursorNote = null;
		this.cursorTick = 0x1000000L;
	}

	/**
	 * Sets the bar grid length to the bar count, keeping existing marks.
	 */
	public final void setCurrentBar(int barCount) {
		resizeSelection(barCount);
	}

	// Playback ends: the pooled voices go back and the cursor is cleared
	public final synchronized void resetPlayback() {
		// Voices go back to the pool first, then the playback position is cleared.
		releaseVoices();
		cursor = null;
		cursorNote = null;
		cursorTick = 0x1000000L;
	}

	public final synchronized void seekTo(Track other) {
		// If other's cursor was cleared, this seeks to the 0x1000000L tick it holds.
		seekTo(other.cursorTick);
	}

	public final void setSource(com.talvotor.musicstudio3.Xound.ClipTrack input) {
		// A null input leaves the current source and sourceLength as they were.
		if (input == null) return;
		source = input;
		sourceLength = source.lastUpdate;
	}

	/**
	 * Keeps the leading marks and fills new bars with false; e.g. [T,F,T] resized to 5 gives
	 * [T,F,T,F,F], resized to 2 gives [T,F]. selectedSteps is not adjusted here.
	 */
	public final void resizeSelection(int size) {
		boolean[] replace = selected;
		if (replace.length == size) return;
		boolean[] resize = new boolean[size];
		for (int i = 0, len = resize.length; i < len; i += 1) {
			resize[i] = i < replace.length ? replace[i] : false;
		}
		selected = resize;
	}

	public final void setPan(float value) {
		// Out-of-range values clamp to -1 or 1; values inside are truncated toward zero to
		// hundredths, e.g. 0.456 becomes 0.45 and -0.456 becomes -0.45.
		pan = value < -1 ? -1 : (value > 1 ? 1 : (int) (value * 100) * 0.01f);
	}

	public final void setAttack(float value) {
		// MathUtils.clamp takes (min, value, max) in every call in this class.
		attack = com.talvotor.musicstudio3.graphics.MathUtils.clamp(0.0f, value, 3.0f);
	}

	public final void setRelease(float value) {
		release = com.talvotor.musicstudio3.graphics.MathUtils.clamp(0.01f, value, 3.0f);
	}

	public final void setOffset(float value) {
		offset = com.talvotor.musicstudio3.graphics.MathUtils.clamp(0.0f, value, 0.9f);
	}

	/**
	 * Returns the first selected note in start order; with none selected it falls back to the
	 * first note, and to null only for an empty set. Callers needing a real selection check
	 * selectedNoteCount first.
	 */
	public final Note firstSelectedNote() {
		Note back = null;
		for (Note note : (Iterable<Note>) notes) {
			if (note.selected) return note;
		}
		try {
			back = notes.first();
		} catch (NoSuchElementException nse) {
		}
		return back;
	}

	/**
	 * Mirror of firstSelectedNote, scanning from the end.
	 */
	public final Note lastSelectedNote() {
		Note back = null;
		for (Iterator<Note> iterator = notes.reverseIterator(); iterator.hasNext(); ) {
			final Note note = iterator.next();
			if (note.selected) return note;
		}
		try {
			back = notes.last();
		} catch (NoSuchElementException nse) {
		}
		return back;
	}

	/**
	 * Counts notes per pitch 0 to 84; a pitch outside that range makes the index throw and that
	 * note is left out of the counts.
	 */
	private int[] pitchHistogram()
	{
		final int[] pitch = new int[85];
		for (Note note : (Iterable<Note>) notes) {
			try { pitch[note.pitch] += 1; } catch (IndexOutOfBoundsException ioobe) { }
		}
		return pitch;
	}

	/**
	 * The first nonzero count gives minPitch and the last gives maxPitch; with no counted notes
	 * they stay 84 and 0.
	 */
	private synchronized void updatePitchRange()
	{
		final int[] pitch = pitchHistogram();
		minPitch = 84;
		maxPitch = 0;
		for (int i = 0; i < 85; i += 1) {
			if (pitch[i] > 0) {
				minPitch = i;
				break;
			}
		}
		// Scans down from pitch 84 to 0.
		for (int i = 85; i > 0; i -= 1) {
			if (pitch[i - 1] > 0) {
				maxPitch = i - 1;
				break;
			}
		}
	}

	public final synchronized int getMinPitch() {
		return minPitch;
	}

	public final synchronized int getMaxPitch() {
		return maxPitch;
	}

	/**
	 * Sets both counts directly instead of counting, marking every bar and every note.
	 */
	public final void selectAll()
	{
		for (int i = 0, length = selected.length; i < length; i += 1) {
			selected[i] = true;
		}
		selectedSteps = selected.length;
		selectedNoteCount = notes.size();
		for (Note voice : (Iterable<Note>) notes) {
			voice.selected = true;
		}
	}

	public final void deselectAll()
	{
		for (int i = 0; i < selected.length; i += 1) {
			selected[i] = false;
		}
		selectedSteps = 0;
		selectedNoteCount = 0;
		for (Note voice : (Iterable<Note>) notes) {
			voice.selected = false;
		}
	}

	/**
	 * Copies only as many marks as the shorter array holds; selectedSteps is taken from the caller
	 * as given, not recounted.
	 */
	public final void setSelection(boolean[] select, int steps)
	{
		final boolean[] selection = selected;
		selectedSteps = steps;
		try {
			for (int i = 0, length = Math.min(select.length, selection.length); i < length; i += 1) {
				selection[i] = select[i];
			}
		} catch (IndexOutOfBoundsException ioobe) { }
	}

	/**
	 * An index outside the grid throws before the count changes, so selectedSteps stays in step
	 * with the array.
	 */
	public final void toggleSelection(int index)
	{
		try {
			selected[index] = !selected[index];
			selectedSteps += selected[index] ? 1 : -1;
		} catch (IndexOutOfBoundsException ioobe) { }
	}

	/**
	 * Turns the bar grid into a note selection. Bar i covers ticks i*barTicks to
	 * i*barTicks+barTicks-1, e.g. with barTicks 384 bar 2 covers 768 to 1151. A note counts if its
	 * end is not before the bar's first tick and its start is not after the bar's last tick.
	 */
	public final void selectInGrid()
	{
		if (selectedNoteCount > 0) {
			selectedNoteCount = 0;
			for (Note voice : (Iterable<Note>) notes) {
				voice.selected = false;
			}
		}
		if(selectedSteps == 0) return;
		for (int i = 0, length = selected.length; i < length; i += 1) {
			if (!selected[i]) continue; // extrapolate to the start and end ticks of this grid slot
			final long lower = i * barTicks;
			final long higher = lower + barTicks - 1;
			// find all notes in that range
			for (Note voice : (Iterable<Note>) notes) {
				long tick = voice.start;
				long end;
				if (mode == TrackMode.END) {
					end = voice.start + voice.length;
				} else {
					end = voice.start;
				}
				if (end < lower) continue;
				// Notes are in start order, so once one starts past the bar no later note can
				// match.
				if (tick > higher) break;
				// A note that lies across two selected bars is counted only once.
				if (!voice.selected) selectedNoteCount += 1;
				voice.selected = true;
			}
		}
	}

	/**
	 * Rebuilds the grid as one run of bars from the first selected note's bar to the last selected
	 * note's bar. Example barTicks 384, first start 400, last start 1200 with length 300 in END
	 * mode: end 1500, bars 1 to 3, selectedSteps 3. Bars past the array's end are not marked but
	 * still count in selectedSteps.
	 */
	public final void syncGridToSelection()
	{
		final boolean[] selection = selected;
		selectedSteps = 0;
		for (int i = selection.length; i > 0; i -= 1) selection[i - 1] = false;
		if (selectedNoteCount == 0) return;
		long start = firstSelectedNote().start;
		long end = lastSelectedNote().start;
		if (mode == TrackMode.END) {
			end += lastSelectedNote().length;
		}
		final int startBar = (int) com.talvotor.musicstudio3.graphics.MathUtils.floor(start / (float) (barTicks));
		final int endBar = (int) com.talvotor.musicstudio3.graphics.MathUtils.floor(end / (float) (barTicks));
		selectedSteps = 1 + endBar - startBar;
		for (int i = startBar, length = Math.min(startBar + selectedSteps, selection.length); i < length; i += 1) {
			selection[i] = true;
		}
	}

	/**
	 * Ranges are inclusive: a note is selected if it starts no later than right, its pitch is
	 * between bottom and top, it ends no earlier than left, and it is not stuck.
	 */
	public final synchronized void selectRegion(long left, long right, int bottom, int top)
	{
		deselectAll();
		for (Note voice : (Iterable<Note>) notes) {
			if (voice.start > right) break;
			if (voice.pitch < bottom || voice.pitch > top) continue;
			if ((voice.start + voice.length) < left || voice.stuck) continue;
			voice.selected = true;
			selectedNoteCount += 1;
		}
	}

	/**
	 * Uses the same test as selectRegion but flips each matching note and adjusts the count up or
	 * down.
	 */
	public final synchronized void toggleRegion(long left, long right, int bottom, int top)
	{
		for (Note voice : (Iterable<Note>) notes) {
			if (voice.start > right) break;
			if (voice.pitch < bottom || voice.pitch > top) continue;
			if ((voice.start + voice.length) < left || voice.stuck) continue;
			if (voice.selected) {
				voice.selected = false;
				selectedNoteCount -= 1;
				continue;
			}
			voice.selected = true;
			selectedNoteCount += 1;
		}
	}

	public final void copySelection()
	{
		synchronized (clipboard) {
			// With nothing selected the clipboard is emptied and its spare capacity released.
			if (selectedNoteCount == 0) {
				clipboard.clear();
				clipboard.trimToSize();
				return;
			}
			clipboard.clear();
			clipboard.ensureCapacity(selectedNoteCount);
			for (Note voice : (Iterable<Note>) notes) {
				if (voice.selected) {
					// The clipboard keeps the Note objects themselves, not copies.
					clipboard.add(voice);
				}
			}
		}
	}

	/**
	 * Marks the clipboard's notes as selected again instead of inserting copies; the count becomes
	 * the clipboard size whether or not each of those notes is still in the set.
	 */
	public final void pasteSelection()
	{
		deselectAll();
		synchronized (clipboard) {
			selectedNoteCount = clipboard.size();
			for (Note voice : (java.util.List<Note>) clipboard) {
				voice.selected = true;
			}
		}
	}

	/**
	 * Returns positions in start order of the selected notes, or null when the count is zero; the
	 * array length comes from selectedNoteCount.
	 */
	public final synchronized int[] getSelectedIndices()
	{
		if (selectedNoteCount == 0) {
			return null;
		}
		final int[] result = new int[selectedNoteCount];
		int out = 0, i = 0;
		for (Note voice : (Iterable<Note>) notes) {
			if (voice.selected) result[out++] = i;
			i += 1;
		}
		return result;
	}

	public final synchronized boolean[] getSelectionGrid()
	{
		// Returns a copy, so callers cannot change the grid through it.
		final boolean[] result = new boolean[selected.length];
		for (int i = 0, len = result.length; i < len; i += 1) {
			result[i] = selected[i];
		}
		return result;
	}

	/**
	 * Inverse of getSelectedIndices: the note at each listed position is selected. The break stops
	 * a repeated index from counting a note twice; length is capped at the array length.
	 */
	public final synchronized void selectIndices(int[] indices, int length)
	{
		deselectAll();
		length = Math.min(length, indices.length);
		int i = -1;
		for (Note voice : (Iterable<Note>) notes) {
			i += 1;
			for (int j = 0; j < length; j += 1) {
				if (i == indices[j]) {
					voice.selected = true;
					selectedNoteCount += 1;
					break;
				}
			}
		}
	}

	/**
	 * Every insert is followed by a full pitch-range rescan.
	 */
	private synchronized void addNote(Note voice)
	{
		notes.insert(voice);
		updatePitchRange();
	}

	public final synchronized void addNotes(Collection voices)
	{
		// Adding is refused with a log entry when the total would reach 1048575 notes; no note is
		// added in that case.
		if ((voices.size() + notes.size()) >= 1048575) {
			Log.e("XMS", String.format("Error: track %d reached max number of notes", trackNumber - 1));
			return;
		}
		notes.addAll(voices);
		updatePitchRange();
	}

	/**
	 * The Note objects themselves move to the target and stay selected there, so the target's
	 * count is raised by this track's count and its duplicate flags are refreshed. deleteSelected
	 * must run before deselectAll, because it finds the notes to remove by their selected flag.
	 */
	public final synchronized void moveSelectionTo(Track targetTrack)
	{
		if (selectedNoteCount == 0) {
			return;
		}
		final List<Note> list = new ArrayList<Note>();
		for (Note voice : (Iterable<Note>) notes) {
			if (voice.selected) {
				list.add(voice);
			}
		}
		targetTrack.addNotes(list);
		targetTrack.selectedNoteCount += selectedNoteCount;
		targetTrack.refreshNoteFlags(false);
		targetTrack.setSelection(selected, selectedSteps);
		deleteSelected();
		deselectAll();
	}

	/**
	 * Moves selected notes by whole bars, e.g. 2 bars with barTicks 384 moves 768 ticks; a
	 * negative count moves them back. The bar grid is shifted even when no note is selected.
	 */
	public final void shiftByBars(int barCount)
	{
		if (barCount == 0) return;
		synchronized (this) {
			if (selectedNoteCount > 0) {
				final long ticks = barTicks * barCount;
				final Collection list = new ArrayList<NoteMove>(selectedNoteCount);
				for (Note voice : (Iterable<Note>) notes) {
					if (voice.selected) {
						final NoteMove move = new NoteMove(voice, voice.start + ticks);
						list.add(move);
					}
				}
				applyMoves(list);
			}
			shiftGrid(barCount);
		}
	}

	/**
	 * After moving, the grid is shifted by the number of bars firstSelectedNote's start crossed.
	 * Example barTicks 384: a first selected note at 370 nudged by 20 reaches 390, bar 0 to bar 1,
	 * so the grid shifts by 1.
	 */
	public final void nudge(long ticks)
	{
		if (ticks == 0) return;
		if (selectedNoteCount == 0) return;
		synchronized (this) {
			final int lowerBar = (int) com.talvotor.musicstudio3.graphics.MathUtils.floor(firstSelectedNote().start / (float) (barTicks));
			final Collection list = new ArrayList<NoteMove>(selectedNoteCount);
			for (Note voice : (Iterable<Note>) notes) {
				if (voice.selected) {
					final NoteMove move = new NoteMove(voice, voice.start + ticks);
					list.add(move);
				}
			}
			applyMoves(list);
			final int higherBar = (int) com.talvotor.musicstudio3.graphics.MathUtils.floor(firstSelectedNote().start / (float) (barTicks));
			final int barCount = higherBar - lowerBar;
			if (barCount != 0) shiftGrid(barCount);
		}
	}

	// Adds copies of the selected notes and deselects the originals
	public final synchronized void duplicateSelected(boolean refresh)
	{
		// selectedNoteCount is not changed here; whether the copies come out selected depends on
		// the Note copy constructor.
		if (selectedNoteCount == 0) return;
		final List<Note> list = new ArrayList<Note>();
		for (Note voice : (Iterable<Note>) notes) {
			if (voice.selected) {
				list.add(new Note(voice));
				voice.selected = false;
			}
		}
		addNotes(list);
		if (refresh) {
			refreshNoteFlags(false);
		}
	}

	/**
	 * Moves the block between the first and last marked bars by barCount, growing the array if the
	 * block would run past its end. Example [F,T,T,F] with +1 gives [F,F,T,T]; with -1 gives
	 * [T,T,F,F]. A block that would move before bar 0 makes the first write throw, which the catch
	 * swallows, so the grid stays unchanged.
	 */
	private void shiftGrid(int barCount)
	{
		if (barCount == 0) return;
		if (selectedSteps == 0) return;
		final int lowerIndex = firstSelectedIndex();
		final int higherIndex = lastSelectedIndex();
		if ((higherIndex + 1 + barCount) > selected.length) {
			resizeSelection(higherIndex + 1 + barCount);
		}
		try {
			if (barCount > 0) {
				for (int i = higherIndex, steps = barCount; i >= 0; i -= 1) {
					selected[i + steps] = selected[i];
				}
				for (int i = barCount - 1; i >= 0; i -= 1) selected[i] = false;
			} else if ((lowerIndex - barCount) >= 0) {
				for (int i = lowerIndex, steps = barCount; i <= higherIndex; i += 1) {
					selected[i + steps] = selected[i];
				}
				for (int from = higherIndex + barCount + 1; from < selected.length; from += 1) selected[from] = false;
			}
		} catch (IndexOutOfBoundsException ioobe) { }
	}

	/**
	 * Lengths never fall below 1; e.g. length 10 with ticks -20 becomes 1.
	 */
	public final void adjustLength(final int ticks)
	{
		if (ticks == 0) return;
		if(selectedNoteCount == 0) return;
		for (Note voice : (Iterable<Note>) notes) {
			if (voice.selected) voice.length = Math.max(1, voice.length + ticks);
		}
	}

	/**
	 * Pitches are clamped to 0 to 84, so notes at the edge stop there and intervals between them
	 * can collapse, e.g. 80 and 82 raised by 5 both become 84.
	 */
	public final void transposeSelected(int steps)
	{
		if (steps == 0) return;
		if (selectedNoteCount == 0) return;
		boolean refresh = false;
		for (Note voice : (Iterable<Note>) notes) {
			if (voice.selected) {
				voice.pitch = com.talvotor.musicstudio3.graphics.MathUtils.clamp(0, voice.pitch + steps, 84);
				refresh = true;
			}
		}
		if (refresh) updatePitchRange();
	}

	/**
	 * For each note-on the next note-off of the same key after it is looked up; one at the same
	 * time is pushed one tick later so the note has length. A note-on with no later note-off gets
	 * one at tick. latest is read once, so note-offs added here are not scanned again.
	 */
	public final synchronized void closeOpenNotes(long tick)
	{
		final int latest = events.size();
		EditEvent cn, eif;
		int j;
		for (int i = 0; i < latest; i += 1) {
			cn = events.get(i);
			if (cn.kind != EventKind.NOTE_ON) continue;
			j = i + 1;
			for ( ; j < latest; j += 1) {
				eif = events.get(j);
				if (eif.kind == EventKind.NOTE_OFF && eif.key == cn.key) {
					if (eif.time == cn.time) eif.time += 1;
					break;
				}
			}
			if (j == latest) addNoteOffEvent(cn.key, tick);
		}
	}

	// Collects the keys of recent note-on events without a matching note-off and removes those events
	public final synchronized Collection collectStuckNotes(long tick)
	{
		final Collection result = new ArrayList<Integer>();
		final Collection remove = new ArrayList<EditEvent>();
		final int latest = events.size();
		EditEvent cn, eif;
		int j;
		for (int i = 0; i < latest; i += 1) {
			cn = events.get(i);
			if (cn.kind != EventKind.NOTE_ON) continue;
			if (cn.time < (tick - 10)) continue;
			j = i + 1;
			for ( ; j < latest; j += 1) {
				eif = events.get(j);
				if (eif.kind == EventKind.NOTE_OFF && eif.key == cn.key) {
					break;
				}
			}
			if (j == latest) {
				result.add(cn.key);
				remove.add(cn);
			}
		}
		events.removeAll(remove);
		return result;
	}

	/*
		Moves each selected note towards the nearest grid position by the given strength.
		Below half a division the offset is subtracted, otherwise the remainder to the next division is added.
	*/
	public final synchronized void quantizeSelected(float divisions, boolean end, float strength)
	{
		// Example resolution 96 and divisions 16 give grid 24: start 30 has delta 6, below 12, so
		// it moves by -6 times strength; at strength 0.5 it lands on 27. Start 40 has delta 16, so
		// it moves 8 times 0.5 to 44.
		if (divisions == 0) return;
		if (selectedNoteCount == 0) return;
		if (strength == 0) return;
		// divisions is a float, so this divides in floating point and the grid may be fractional.
		final float ticks = (resolution * 4) / divisions;
		final Collection list = new ArrayList<NoteMove>();
		float grid;
		float mod;
		float delta, ratio;
		long next;
		for (Note voice : (Iterable<Note>) notes) {
			if (!voice.selected) continue;
			grid = 1.0f * ticks;
			mod = com.talvotor.musicstudio3.graphics.MathUtils.floor(voice.start / grid) * grid;
			delta = voice.start - mod; // in ticks
			next = voice.start;
			if (delta != 0) {
				if (delta < (0.5f * grid)) delta = -delta;
				else delta = grid - delta;
				ratio = delta * strength;
				// The compound assignment truncates next plus ratio toward zero, e.g. 30 plus -3.5
				// gives 26.
				next += ratio;
				next = Math.max(0, next);
				final NoteMove move = new NoteMove(voice, next);
				list.add(move);
			}
			if (end) {
				grid = 1.0f * ticks;
				// The end is measured from the new start, and only the length is changed to move
				// it toward the grid; the length is changed on the original Note before applyMoves
				// builds its replacement from it.
				next += voice.length;
				mod = com.talvotor.musicstudio3.graphics.MathUtils.floor(next / grid) * grid;
				delta = next - mod; // in ticks
				if (delta != 0) {
					if (delta < (0.5f * grid)) delta = -delta;
					else delta = grid - delta;
					ratio = delta * strength;
					// If rounding would leave the length below 1, a whole grid step is added; e.g.
					// grid 24, start 24, length 5, strength 1: end 29 rounds down by 5 to length
					// 0, so the length becomes 24.
					if ((long) (voice.length + ratio) < 1) ratio += grid;
					voice.length = Math.max(1, (long) (voice.length + ratio));
				}
			}
		}
		applyMoves(list);
		refreshNoteFlags(false);
	}

	/**
	 * Snaps each selected length to the nearest grid multiple at full strength, never below 1;
	 * with grid 24, 30 becomes 24, 40 becomes 48 and 5 becomes 1.
	 */
	public final synchronized void quantizeLength(float divisions)
	{
		if (divisions == 0) return;
		if (selectedNoteCount == 0) return;
		final float ticks = (resolution * 4) / divisions;
		float grid;
		float mod;
		float delta, ratio;
		long next;
		for (Note voice : (Iterable<Note>) notes) {
			if (!voice.selected) continue;
			grid = 1.0f * ticks;
			next = voice.length;
			mod = com.talvotor.musicstudio3.graphics.MathUtils.floor(next / grid) * grid;
			delta = next - mod; // in ticks
			if (delta != 0) {
				if (delta < (0.5f * grid)) delta = -delta;
				else delta = grid - delta;
				ratio = delta;
				voice.length = Math.max(1, (long) (ratio + next));
			}
		}
		refreshNoteFlags(false);
	}

	public final void clearPitchBends()
	{
		for (Note voice : (Iterable<Note>) notes) {
			voice.bends.clear();
		}
	}

	/**
	 * Every note starting at or after tick is moved; a negative ticks moves them back, possibly
	 * past earlier notes.
	 */
	public final void moveNotesAfter(long tick, long ticks)
	{
		if (ticks == 0) return;
		synchronized (this) {
			final Collection list = new ArrayList<NoteMove>();
			for (Note voice : (Iterable<Note>) notes) {
				if (voice.start < tick) continue;
				final NoteMove move = new NoteMove(voice, voice.start + ticks);
				list.add(move);
			}
			applyMoves(list);
		}
	}

	public final synchronized Note createNote(int pitch, long start, long length)
	{
		// A zero length becomes 1; other lengths are kept as given.
		if (length == 0) length = 1;
		deselectAll();
		// deselectAll reset the count to zero, so it is set to 1 for the note created here, the
		// only one selected afterwards.
		selectedNoteCount = 1;
		final Note note = new Note(start);
		note.length = length;
		note.pitch = pitch;
		note.velocity = 100;
		note.selected = true;
		note.stuck = false;
		addNote(note);
		return note;
	}
	
	/**
	 * The selection counts and the bar grid are left as they were.
	 */
	public final synchronized void clearNotes()
	{
		notes.clear();
		cursor = null;
		cursorNote = null;
		cursorTick = 0x1000000L;
		minPitch = 84;
		maxPitch = 0;
	}
	
	/**
	 * selectedNoteCount is not reset here; moveSelectionTo follows this with deselectAll.
	 */
	public final void deleteSelected()
	{
		if (selectedNoteCount == 0) return;
		final List<Note> list = new ArrayList<Note>(selectedNoteCount);
		for (Note voice : (Iterable<Note>) notes) {
			if (!voice.selected) continue;
			list.add(voice);
		}
		removeNotes(list);
	}

	/**
	 * After removal the pitch range and the duplicate flags are recomputed.
	 */
	final void removeNotes(List voices)
	{
		if (voices.isEmpty()) return;
		synchronized (this)
		{
			notes.removeAll(voices);
			updatePitchRange();
			refreshNoteFlags(false);
		}
	}

	/**
	 * Kept by updatePitchRange; 84 and 0 when the track has no notes.
	 */
	private int minPitch;
	private int maxPitch;
	
	// Counter for the serial numbers of tracks
	private static AtomicInteger serialCounter = new AtomicInteger(0);

	// The serial number for this track, unique per created track
	final int serial;
	
	/**
	 * -1 until assigned; the note-limit log prints trackNumber - 1.
	 */
	int trackNumber;

	int resolution;
	int selectedSteps;
	/**
	 * Four times resolution, set in the constructor.
	 */
	int barTicks;
	/**
	 * Kept by hand in step with the notes' selected flags; several methods trust it without
	 * recounting.
	 */
	int selectedNoteCount;
	boolean[] selected;

	/**
	 * Before each bend event is added, any control event already in the list at the same or a
	 * later time is removed. Example: note A at 0 with a bend at offset 200 gives a control at
	 * 200; note B at 100 with a bend at offset 0 then removes A's control at 200.
	 */
	public final ArrayList buildEventList()
	{
		// Translates the notes into note on, note off and pitch bend events, sorted afterwards
		int size = notes.size() * 2;
		for (Note voice : (Iterable<Note>) notes)
		{
			size += voice.bends.size();
		}
		ArrayList list = new ArrayList<EditEvent>(size);
		for (Note voice : (Iterable<Note>) notes)
		{
			EditEvent ne = new EditEvent();
			ne.kind = EventKind.NOTE_ON;
			ne.time = voice.start;
			ne.key = voice.pitch;
			ne.value = voice.velocity;
			list.add(ne);
			ne = new EditEvent();
			ne.kind = EventKind.NOTE_OFF;
			ne.time = voice.start + voice.length;
			ne.key = voice.pitch;
			ne.value = 0;
			list.add(ne);
			for (int i = 0; i < voice.bends.size(); i += 1)
			{
				PitchBendPoint bendPoint = (PitchBendPoint) voice.bends.get(i);
				ne = new EditEvent();
				ne.kind = EventKind.CONTROL;
				ne.time = voice.start + bendPoint.offset;
				ne.key = voice.pitch;
				ne.value = bendPoint.value;
				for (Iterator<EditEvent> iterator = list.iterator(); iterator.hasNext(); )
				{
					final EditEvent oe = iterator.next();
					if (oe.kind == EventKind.CONTROL && oe.time >= ne.time)
					{
						iterator.remove();
					}
				}
				list.add(ne);
			}
		}
		// Events are built note by note, so the comparator supplies the time order.
		Collections.sort(list, new EventComparator(this));
		return list;
	}

	/**
	 * Callers must keep using the returned note, since the original is no longer in the set; when
	 * the insert is refused the original has already been removed and is not put back.
	 */
	public final synchronized Note moveNote(Note original, long newStart)
	{
		// The set is ordered by start, so a new start means removing the note and inserting a new
		// Note. Returns null if the original is absent or the insert is refused.
		if (this.notes.remove(original))
		{
			Note groomed = new Note(original, newStart);
			boolean inserted = this.notes.insert(groomed);
			if (!inserted) return null;
			return groomed;
		}
		return null;
	}

	/**
	 * Callers collect the NoteMove list first and apply it afterwards, because removing and
	 * reinserting notes changes the set's order while it is being iterated.
	 */
	private synchronized void applyMoves(Collection noteMoves)
	{

		for (Iterator iterator = noteMoves.iterator(); iterator.hasNext(); )
		{
			final NoteMove noteMove = (NoteMove) iterator.next();
			if(this.notes.remove(noteMove.note))
			{
				// Moves whose note is no longer in the set are skipped. Afterwards the set holds
				// new Note objects, not the ones referenced by noteMoves.
				this.notes.insert(new Note(noteMove.note, noteMove.changed));
			}
		}

	}
	/**
	 * acquireVoice hands out usedVoices entries in order through poolIndex; releaseVoices moves
	 * every used voice to freeVoices and resets the index.
	 */
	public Deque<PooledVoice> freeVoices = new ArrayDeque<PooledVoice>(64);
	public ArrayList<PooledVoice> usedVoices = new ArrayList<PooledVoice>(64);
	int poolIndex;
	/**
	 * A separate lock, so voice handling does not wait on the track's synchronized edit methods.
	 */
	Object poolLock = new Object();
	/**
	 * Recorded events in call order, not sorted by time; later scans pair a note-on with the first
	 * matching note-off after it in this list.
	 */
	public ArrayList<EditEvent> events = new ArrayList<EditEvent>();

	public final PooledVoice acquireVoice()
	{
		try
		{
			synchronized (poolLock)
			{
				// Past the end of usedVoices the get throws and null is returned, with poolIndex
				// unchanged.
				PooledVoice voice = usedVoices.get(poolIndex);
				poolIndex++;
				return voice;
			}
		}
		catch (IndexOutOfBoundsException ioobe)
		{
		}
		return null;
	}
	
	public final void releaseVoices()
	{
		synchronized (poolLock)
		{
			for (int i = 0, len = usedVoices.size(); i < len; i++)
			{
				this.freeVoices.add(usedVoices.get(i));
			}
			usedVoices.clear();
			poolIndex = 0;
		}
	}

		public final synchronized void addNoteOnEvent(int pitch, long start, int velocity)
		{
			EditEvent ne = new EditEvent();
			ne.kind = EventKind.NOTE_ON;
			ne.time = start;
			ne.key = pitch;
			ne.value = velocity;
			this.events.add(ne);
		}
		public final synchronized void addNoteOffEvent(int pitch, long start)
		{
			EditEvent ne = new EditEvent();
			ne.kind = EventKind.NOTE_OFF;
			ne.time = start;
			ne.key = pitch;
			ne.value = 0;
			this.events.add(ne);
		}

		public final synchronized void addControlEvent(int value, long tick)
		{
			final EditEvent ne = new EditEvent();
			ne.kind = EventKind.CONTROL;
			ne.time = tick;
			// Only the upper bound 0x3FFF is applied; key keeps its default.
			ne.value = Math.min(value, 0x3FFF);
			this.events.add(ne);
		}

		public final synchronized void addBendEvent(float value, long tick)
		{
			final EditEvent ne = new EditEvent();
			ne.kind = EventKind.CONTROL;
			ne.time = tick;
			if (value < -24.0f) value = -24.0f;
			else if (value > 24.0f) value = 24.0f;
			// Maps -24 to 24 linearly around 0x2000: 0 gives 8192, 12 gives 12287, 24 gives 16383
			// and -24 gives 0.
			ne.value = (int) ((value / 24.0f * 0.5f * 0x3FFF) + 0x2000);
			this.events.add(ne);
		}

	/**
	 * Each note-on is snapped to the nearest grid position at full strength, and the next matching
	 * note-off is shifted by the same delta but kept at least one tick after it. Example grid 24:
	 * an on at 30 moves to 24 and an off at 50 moves to 44.
	 */
	public final void quantizeEvents(float divisions)
	{
		if (divisions == 0) return;
		if (events.size() == 0) return;
		final float ticks = (resolution * 4) / divisions;
		synchronized (this) {
			EditEvent cev, eif;
			float grid = 0, mod;
			float delta;
			for (int i = 0, len = events.size(); i < len; i += 1) {
				cev = events.get(i);
				if (cev.kind != EventKind.NOTE_ON) continue;
				grid = 1.0f * ticks;
				mod = com.talvotor.musicstudio3.graphics.MathUtils.floor(cev.time / grid) * grid;
				delta = cev.time - mod; // in ticks
				if (delta != 0) {
					if (delta < (0.5f * grid)) {
						delta = -delta;
					} else {
						delta = grid - delta;
					}
					cev.time = Math.max(0, (int) (cev.time + delta));
				} else {
					// On the grid the note-off keeps its time unless it lies before the note-on.
					delta = 0;
				}
				for (int j = i + 1; j < events.size(); j += 1) {
					eif = events.get(j);
					if (eif.kind == EventKind.NOTE_OFF && eif.key == cev.key) {
						eif.time = Math.max(cev.time + 1, (long) (eif.time + delta));
						break;
					}
				}
			}
		}
	}

	// Turns the recorded events into notes and pitch bends
	public final synchronized void commitEvents()
	{
		// Walks the events in recorded order while value holds the latest control value. Each
		// note-on becomes a note whose length runs to the first matching note-off found from it
		// onward, or resolution / 4 if there is none; each control event adds or updates bend
		// points on nearby notes. The list is emptied at the end.
		int added = -1;
		Note ev;
		EditEvent cev, eif;
		int value;
		// Equals 12 * resolution, e.g. 1152 ticks for resolution 96.
		int maxGap = (int) (12 * 60f * resolution / 60f);
		boolean fine;
		ForwardIterator tailIterator = null;
		synchronized (notes) {
			// Taken before any recorded note is inserted, so it starts at the note that was last
			// before the commit.
			if (!notes.isEmpty()) tailIterator = new ForwardIterator((Node) notes.tail.get());
			value = 0x2000;
			for (int i = 0; i < events.size(); i += 1) {
				// added stays equal to i on every pass.
				added += 1;
				cev = events.get(i);
				if (cev.kind == EventKind.NOTE_ON) {
					ev = new Note(cev.time);
					ev.velocity = java.lang.Math.min(cev.value, 127);
					ev.selected = false;
					ev.stuck = false;
					// Keys above 84 drop by octaves until they fit the 0 to 84 pitch range, e.g.
					// 100 becomes 88, then 76. The event keeps its key, so its note-off still matches.
					ev.pitch = cev.key;
					for ( ; ev.pitch >= 85;) {
						ev.pitch -= 12;
					}

					fine = false;
					// The sublist starts at the note-on itself, which never matches as a NOTE_OFF.
					for (EditEvent otherEvent: events.subList(added, events.size())) {
						eif = otherEvent;
						if (eif.kind == EventKind.NOTE_OFF && eif.key == (cev.key)) {
							ev.length = Math.max(((int) eif.time) - ((int) cev.time), 1);
							fine = true;
							break;
						}
					}
					if (fine == false) {
						// default length when no note off was recorded
						ev.length = resolution / 4;
					}
					// A note recorded after a control value other than 0x2000 starts with that
					// bend at offset 0.
					if (value == 0x2000) ev.bends.clear();
					else {
						ev.bends.clear();
						ev.bends.add(new PitchBendPoint(0, value));
					}
					notes.insert(ev);
					updatePitchRange();
				} else if (cev.kind == EventKind.CONTROL) {
					value = cev.value;
					// With no notes yet, the control only updates value.
					if (notes.isEmpty()) continue;
					// time of the next control event
					long nextTime = 0x1000000L;
					if (added < (events.size() - 1)) {
						int e = events.size();
						for (int j = added + 1; j < e ; j += 1) {
							eif = events.get(j);
							if (eif.kind != EventKind.CONTROL) continue;
							nextTime = eif.time;
							break;
						}
					}
					ForwardIterator iterator = (!sustain && tailIterator != null) ? OrderedSet.copyIterator(tailIterator) : notes.headIterator();
					while (iterator.hasNext()) {
						ev = iterator.nextItem();
							// A note matches if the control falls after its start and it ended no
							// more than maxGap before, or if it starts between this control and
							// the next. Example maxGap 1152 and a note at 0 with length 96: a
							// control at 1000 matches since 96 >= -152, one at 1300 does not since
							// 96 < 148.
							if (!(
								((cev.time >= ev.start) && ((ev.start + ev.length) >= (cev.time - maxGap)))
								|| (cev.time < ev.start && nextTime > ev.start)
								)) continue;
							if (ev.bends.size() == 0) {
								// The offset is from the note's start, or 0 when the control comes
								// before the note.
								ev.bends.add(new PitchBendPoint(cev.time > ev.start ? ((int) (cev.time - ev.start)) : 0, cev.value));
							}
							else
							{
								// Scanning from the last point, a point at the same time is
								// overwritten and one before it gets the new point inserted right
								// after; if every point lies later, nothing is added.
								for (int j = ev.bends.size() - 1; j >= 0; j -= 1) {
									final PitchBendPoint pbe = (PitchBendPoint) ev.bends.get(j);
									if ((ev.start + pbe.offset) == cev.time) {
										pbe.value = cev.value;
										if (sustain) {
											// remove any later bend points
											for (int k = ev.bends.size(); k > j + 1; k -= 1) {
												ev.bends.remove(k - 1);
											}
										}
										break;
									} else if ((ev.start + pbe.offset) < cev.time) {
										final PitchBendPoint npe = new PitchBendPoint((int) (cev.time - ev.start), cev.value);
										ev.bends.add(j + 1, npe);
										if (sustain) {
											// remove any later bend points
											for (int k = ev.bends.size(); k > j + 2; k -= 1) {
												ev.bends.remove(k - 1);
											}
										}
										break;
									}
								}
							}
					}
				}
			}
			// This pass runs only when control events were recorded.
			if (countEvents(EventKind.CONTROL) > 0) {
				int min_bend = MidiFile.pitchBendValue(-bendRange);
				int max_bend = MidiFile.pitchBendValue(bendRange);
				// Time of the first recorded event; with sustain, autoBend only adjusts notes
				// starting at or after it.
				long start = events.get(0).time;
				ForwardIterator iterator = (!sustain && tailIterator != null) ? OrderedSet.copyIterator(tailIterator) : notes.headIterator();
				while (iterator.hasNext()) {
					ev = iterator.nextItem();
					if (ev.bends.size() > 0) {
						boolean equal = true;
						int top = ((PitchBendPoint) ev.bends.get(0)).value;
						for (PitchBendPoint pbe : (ArrayList<PitchBendPoint>) ev.bends) {
							// Shifts each point by the same amount so the first lands on 0x2000,
							// clamped to the bendRange limits; e.g. a first point of 9000 turns
							// 9500 into 8692.
							if (autoBend && (!sustain || ev.start >= start)) pbe.value = com.talvotor.musicstudio3.graphics.MathUtils.clamp(min_bend, pbe.value + 0x2000 - top, max_bend);
							equal = equal && (pbe.value == 0x2000);
						}
						// bends that all stay at the center are dropped
						if (equal == true) ev.bends.clear();
					}
				}
			}
			events.clear();
		}
	}

	public final synchronized void clearEvents()
	{
		events.clear();
	}
	
	// Marks notes that repeat another note's pitch, start and length as stuck
	// Clears all previous stuck marks
	public final void refreshNoteFlags(boolean fromUpdate)
	{
		int[] pitch = pitchHistogram();
		for (Note voice : (Iterable<Note>) notes) {
			voice.stuck = false;
		}
		ForwardIterator iterator = notes.headIterator();
		while (iterator.hasNext()) {
			Note voice = iterator.nextItem();
			if (fromUpdate && voice.selected) continue;
			int currentPitch = voice.pitch;
			// The histogram count tells how many same-pitch notes lie ahead, so the inner scan can
			// stop once all are seen.
			if (--pitch[currentPitch] == 0) continue;
			int remaining = pitch[currentPitch];
			try {
				// A copy of the outer iterator, so the inner scan starts just after the current
				// note without moving the outer one.
				Iterator followingIterator = OrderedSet.copyIterator(iterator);
				while (followingIterator.hasNext()) {
					Note other = (Note) followingIterator.next();
					if (other.start > voice.start) break;
					if (fromUpdate && other.selected == true) continue;
					if (other.pitch != currentPitch) continue;
					if (voice.start == other.start && voice.length == other.length) {
						other.stuck = true;
					}
					remaining -= 1;
					if (remaining == 0) break;
				}
			} catch (IndexOutOfBoundsException ioobe) { }
		}
	}

	public final synchronized int maxSelectedPitch()
	{
		// Returns 0 when nothing is selected; minSelectedPitch returns 84 in that case.
		int result = 0;
		for (Note voice : (Iterable<Note>) notes) {
			result = voice.selected && voice.pitch > result ? voice.pitch : result;
		}
		return result;
	}
	
	public final synchronized int minSelectedPitch()
	{
		int result = 84;
		for (Note voice : (Iterable<Note>) notes) {
			result = voice.selected && voice.pitch < result ? voice.pitch : result;
		}
		return result;
	}
	
	public final int firstSelectedIndex()
	{
		final boolean[] steps = selected;
		for (int i = 0, len = steps.length; i < len; i += 1) {
			if (steps[i]) return i;
		}
		// With no marked bar this returns 0, and lastSelectedIndex returns length - 1; shiftGrid
		// checks selectedSteps before relying on them.
		return 0;
	}
	
	public final int lastSelectedIndex()
	{
		for (int i = selected.length; i > 0; i -= 1) {
			if (selected[i - 1]) return i - 1;
		}
		return selected.length - 1;
	}
	
	public final synchronized int countEvents(int kind)
	{
		int count = 0;
		for (EditEvent event : (ArrayList<EditEvent>) events) {
			count += event.kind == kind ? 1 : 0;
		}
		return count;
	}

	/**
	 * Starts are scaled through applyMoves, then lengths and bend offsets are scaled on the
	 * replacement notes in the set; e.g. ratio 0.5 turns start 100, length 50 into 50 and 25.
	 * Truncation can make a length 0, e.g. 1 times 0.5. This method takes no lock.
	 */
	public final void scaleTimes(float ratio)
	{
		final Collection list = new ArrayList<NoteMove>();
		for (Note voice : (Iterable<Note>) notes) {
			final NoteMove move = new NoteMove(voice, (long) (voice.start * ratio));
			list.add(move);
		}
		applyMoves(list);
		for (Note voice : (Iterable<Note>) notes) {
			voice.length = (long) (voice.length * ratio);
			if (voice.bends.size() > 0) {
				for (PitchBendPoint pbe : (ArrayList<PitchBendPoint>) voice.bends) {
					pbe.offset = (int) (pbe.offset * ratio);
				}
			}
		}
	}

	// KeyboardScreen: an edit of all the notes (nudge moves the selected ones)
	public final void beginEdit()
	{
		// Marks every note without changing selectedNoteCount; endEdit likewise clears the flags
		// only.
		for (Note note : notes) note.selected = true;
	}

	public final void endEdit()
	{
		for (Note note : notes) note.selected = false;
	}
	// PianoRollEditor: its names of the selection edits. copySelection(b) adds copies of the
	// selection, repeatSelected(bars) moves it on by whole bars, startSelectionChange keeps the
	// selection that add-mode toggles against (PianoRollView.applySelection pastes it back).
	public final Note firstSelected() { return firstSelectedNote(); }
	public final Note lastSelected() { return lastSelectedNote(); }
	public final int lowestPitch() { return getMinPitch(); }
	public final int highestPitch() { return getMaxPitch(); }
	public final int lowestSelectedPitch() { return minSelectedPitch(); }
	public final int highestSelectedPitch() { return maxSelectedPitch(); }
	public final void moveSelected(long ticks) { nudge(ticks); }
	public final void quantize(int divisions, boolean end, float strength) { quantizeSelected(divisions, end, strength); }
	public final void snapLengths(float divisions) { quantizeLength(divisions); }
	public final void resizeSelected(int ticks) { adjustLength(ticks); }
	public final void updateNotes(boolean fromUpdate) { refreshNoteFlags(fromUpdate); }
	/**
	 * An overload distinct from copySelection(): this one duplicates the selected notes.
	 */
	public final void copySelection(boolean refresh) { duplicateSelected(refresh); }
	public final void repeatSelected(int bars) { shiftByBars(bars); }
	public final void clearSelection() { deselectAll(); }
	/**
	 * Keeps references to the selected notes in the clipboard.
	 */
	public final void startSelectionChange() { copySelection(); }
	public final void finishEditing() { refreshNoteFlags(false); }
	public final void reschedule(long tick) { seekTo(tick); }

	// TrackEditMenu: its names of the repeat (moves the copies on by bars), of moving the notes from
	// a tick on, and of clearing the notes; a track without a selection in a repeat keeps no
	// selected bars; the bars of the first and last note
	public final void repeat(int bars) { shiftByBars(bars); }
	public final void shift(long tick, long ticks) { moveNotesAfter(tick, ticks); }
	public final void clear() { clearNotes(); }
	public final void resetLifted() { deselectAll(); }

	public final int firstNoteBar() {
		// Integer division gives the bar, e.g. start 800 with barTicks 384 is bar 2; an empty
		// track reports bar 0.
		return notes.isEmpty() ? 0 : (int) (notes.first().start / barTicks);
	}

	public final int lastNoteBar() {
		return notes.isEmpty() ? 0 : (int) (notes.last().start / barTicks);
	}

	// TracksView: its names of the bar selection and note edits, the mix settings copy, and the
	// reload of the audio file (a duplicate's copied file)
	public final void clearBarSelection() { deselectAll(); }
	public final void selectAllBars() { selectAll(); }
	public final void selectBar(int bar) { toggleSelection(bar); }
	public final void updateSelection() { selectInGrid(); }
	public final void selectRange(long from, long to, int low, int high) { selectRegion(from, to, low, high); }
	public final void shiftBars(int bars) { shiftByBars(bars); }
	public final void rebuild(boolean fromUpdate) { refreshNoteFlags(fromUpdate); }
	/**
	 * Settings flow from the given track into this one.
	 */
	public final void copySettingsFrom(Track from) { Song.copyTrackSettings(from, this); }
	public final void reloadAudio() { if (sound != null) sound.load(); }

	// Copies of the recorded events not yet committed as notes
	final synchronized void copyEventsFrom(Track from) {
		// Copies each event field by field, so later edits to either track's events do not affect
		// the other; events are appended to any already present.
		for (EditEvent event : from.events) {
			final EditEvent copy = new EditEvent();
			copy.kind = event.kind;
			copy.time = event.time;
			copy.key = event.key;
			copy.value = event.value;
			events.add(copy);
		}
	}
}
