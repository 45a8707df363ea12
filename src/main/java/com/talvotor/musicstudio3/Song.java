/*
 * Keeps a song's tracks together with its timing state (tempo, beats per bar, ticks per beat and
 * bar, length, play tick and loop bounds) and keeps these consistent. Length and meter changes go
 * through setLength or setBeatsPerBar into updateBars, which pushes the bar count and bar ticks to
 * the transport and to the tracks. Every seek first sets playTick and then calls syncPlayTick,
 * which moves each track and the transport to that tick. Track creation, moves and removal
 * maintain each track's 1-based trackNumber, the soloCount and the selectedTrack index. importMidi
 * reads a Standard MIDI File into new tracks appended after the existing ones, and exportMidi
 * writes the instrument tracks back out. The short methods at the end are other names that forward
 * to the main methods.
 */
package com.talvotor.musicstudio3;

import android.util.Log;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.InstrumentTypes;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Hsv;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Painter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

public final class Song {
    String name;
    public int[] clipboardCounts;
    public Note[][] clipboard;
    int barCount;
    float tempo;
    int beatsPerBar;
    /**
     * Song length in ticks; setLength caps it at 16777216, and computeSongLength returns whole
     * bars.
     */
    long length;
    int playTick;
    /**
     * loopStart and restartTick are written together by setLoopStart; loopEnd and lengthLimit are
     * written together by setLoopEnd.
     */
    long loopStart;
    long loopEnd;
    boolean looping;
    long restartTick;
    long lengthLimit;
    ArrayList<Track> tracks;
    public int clipboardSize;
    int selectedTrack;
    /**
     * Fixed at 48 in the constructor; every tick and seconds conversion and the MIDI time scaling
     * depend on it.
     */
    int ticksPerBeat;
    /**
     * Always ticksPerBeat * beatsPerBar; setBeatsPerBar and the MIDI time-signature event
     * recompute it, for example 48 * 4 = 192.
     */
    int ticksPerBar;
    private StringBuilder formatBuffer;
    private Formatter formatter;
    Transport transport;
    Painter colorHelper;
    InstrumentManager soundBank;
    /**
     * Number of tracks with solo set; addTrack, removeTrack, toggleMute, toggleSolo and the
     * cleanup in importMidi adjust it.
     */
    int soloCount;

    public Song(Painter colorHelper, InstrumentManager soundBank) {
        this.name = "";
        this.barCount = 0;
        this.tempo = 120.0f;
        this.beatsPerBar = 4;
        this.length = 0L;
        this.playTick = 0;
        this.loopStart = 0L;
        this.loopEnd = 0L;
        this.looping = false;
        this.restartTick = 0L;
        this.lengthLimit = 0L;
        // The initial capacity matches the 127-track limit that addTrack and createTrack enforce.
        this.tracks = new ArrayList<Track>(127);
        this.selectedTrack = 0;
        this.soloCount = 0;
        this.transport = new Transport();
        this.formatBuffer = new StringBuilder(10);
        this.formatter = new Formatter(this.formatBuffer, Locale.US);
        this.colorHelper = colorHelper;
        this.soundBank = soundBank;
        this.ticksPerBeat = Math.max(1, 48);
        this.ticksPerBar = this.ticksPerBeat * this.beatsPerBar;
    }

    /**
     * Returns a 1-based bar number that skips bar 0. Ticks 0..191 give bar 1 at 192 ticks per bar.
     * Tick -1 gives floor(-0.005) + 1 = 0, which is then lowered to -1, and tick -200 gives -2 + 1
     * = -1, lowered to -2. The bar just before bar 1 therefore reads -1.
     */
    final int getCurrentBarNumber() {
        int bar = (int)MathUtils.floor((float)this.playTick / this.ticksPerBar) + 1;
        if (bar <= 0) {
            --bar;
        }
        return bar;
    }

    /**
     * Returns the 1-based beat within the bar. Java's % keeps the sign of the dividend, so for
     * negative ticks the remainder is shifted up by one bar. Tick -50 gives 192 - 50 = 142, and
     * 142 / 48 = 2.96, so beat 3. At tick -192 the sum is a full 192, so the beat would be 5.
     * Math.min caps it at beatsPerBar, which is 4.
     */
    final int getCurrentBeat() {
        if (this.playTick < 0) {
            return Math.min((int)MathUtils.floor((float)(this.ticksPerBar + this.playTick % this.ticksPerBar) / this.ticksPerBeat) + 1, this.beatsPerBar);
        }
        return Math.min((int)MathUtils.floor((float)(this.playTick % this.ticksPerBar) / this.ticksPerBeat) + 1, this.beatsPerBar);
    }

    public final long getPlayPosition() {
        return this.length;
    }

    public final int getPlayTick() {
        return this.playTick;
    }

    /**
     * Returns loopStart, the same tick that seekToEndTick moves the play position to.
     */
    public final long getEndTick() {
        return this.loopStart;
    }

    /**
     * Counts tracks that have at least one selected step, not the total number of steps;
     * getSelectedStepCount gives the total.
     */
    public final int countTracksWithSelectedSteps() {
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            // size is read once before the loop. If the list shrinks while iterating, get throws
            // and that index is skipped rather than ending the whole count. Every loop over tracks
            // below uses this pattern.
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedSteps > 0) {
                ++n;
            }
        }
        return n;
    }

    public final int getNoteCount() {
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            n += track.notes.size();
        }
        return n;
    }

    public final int getSelectedStepCount() {
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            n += track.selectedSteps;
        }
        return n;
    }

    public final long getSelectedNoteCount() {
        long n = 0L;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            n += track.selectedNoteCount;
        }
        return n;
    }

    /**
     * Returns the earliest start among each track's first selected note. It starts from the song
     * length, so with no selected notes the result is the length itself.
     */
    public final long getSelectionStart() {
        long max = this.length;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedNoteCount > 0) {
                final Note firstSelectedNote = track.firstSelectedNote();
                if (firstSelectedNote != null && firstSelectedNote.start < max) {
                    max = firstSelectedNote.start;
                }
            }
        }
        return max;
    }

    /**
     * Returns the latest end (start + length) among each track's last selected note, or 0 when
     * nothing is selected.
     */
    public final long getSelectionEnd() {
        long max = 0L;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedNoteCount > 0) {
                final Note lastSelectedNote = track.lastSelectedNote();
                if (lastSelectedNote != null && lastSelectedNote.start + lastSelectedNote.length > max) {
                    max = lastSelectedNote.start + lastSelectedNote.length;
                }
            }
        }
        return max;
    }

    /**
     * Returns the lowest first-selected step index over all tracks. The starting value is barCount
     * - 1, so with no selection the result is barCount - 1, which is -1 for an empty song.
     */
    public final int getFirstSelectedStep() {
        int min = this.barCount - 1;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedSteps > 0) {
                final int step;
                if ((step = track.firstSelectedIndex()) >= min) {
                    continue;
                }
                min = step;
            }
        }
        return min;
    }

    /**
     * Returns the highest last-selected step index over all tracks, or 0 when none is selected.
     */
    public final int getLastSelectedStep() {
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedSteps > 0) {
                final int step;
                if ((step = track.lastSelectedIndex()) <= n) {
                    continue;
                }
                n = step;
            }
        }
        return n;
    }

    /**
     * Returns the position of the first track that has selected notes or steps. It returns 0 both
     * when that is the first track and when nothing is selected.
     */
    public final int getFirstSelectedTrackIndex() {
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedNoteCount > 0 || track.selectedSteps > 0) {
                return n;
            }
            ++n;
        }
        return 0;
    }

    /**
     * Returns the position of the last track that has selected notes or steps, or 0 when none has.
     */
    public final int getLastSelectedTrackIndex() {
        int last;
        int n = last = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedNoteCount > 0 || track.selectedSteps > 0) {
                last = n;
            }
            ++n;
        }
        return last;
    }

    /**
     * Converts ticks to seconds at the current tempo: at 120 BPM and 48 ticks per beat, 192 ticks
     * * 60 / (120 * 48) = 2.0 s.
     */
    public final float ticksToSeconds(final long n) {
        return n * 60.0f / (this.tempo * this.ticksPerBeat);
    }

    /**
     * Inverse of ticksToSeconds, truncated toward zero: 2.0 s at 120 BPM gives 120 * 2 * 48 / 60 =
     * 192 ticks.
     */
    public final long secondsToTicks(final float n) {
        return (long)(this.tempo * n * this.ticksPerBeat / 60.0f);
    }

    /**
     * Always sends the bar count and bar ticks to the transport. Tracks are refreshed only when
     * the whole-bar count differs from barCount; for example, a length of 768 at 192 ticks per bar
     * gives 4 bars.
     */
    private void updateBars() {
        this.transport.setBar((int)(this.length / this.ticksPerBar));
        this.transport.barTicks = this.ticksPerBar;
        if (this.length / this.ticksPerBar != this.barCount) {
            this.barCount = (int)(this.length / this.ticksPerBar);
            for (int i = 0, size = this.tracks.size(); i < size; ++i) {
                Track track;
                try {
                    track = this.tracks.get(i);
                }
                catch (IndexOutOfBoundsException ex) {
                    continue;
                }
                track.setCurrentBar(this.barCount);
                track.barTicks = this.ticksPerBar;
            }
        }
    }

    /**
     * Only the meter is changed here; the length in ticks stays as it is, so the bar count is
     * recomputed from the new bar size.
     */
    public final void setBeatsPerBar(final int beatsPerBar) {
        this.beatsPerBar = beatsPerBar;
        this.ticksPerBar = this.ticksPerBeat * this.beatsPerBar;
        this.updateBars();
    }

    /**
     * When the loop end sat exactly at the old length, it follows the new length; otherwise it is
     * only pulled in if it now lies past the end. Example: shrinking from 768 to 384 with loopEnd
     * 768 moves loopEnd to 384; a loopStart of 512 is then at or past loopEnd and becomes 384 -
     * 192 = 192.
     */
    public final void setLength(final long n) {
        final boolean atEnd = this.loopEnd == this.length;
        this.length = Math.min(n, 16777216L);
        if (atEnd) {
            this.setLoopEnd(this.length);
        }
        else if (this.loopEnd > this.length) {
            this.setLoopEnd(this.length);
        }
        if (this.loopStart >= this.loopEnd) {
            this.setLoopStart(this.loopEnd - this.ticksPerBar);
        }
        this.updateBars();
    }

    /**
     * Stores the tick and then resyncs every track and the transport to it; assigning playTick
     * directly skips the resync.
     */
    public final void setPlayTick(final int playTick) {
        this.playTick = playTick;
        this.syncPlayTick();
    }

    public final void setLoopStart(final long restartTick) {
        this.loopStart = restartTick;
        this.restartTick = restartTick;
    }

    public final void setLoopEnd(final long lengthLimit) {
        this.loopEnd = lengthLimit;
        this.lengthLimit = lengthLimit;
    }

    /**
     * Copies from the first track to the second. Volume is clamped to 0..1 and offset to 0..0.9.
     * The solo flag is copied without touching this song's soloCount; addTrack counts it if the
     * target is added afterwards.
     */
    public static void copyTrackSettings(final Track track, final Track track2) {
        if (track == null || track2 == null) {
            return;
        }
        track2.mode = track.mode;
        track2.setSource(track.source);
        track2.setPan(track.pan);
        track2.volume = MathUtils.clamp(0.0f, track.volume, 1.0f);
        track2.setAttack(track.attack);
        track2.setRelease(track.release);
        track2.offset = MathUtils.clamp(0.0f, track.offset, 0.9f);
        track2.snapMode = track.snapMode;
        track2.transpose = track.transpose;
        track2.muted = track.muted;
        track2.solo = track.solo;
    }

    /**
     * Copies each note of the first track with the Note copy constructor, then hands the whole
     * list to the second track in one addNotes call, so the two tracks hold separate Note objects.
     */
    public static void copyTrackNotes(final Track track, final Track track2) {
        if (track == null || track2 == null) {
            return;
        }
        final ArrayList<Note> list = new ArrayList<Note>();
        final Iterator iterator = track.notes.iterator();
        while (iterator.hasNext()) {
            list.add(new Note((Note)iterator.next()));
        }
        track2.addNotes(list);
    }

    /**
     * Rejects a 128th track. trackNumber is set to the new list size, which is the track's 1-based
     * position. The track also takes on the song's current bar count and bar ticks, so it matches
     * tracks that were added earlier.
     */
    final boolean addTrack(final Track track) {
        if (this.tracks.size() >= 127) {
            Log.e("XMS", "Song.addTrack: track limit reached");
            return false;
        }
        this.tracks.add(track);
        track.trackNumber = this.tracks.size();
        if (track.solo) {
            ++this.soloCount;
        }
        track.setCurrentBar(this.barCount);
        track.barTicks = this.ticksPerBar;
        return true;
    }

    /**
     * Moves the track at index i by n places, with the target clamped into the list. The early
     * return covers moves past either end, a zero offset and an i past the end. selectedTrack
     * follows the moved track, or shifts by one if the move crossed it. Example: five tracks,
     * selection at 2, moving track 0 by +3 gives target 3, and the selection becomes 1, where the
     * same track now sits. trackNumber values are left unchanged; renumberTracks rewrites them.
     */
    public final void moveTrack(final int i, final int n) {
        if ((i == 0 && n < 0) || (i == this.tracks.size() - 1 && n > 0) || n == 0 || i >= this.tracks.size()) {
            return;
        }
        final int target = MathUtils.clamp(0, i + n, this.tracks.size() - 1);
        boolean wasSelected = this.selectedTrack == i;
        final Track track = (Track)this.tracks.remove(i);
        this.tracks.add(target, track);
        if (wasSelected) {
            this.selectedTrack = target;
        }
        else if (i < this.selectedTrack && this.selectedTrack <= target) {
            --this.selectedTrack;
        }
        else if (target <= this.selectedTrack && this.selectedTrack < i) {
            ++this.selectedTrack;
        }
    }

    /**
     * Before the track leaves the list, the native player is told to stop every source for the
     * track's serial at once. Tracks after it then have their trackNumber lowered by one.
     * selectedTrack is not adjusted here; removeMarkedTracks does that for its own removals.
     */
    public final void removeTrack(final int n) {
        if (n >= this.tracks.size()) {
            return;
        }
        Track track = null;
        try {
            track = this.tracks.get(n);
        }
        catch (IndexOutOfBoundsException ex) {}
        if (track == null) {
            return;
        }
        if (track.solo) {
            --this.soloCount;
        }
        Jni.Xound.getInstance().player.stopSources(track.serial, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.StopNow);
        this.tracks.remove(n);
        for (int index = n, size = this.tracks.size(); index < size; ++index) {
            try {
                --this.tracks.get(index).trackNumber;
            }
            catch (IndexOutOfBoundsException ex2) {}
        }
    }

    /**
     * First copies each track's active flag into an array, so the flags stay fixed while tracks
     * are removed.
     */
    public final void removeMarkedTracks() {
        final boolean[] array = new boolean[this.tracks.size()];
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            array[n] = track.active;
            ++n;
        }
        // index is the current list position. After a removal the next track slides into that
        // index, so index moves forward only for kept tracks. Example: flags [F, T, T, F] with
        // selection 3 remove positions 1 and 1 again, and the selection steps 3 → 2 → 1, still on
        // the same track. If the removed index is the selected one, the selection resets to 0.
        int index = 0;
        for (int length = array.length, j = 0; j < length; ++j) {
            if (array[j]) {
                this.removeTrack(index);
                if (index == this.selectedTrack) {
                    this.selectedTrack = 0;
                }
                else if (index < this.selectedTrack && this.selectedTrack > 0) {
                    --this.selectedTrack;
                }
            } else {
                ++index;
            }
        }
    }

    /**
     * Builds a track at the song's ticksPerBeat with instrument id 100 as its source. When that
     * source exists, attack and release are taken from its zoomY and panX. It returns null at the
     * 127-track limit or if addTrack refuses the track.
     */
    final Track createTrack() {
        if (this.tracks.size() >= 127) {
            return null;
        }
        final Track track = new Track(this.ticksPerBeat);
        track.trackNumber = this.tracks.size() + 1;
        track.setSource(this.soundBank.findInstrumentById(100L));
        if (track.source != null) {
            track.setAttack(track.source.zoomY);
            track.setRelease(track.source.panX);
        }
        Hsv hsv = new Hsv();
        // The first track gets a fixed colour. Later tracks take the hue of the last track, add
        // 0.1 and wrap it within 0..0.8: a previous hue of 0.75 becomes 0.85 and then 0.05.
        // Saturation and value are reset to 0.8 and 0.66 each time.
        if (this.tracks.size() == 0) {
            hsv.hue = 0.5f;
            hsv.saturation = 0.8f;
            hsv.value = 0.66f;
        }
        else {
            // Next color: the previous track's hue shifted by 0.1
            hsv = Painter.rgbToHsv(this.tracks.get(this.tracks.size() - 1).color);
            hsv.saturation = 0.8f;
            hsv.value = 0.66f;
            hsv.hue += 0.1f;
            if (hsv.hue > 0.8f) {
                hsv.hue -= 0.8f;
            }
            else if (hsv.hue < 0.0) {
                hsv.hue += 0.8f;
            }
        }
        track.color = Painter.hsvToRgb(hsv);
        if (!this.addTrack(track)) {
            return null;
        }
        return track;
    }

    /**
     * Rewrites trackNumber as each track's 1-based list position, restoring the numbering after
     * moves or bulk removals.
     */
    public final void renumberTracks() {
        int trackNumber = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            ++trackNumber;
            track.trackNumber = trackNumber;
        }
    }

    /**
     * Refreshes the note flags and then reseeks this one track to the play tick, so its playback
     * state reflects the edit. An index outside the list does nothing.
     */
    public final void refreshTrack(final int n) {
        Track track = null;
        try {
            track = this.tracks.get(n);
        }
        catch (IndexOutOfBoundsException ex) {}
        if (track == null) {
            return;
        }
        track.refreshNoteFlags(false);
        track.seekTo((long)this.playTick);
    }

    /**
     * Only this track is reseeked. Muting a soloed track also clears its solo and lowers
     * soloCount, so a track is never counted as solo while it is muted.
     */
    public final void toggleMute(final int n) {
        Track track;
        try {
            track = this.tracks.get(n);
        }
        catch (IndexOutOfBoundsException ex) {
            return;
        }
        track.muted = !track.muted;
        track.seekTo((long)this.playTick);
        if (track.solo && track.muted) {
            track.solo = false;
            --this.soloCount;
        }
    }

    /**
     * Soloing a muted track unmutes it. Unlike toggleMute, this resyncs all tracks and the
     * transport.
     */
    public final void toggleSolo(final int n) {
        Track track;
        try {
            track = this.tracks.get(n);
        }
        catch (IndexOutOfBoundsException ex) {
            return;
        }
        track.solo = !track.solo;
        this.soloCount += (track.solo ? 1 : -1);
        if (track.solo && track.muted) {
            track.muted = false;
        }
        this.syncPlayTick();
    }

    /**
     * A selectedTrack outside the list falls back to track 0. With no tracks at all, the exception
     * is caught and null is returned.
     */
    public final Track getSelectedTrack() {
        Track track = null;
        try {
            if (this.selectedTrack < 0 || this.selectedTrack >= this.tracks.size()) {
                track = this.tracks.get(0);
            }
            else {
                track = this.tracks.get(this.selectedTrack);
            }
        }
        catch (IndexOutOfBoundsException ex) {}
        return track;
    }

    /**
     * Only 1 and 2 are accepted. The search for a track whose lastIndex equals n holds the lock on
     * this song. If none matches, n = 1 falls back to the selected track, while n = 2 returns
     * null.
     */
    public final Track getTrackByLastIndex(final int n) {
        if (n == 0 || n > 2) {
            return null;
        }
        synchronized (this) {
            for (int i = 0; i < this.tracks.size(); ++i) {
                if (this.tracks.get(i).lastIndex == n) {
                    return this.tracks.get(i);
                }
            }
        }
        if (n == 1) {
            return this.getSelectedTrack();
        }
        return null;
    }

    /**
     * The length starts at one bar and grows to the latest note end on any track. An empty note
     * set makes last() throw NoSuchElementException, which is caught so empty tracks are skipped.
     * The last automation point's tick can extend the length further.
     */
    public final long computeSongLength() {
        long n = this.ticksPerBar;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            try {
                final Note last = track.notes.last();
                final long end = last.start + last.length;
                if (end > n) {
                    n = end;
                }
            }
            catch (NoSuchElementException ex2) {}
        }
        if (((AutomationPoint[])this.transport.points).length > 0 && ((AutomationPoint[])this.transport.points)[((AutomationPoint[])this.transport.points).length - 1].tick > n) {
            n = ((AutomationPoint[])this.transport.points)[((AutomationPoint[])this.transport.points).length - 1].tick;
        }
        // The cap is applied before rounding up, so the result can exceed 16777216 by less than a
        // bar; setLength caps it again. Example of the rounding: a last note ending at 500 gives
        // ceil(500 / 192) = 3 bars, which is 576 ticks.
        if (n >= 16777216L) {
            n = 16777216L;
        }
        // Round up to a whole bar
        return (long)MathUtils.ceil((float)n / this.ticksPerBar) * this.ticksPerBar;
    }

    /**
     * Returns true when no track holds a note, including when there are no tracks.
     */
    public final boolean isEmpty() {
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (!track.notes.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts instrument-mode tracks whose source is of the standard instrument type.
     */
    public final int countStandardInstrumentTracks() {
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.mode == TrackType.INSTRUMENT && track.source.firstIndex == InstrumentTypes.STANDARD) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Used by exportMidi, which writes only instrument tracks and so leaves audio tracks out of
     * the header's track count.
     */
    private int countAudioTracks() {
        int n = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.mode == TrackType.AUDIO) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Returns 0-based list positions of audio tracks, plus inactive tracks whose source is not of
     * the standard type.
     */
    public final Set getNonStandardTrackIndices() {
        final HashSet<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < this.tracks.size(); ++i) {
            if (this.tracks.get(i).mode == TrackType.AUDIO) {
                set.add(i);
            }
            else if (!this.tracks.get(i).active && this.tracks.get(i).source.firstIndex != InstrumentTypes.STANDARD) {
                set.add(i);
            }
        }
        return set;
    }

    /**
     * Matches by comparing path strings exactly, so the same file reached through a different path
     * string does not count as used.
     */
    public final boolean usesAudioFile(final File file) {
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.mode == TrackType.AUDIO && track.sound != null && track.sound.getPath().equals(file.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the point to the transport's pendingPoints list, not to the points array that
     * computeSongLength reads. Capacity grows in steps of 64: it is reserved for 64 on the first
     * point, then raised to 128 when the 65th arrives, and so on.
     */
    public final void addAutomationPoint(final int n, final float n2, final float n3) {
        final AutomationPoint automationPoint = new AutomationPoint();
        automationPoint.tick = n;
        automationPoint.value = n2;
        automationPoint.curve = n3;
        final Transport transport = this.transport;
        final int size = transport.pendingPoints.size();
        if (size == 0) {
            transport.pendingPoints.ensureCapacity(64);
        }
        else if (size % 64 == 0) {
            transport.pendingPoints.ensureCapacity(transport.pendingPoints.size() + 64);
        }
        transport.pendingPoints.add(automationPoint);
    }

    /**
     * When b is false the length only grows. Example: with length 768 and 576 computed, nothing
     * changes and false is returned; with b true it shrinks to 576.
     */
    final boolean updateSongLength(final boolean b) {
        final long t = this.computeSongLength();
        if (b || t >= this.length) {
            this.setLength(t);
            return true;
        }
        return false;
    }

    public final void rewind() {
        this.playTick = 0;
        this.syncPlayTick();
    }

    /**
     * Moves to loopStart, the same tick that getEndTick returns.
     */
    public final void seekToEndTick() {
        this.playTick = (int)this.loopStart;
        this.syncPlayTick();
    }

    /**
     * Moves to restartTick, which setLoopStart sets together with loopStart.
     */
    public final void seekToRestart() {
        this.playTick = (int)this.restartTick;
        this.syncPlayTick();
    }

    /**
     * Negative ticks are clamped to 0 for the tracks and the transport, while playTick itself
     * keeps its value, so bar and beat can still read negative. A NullPointerException ends the
     * track loop early, but the transport is still seeked.
     */
    public final void syncPlayTick() {
        final int max = Math.max(0, this.playTick);
        try {
            for (int i = 0, size = this.tracks.size(); i < size; ++i) {
                Track track;
                try {
                    track = this.tracks.get(i);
                }
                catch (IndexOutOfBoundsException ex) {
                    continue;
                }
                track.seekTo((long)max);
            }
        }
        catch (NullPointerException ex2) {}
        if (this.transport != null) {
            this.transport.seekTo(max);
        }
    }

    public final void resetPlayback() {
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            track.resetPlayback();
        }
        this.transport.resetPlayback();
    }

    /**
     * Moves the selected steps of every track by n track positions. The first pass finds the first
     * and last track with selected steps. The function returns true for any non-zero n, even when
     * the move would leave the list and nothing is moved.
     */
    final boolean shiftSelectionBetweenTracks(final int n) {
        if (n == 0) {
            return false;
        }
        int index = this.tracks.size() - 1;
        int lastIndex = 0;
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            try {
                if (this.tracks.get(i).selectedSteps > 0) {
                    if (i < index) {
                        index = i;
                    }
                    if (i > lastIndex) {
                        lastIndex = i;
                    }
                }
            }
            catch (IndexOutOfBoundsException ex) {}
        }
        // The move is allowed only if lastIndex + n stays in the list: with five tracks and
        // lastIndex 3, n = 1 passes and n = 2 does not. The walk goes from the bottom up, so a
        // selection moved into track j + n is never picked up and moved a second time.
        if (n > 0 && n < this.tracks.size() - lastIndex) {
            for (int j = lastIndex; j >= index; --j) {
                Track track2;
                try {
                    track2 = this.tracks.get(j);
                }
                catch (IndexOutOfBoundsException ex2) {
                    continue;
                }
                if (track2.selectedSteps > 0) {
                    track2.moveSelectionTo(this.tracks.get(j + n));
                }
            }
        }
        else if (n < 0 && index + 1 + n > 0) {
            for (int j = index; j <= lastIndex; ++j) {
                Track track3;
                try {
                    track3 = this.tracks.get(j);
                }
                catch (IndexOutOfBoundsException ex3) {
                    continue;
                }
                if (track3.selectedSteps > 0) {
                    Track track4;
                    try {
                        track4 = this.tracks.get(j + n);
                    }
                    catch (IndexOutOfBoundsException ex4) {
                        continue;
                    }
                    track3.moveSelectionTo(track4);
                }
            }
        }
        return true;
    }

    /**
     * Each track's shift is limited so its first selected note cannot go before tick 0. Example: a
     * first note at 96 with n = -200 shifts that track by -96, so tracks can move by different
     * amounts. A track whose first selected note is already at 0 is skipped for negative n.
     */
    public final void shiftSelectedNotes(final long n) {
        if (n == 0L) {
            return;
        }
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedNoteCount > 0) {
                long shift = -track.firstSelectedNote().start;
                if (n >= shift) {
                    shift = n;
                }
                if (shift != 0L) {
                    track.nudge(shift);
                    track.refreshNoteFlags(false);
                }
            }
        }
        // Only grows the song when the moved selection now ends past the length.
        if (this.getSelectionEnd() > this.length) {
            this.updateSongLength(false);
        }
    }

    /**
     * Each track with a selection is quantized, then the song length is refitted and the track is
     * reseeked, one track at a time.
     */
    public final void quantizeSelected(final float n, final boolean b, final float n2) {
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.selectedNoteCount != 0) {
                track.quantizeSelected(n, b, n2);
                this.updateSongLength(false);
                track.seekTo((long)this.playTick);
            }
        }
    }

    /**
     * Parses a Standard MIDI File into new tracks appended after the existing size tracks; MIDI
     * channel c maps to track size + c. Header problems and I/O errors give Error. A structural
     * problem inside a chunk gives DamagedFile and stops parsing. Parsed tracks are still cleaned
     * up and kept in that case, but not after Error.
     */
    public final LoadResult importMidi(final RandomAccessFile randomAccessFile) {
        final int size = this.tracks.size();
        LoadResult result = LoadResult.Success;
        // Holds the one or two data bytes of the current channel event.
        final int[] array = new int[2];
        float timeScale = 1.0f;
        try {
            final MidiFile midiFile = new MidiFile(randomAccessFile);
            // A bad header sets Error but does not return. Tracks are still created below, and the
            // track loop then stops on its first pass.
            if (!midiFile.readFourCc().equals("MThd")) {
                Log.e("XMS", "Error MIDI: incorrect MThd header");
                result = LoadResult.Error;
            }
            final long headerLength = midiFile.readInt();
            if (headerLength != 6L) {
                Log.e("XMS", String.format("Error MIDI: incorrect header length (%d instead of 6)", headerLength));
                result = LoadResult.Error;
            }
            final int format = midiFile.readShort();
            if (format > 1) {
                Log.e("XMS", String.format("Error MIDI: wrong format %d (cannot parse format 2 files)", format));
                result = LoadResult.Error;
            }
            final int trackCount = midiFile.readShort();
            // Converts the file's ticks per quarter note to this song's 48: a file division of 96
            // gives 0.5, and track times are multiplied by it at the end.
            timeScale = 48.0f / midiFile.readShort();
            // The loop is inclusive, so trackCount + 1 tracks are requested: a file with 3 tracks
            // creates 4, fewer if the 127 limit is reached.
            for (int i = size; i <= size + trackCount; ++i) {
                this.createTrack();
            }
            boolean trackEnded = false;
            boolean timeSignatureRead = false;
            boolean tempoRead = false;
            // Pitch-bend range in semitones, starting at the MIDI default of 2 until an RPN 0
            // sequence changes it.
            int bendRange = 2;
            // Progress of the RPN 0 (pitch bend range) sequence: 2 after CC 101, 4 after CC 100
            int rpnState = 0;
            // The last channel seen; it carries over from one chunk to the next.
            int channel = 0;
            for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                if (midiFile.endOfFile) {
                    Log.e("XMS", String.format("Error MIDI: unexpected end of file before track %d", trackIndex));
                    result = LoadResult.DamagedFile;
                    break;
                }
                if (result != LoadResult.Success) {
                    break;
                }
                // In format 1 the first track only holds tempo and meta events
                boolean tempoTrack = format == 1 && trackIndex == 0;
                // Data bytes are cleared for each chunk, so a running-status event at the start of
                // a chunk does not inherit bytes from the previous one.
                array[1] = 0;
                array[0] = 0;
                final String fourCc = midiFile.readFourCc();
                final long chunkLength = midiFile.readInt();
                midiFile.remaining = chunkLength;
                // A chunk length of 100000000 or more is taken as damage rather than read.
                if (chunkLength >= 100000000L) {
                    Log.e("XMS", String.format("Error MIDI: invalid chunk length (%d) on track %d", chunkLength, trackIndex));
                    result = LoadResult.DamagedFile;
                    break;
                }
                if (fourCc.equals("MTrk")) {
                    Track track = null;
                    boolean panRead = false;
                    boolean volumeRead = false;
                    int runningStatus = 0;
                    long time = 0L;
                    boolean instrumentSet = false;
                    // In format 1, the first chunk gets no track until a channel event appears.
                    // Otherwise, a chunk that follows an end-of-track meta event gets a freshly
                    // created track, and any other chunk reuses the track of the current channel.
                    if (!tempoTrack) {
                        if (trackEnded) {
                            track = this.createTrack();
                        }
                        else {
                            for (int j = this.tracks.size(); j <= size + channel; ++j) {
                                this.createTrack();
                            }
                            track = this.tracks.get(size + channel);
                        }
                        // A track whose source id is still 100 or 73 counts as having no chosen
                        // instrument and is given instrument 73. Only after a real program change
                        // does instrumentSet block later ones.
                        instrumentSet = track.sourceLength != 100L && track.sourceLength != 73L;
                        if (!instrumentSet) {
                            track.setSource(this.soundBank.findInstrumentById(73L));
                        }
                        trackEnded = false;
                    }
                    while (midiFile.remaining > 0L && !midiFile.endOfFile && result == LoadResult.Success) {
                        // Delta times accumulate into an absolute tick count within the chunk.
                        time = midiFile.readVarLength() + time;
                        int status = midiFile.readByte();
                        int dataIndex;
                        // A byte with the high bit set is a status byte. A byte without it is
                        // running status: the byte is already the first data byte, and the
                        // previous status is reused.
                        if ((status & 0x80) != 0x0) {
                            dataIndex = 0;
                        }
                        else {
                            array[0] = status;
                            dataIndex = 1;
                            status = runningStatus;
                        }
                        int dataLength;
                        // Status 240 and above is SysEx or meta and is read by its own length
                        // below. 192..223 (program change and channel pressure) carry one data
                        // byte, and every other channel event carries two.
                        if (status >= 240) {
                            dataLength = -1;
                        }
                        else if (status >= 192 && status < 224) {
                            dataLength = 1;
                        }
                        else {
                            dataLength = 2;
                        }
                        for (int k = dataLength - dataIndex; k > 0; --k, ++dataIndex) {
                            array[dataIndex] = midiFile.readByte();
                        }
                        if (midiFile.endOfFile) {
                            Log.e("XMS", String.format("Error MIDI: unexpected end of file at track %d (rest length should be %d)", trackIndex, midiFile.remaining));
                            result = LoadResult.DamagedFile;
                            break;
                        }
                        // Channel events select the track for their channel, creating tracks up to
                        // it when needed. Channel index 9, which is MIDI channel 10, gets the drum
                        // instrument 100: status 0x99 lands on track size + 9 with source 100.
                        if (dataLength >= 0) {
                            final int eventChannel = status & 0xF;
                            if (eventChannel != channel) {
                                for (int l = this.tracks.size(); l <= size + eventChannel; ++l) {
                                    this.createTrack();
                                }
                                track = this.tracks.get(size + eventChannel);
                                instrumentSet = track.sourceLength != 100L && track.sourceLength != 73L;
                                if (!instrumentSet) {
                                    track.setSource(this.soundBank.findInstrumentById(73L));
                                }
                                if (eventChannel + 1 == 10) {
                                    track.setSource(this.soundBank.findInstrumentById(100L));
                                    instrumentSet = true;
                                }
                            }
                            if (track == null) {
                                track = this.createTrack();
                            }
                            channel = eventChannel;
                            // Once a channel event appears, even the first chunk of a format 1
                            // file counts as a normal track, so it is not removed at the end of
                            // the chunk.
                            tempoTrack = false;
                        }
                        switch (status & 0xF0) {
                            case 128: {
                                // Pitches are stored 24 lower whenever that stays at 0 or above,
                                // so MIDI key 60 becomes 36; exportMidi adds the 24 back.
                                if (array[0] - 24 >= 0) {
                                    array[0] -= 24;
                                }
                                track.addNoteOffEvent(array[0], time);
                                break;
                            }
                            case 144: {
                                if (array[0] - 24 >= 0) {
                                    array[0] -= 24;
                                }
                                // A note-on with velocity 0 is treated as a note-off, as MIDI
                                // allows.
                                if (array[1] == 0) {
                                    track.addNoteOffEvent(array[0], time);
                                    break;
                                }
                                track.addNoteOnEvent(array[0], time, array[1]);
                                break;
                            }
                            case 160: {
                                break;
                            }
                            case 176: {
                                // Only the first volume and first pan controller in each chunk
                                // apply. Volume maps as (v + 1) / 128, so 127 becomes 1.0. Pan
                                // maps as (v + 1) / 64 - 1, so 63 becomes 0.0 and 127 becomes 1.0.
                                if (array[0] == 7 && !volumeRead) {
                                    track.volume = (array[1] + 1) / 128.0f;
                                    volumeRead = true;
                                }
                                else if (array[0] == 10 && !panRead) {
                                    track.setPan((array[1] + 1) / 64.0f - 1.0f);
                                    panRead = true;
                                }
                                else if (array[0] == 101 && array[1] == 0) {
                                    rpnState = 2;
                                }
                                else if (array[0] == 100 && array[1] == 0 && rpnState == 2) {
                                    rpnState = 4;
                                }
                                else if (array[0] == 6 && rpnState == 4) {
                                    bendRange = (int)MathUtils.clamp(1.0f, array[1], 24.0f);
                                    rpnState = 0;
                                }
                                break;
                            }
                            case 192: {
                                // A program change is ignored once the track has an instrument,
                                // except in format 0 files, where it always applies.
                                if (instrumentSet && format != 0) {
                                    break;
                                }
                                final InstrumentManager soundBank = this.soundBank;
                                // Program numbers are read 1-based. Pass k compares keys[k] of
                                // each enabled instrument that has keys, and maxKeys grows as
                                // longer key arrays are seen, so later passes reach deeper
                                // positions. The first match wins. With no match the result is
                                // instrument 73, and with an empty bank it is null.
                                final int program = array[0] + 1;
                                ClipTrack instrument;
                                search: {
                                    if (soundBank.instruments.size() != 0) {
                                        int maxKeys = 1;
                                        for (int keyIndex = 0; keyIndex < maxKeys; ++keyIndex) {
                                            final Iterator iterator = soundBank.instruments.iterator();
                                            while (iterator.hasNext()) {
                                                instrument = (ClipTrack)iterator.next();
                                                if (instrument.keys != null && instrument.enabled) {
                                                    final int length = instrument.keys.length;
                                                    if (length > maxKeys) {
                                                        maxKeys = length;
                                                    }
                                                    if (length > keyIndex && instrument.keys[keyIndex] == program) {
                                                        break search;
                                                    }
                                                }
                                            }
                                        }
                                        instrument = soundBank.findInstrumentById(73L);
                                    }
                                    else {
                                        instrument = null;
                                    }
                                }
                                track.setSource(instrument);
                                instrumentSet = true;
                                break;
                            }
                            case 208: {
                                break;
                            }
                            case 224: {
                                // Rescales the 14-bit bend from the file's range to the
                                // 24-semitone range stored internally. With range 2, a raw value
                                // of 16383 gives 8191 * 2 / 24 + 8192 = 8874.
                                track.addControlEvent((int)(((array[0] | array[1] << 7) - 8192) * bendRange / 24.0f + 8192.0f), time);
                                break;
                            }
                            case 240: {
                                // SysEx (240) and escape (247) events are skipped by their length
                                // prefix.
                                if (status == 240 || status == 247) {
                                    final long varLength = midiFile.readVarLength();
                                    for (long skipped = 0L; skipped < varLength; ++skipped) {
                                        midiFile.readByte();
                                    }
                                    break;
                                }
                                if (status != 255) {
                                    Log.e("XMS", String.format("Error MIDI: illegal SysEx type %d on track %d", status, trackIndex));
                                    result = LoadResult.DamagedFile;
                                    break;
                                }
                                final int metaType = midiFile.readByte();
                                final long metaVarLength = midiFile.readVarLength();
                                // A meta event's length must fit in what remains of the chunk.
                                if (metaVarLength < 0L || metaVarLength > midiFile.remaining) {
                                    Log.e("XMS", String.format("Error MIDI: invalid meta event length (%d) on track %d", metaVarLength, trackIndex));
                                    result = LoadResult.DamagedFile;
                                    break;
                                }
                                final int metaLength = (int)metaVarLength;
                                final int[] metaData = new int[metaLength];
                                for (int m = 0; m < metaLength; ++m) {
                                    metaData[m] = midiFile.readByte();
                                }
                                switch (metaType) {
                                    case 0: {
                                        if (metaLength != 2) {
                                            Log.e("XMS", String.format("Error MIDI: wrong length %d of meta event: sequence number on track %d", metaLength, trackIndex));
                                            result = LoadResult.DamagedFile;
                                        }
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7: {
                                        break;
                                    }
                                    case 32: {
                                        if (metaLength != 1) {
                                            Log.e("XMS", String.format("Error MIDI: wrong length of meta event: channel change (on track %d)", trackIndex));
                                            result = LoadResult.DamagedFile;
                                            break;
                                        }
                                        // In format 0, a channel prefix switches the current track
                                        // to that channel's track; in format 1, a prefix of
                                        // channel 10 only gives the current track drums.
                                        channel = metaData[0];
                                        if (format == 0) {
                                            for (int n18 = this.tracks.size(); n18 <= size + channel; ++n18) {
                                                this.createTrack();
                                            }
                                            track = this.tracks.get(size + channel);
                                            break;
                                        }
                                        if (channel + 1 == 10) {
                                            track.setSource(this.soundBank.findInstrumentById(100L));
                                            instrumentSet = true;
                                        }
                                        break;
                                    }
                                    case 47: {
                                        if (metaLength != 0) {
                                            Log.e("XMS", String.format("Error MIDI: wrong length of meta event: end of track %d", trackIndex));
                                            result = LoadResult.DamagedFile;
                                        }
                                        else if (midiFile.remaining > 0L) {
                                            Log.e("XMS", String.format("Error MIDI: track %d length was inaccurate", trackIndex + 1));
                                            result = LoadResult.DamagedFile;
                                        }
                                        trackEnded = true;
                                        break;
                                    }
                                    case 81: {
                                        if (metaLength != 3) {
                                            Log.e("XMS", String.format("Error MIDI: wrong length of meta event: tempo (on track %d)", trackIndex));
                                            result = LoadResult.DamagedFile;
                                            break;
                                        }
                                        if (!tempoRead) {
                                            // The tempo event gives microseconds per quarter note,
                                            // so 500000 becomes 60000000 / 500000 = 120 BPM. Only
                                            // the first tempo is used, and any value outside
                                            // 20..240 BPM falls back to 120.
                                            this.tempo = 60000000.0f / MidiFile.packFourBytes(0, metaData[0], metaData[1], metaData[2]);
                                            if (this.tempo < 20.0f || this.tempo > 240.0f) {
                                                this.tempo = 120.0f;
                                            }
                                            tempoRead = true;
                                        }
                                        break;
                                    }
                                    case 84: {
                                        if (metaLength != 5) {
                                            Log.e("XMS", String.format("Error MIDI: wrong length of meta event: SMPTE (on track %d)", trackIndex));
                                            result = LoadResult.DamagedFile;
                                        }
                                        break;
                                    }
                                    case 88: {
                                        if (metaLength < 2) {
                                            Log.e("XMS", String.format("Error MIDI: wrong length of meta event: time signature (on track %d)", trackIndex));
                                            result = LoadResult.DamagedFile;
                                            break;
                                        }
                                        if (!timeSignatureRead) {
                                            // The denominator is stored as a power of two.
                                            // Exponent 2, a quarter note, is taken as given; other
                                            // denominators are converted to quarter beats, so 6/8
                                            // gives 6 * 4 / 8 = 3. Results outside 3..6 fall back
                                            // to 4, so 2/4 becomes 4. ticksPerBar is set directly
                                            // here, and updateBars runs later through
                                            // updateSongLength.
                                            this.beatsPerBar = metaData[0];
                                            if (metaData[1] != 2) {
                                                this.beatsPerBar = (int)(this.beatsPerBar * 4.0 / Math.pow(2.0, metaData[1]));
                                            }
                                            if (this.beatsPerBar < 3 || this.beatsPerBar > 6) {
                                                this.beatsPerBar = 4;
                                            }
                                            this.ticksPerBar = this.ticksPerBeat * this.beatsPerBar;
                                            timeSignatureRead = true;
                                        }
                                        break;
                                    }
                                    case 89: {
                                        if (metaLength != 2) {
                                            Log.e("XMS", String.format("Error MIDI: wrong length of meta event: key signature (on track %d)", trackIndex));
                                            result = LoadResult.DamagedFile;
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                // This is also reached when a data byte arrives with no earlier
                                // status, since status then stays 0.
                                Log.e("XMS", String.format("Error MIDI: illegal status %d (on track %d)", status & 0xF0, trackIndex));
                                result = LoadResult.DamagedFile;
                                break;
                            }
                        }
                        runningStatus = status;
                    }
                    // A format 1 first chunk that never had a channel event removes the last track
                    // in the list.
                    if (tempoTrack && format != 0) {
                        this.removeTrack(this.tracks.size() - 1);
                    }
                    else if (result != LoadResult.Success) {
                        break;
                    }
                }
                else {
                    // Chunks other than MTrk are skipped byte by byte.
                    for (long skipped = 0L; skipped < chunkLength; ++skipped) {
                        midiFile.readByte();
                    }
                }
            }
        }
        catch (IOException ex) {
            result = LoadResult.Error;
            Log.e("XMS", String.format("Error reading MIDI file: %s", ex.getMessage()));
        }
        // This cleanup also runs after DamagedFile, so everything parsed up to the damage is kept.
        if (result != LoadResult.Error) {
            // Drop imported tracks without any note-on event
            int index = 0;
            final Iterator iterator = this.tracks.iterator();
            while (iterator.hasNext()) {
                final Track track = (Track)iterator.next();
                if (index >= size) {
                    // Removal goes through the iterator and skips removeTrack, so solo accounting
                    // and stopping the track's native sources are done here directly.
                    if (track.events.size() == 0 || track.countEvents(EventKind.NOTE_ON) == 0) {
                        if (track.solo) {
                            --this.soloCount;
                        }
                        Jni.Xound.getInstance().player.stopSources(track.serial, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.StopNow);
                        iterator.remove();
                    }
                }
                ++index;
            }
            for (int i = size, size2 = this.tracks.size(); i < size2; ++i) {
                Track track2;
                try {
                    track2 = this.tracks.get(i);
                }
                catch (IndexOutOfBoundsException ex2) {
                    continue;
                }
                // Each new track takes attack and release from its instrument, sustain on,
                // auto-bend off and a 2-semitone bend range. Its recorded events are then
                // committed and rescaled to 48 ticks per beat.
                track2.setAttack(track2.source.zoomY);
                track2.setRelease(track2.source.panX);
                track2.sustain = true;
                track2.autoBend = false;
                track2.bendRange = 2.0f;
                track2.commitEvents();
                track2.refreshNoteFlags(false);
                if (timeScale != 1.0f) {
                    track2.scaleTimes(timeScale);
                }
                // Reports progress as a fraction of the track list: 2 existing plus 3 imported
                // tracks fire 0.6, 0.8 and 1.0.
                Events.floatEvent27.value = (i + 1.0f) / this.tracks.size();
                Events.floatEvent27.fire();
            }
            this.replaceMissingInstruments();
            this.renumberTracks();
            // The length is reset to one bar before refitting, because updateSongLength(false)
            // only grows; the song then fits the imported notes instead of the old length.
            this.length = this.ticksPerBar;
            this.updateSongLength(false);
            // Only an import into an empty song sets the loop to cover the whole song.
            if (size == 0) {
                this.setLoopStart(0L);
                this.loopEnd = this.length;
            }
        }
        return result;
    }

    /**
     * Truncates or creates the file, then writes a header counting only non-audio tracks, a tempo
     * track with tempo, meter and name, and one track per instrument track. Files are written at
     * 48 ticks per beat.
     */
    public final LoadResult exportMidi(final File file) {
        final LoadResult error = LoadResult.Error;
        LoadResult result;
        try {
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            try {
                randomAccessFile.setLength(0L);
                final MidiFile midiFile = new MidiFile(randomAccessFile);
                midiFile.writeHeader(this.tracks.size() - this.countAudioTracks(), this.ticksPerBeat);
                midiFile.writeTempoTrack(this.tempo, this.beatsPerBar, this.name);
                int n = 0;
                for (int i = 0, size = this.tracks.size(); i < size; ++i) {
                    Track track;
                    try {
                        track = this.tracks.get(i);
                    }
                    catch (IndexOutOfBoundsException ex) {
                        continue;
                    }
                    if (track.mode == TrackType.INSTRUMENT) {
                        midiFile.beginTrack(track.source.label, track.source.label);
                        // Channel 10 is reserved for drums
                        if (n + 1 < 10) {
                            midiFile.channel = n + 1;
                        }
                        else if (n + 1 < 15) {
                            midiFile.channel = Math.min(n + 2, 16);
                        }
                        if (track.source.keys != null && track.source.keys.length > 0) {
                            midiFile.programChange(track.source.keys[0]);
                        }
                        // Controller values: volume 0.5 gives 64, pan 0 gives 64, and release 0.05
                        // or attack 0.05 gives 6. Release and attack are capped at 128.
                        midiFile.controlChange(7, (int)(track.volume * 127.0f + 1.0f));
                        midiFile.controlChange(10, (int)((track.pan + 1.0f) * 63.0f + 1.0f));
                        midiFile.controlChange(72, (int)Math.min(track.release * 100.0f + 1.0f, 128.0f));
                        midiFile.controlChange(73, (int)Math.min(track.attack * 100.0f + 1.0f, 128.0f));
                        if (!track.notes.isEmpty()) {
                            for (final EditEvent editEvent : (ArrayList<EditEvent>)track.buildEventList()) {
                                midiFile.advanceTo(editEvent.time);
                                if (editEvent.kind == EventKind.PITCH_BEND) {
                                    // Converts the internal 24-semitone bend back to a 2-semitone
                                    // range by multiplying the offset by 12. Magnitudes above 8191
                                    // are pinned to ±8191: internal 8874 gives 682 * 12 = 8184,
                                    // which becomes 16376 and is written as a low 7 bits then high
                                    // 7 bits.
                                    int bend = (int)((editEvent.value - 8192) * 24.0f / 2.0f);
                                    if (Math.abs(bend) > 8191) {
                                        bend = ((bend < 0) ? -1 : 1) * 16383 / 2;
                                    }
                                    final int bendValue = bend + 8192;
                                    midiFile.writeByte(midiFile.channel - 1 | 0xE0);
                                    midiFile.file.writeByte(bendValue & 0x7F);
                                    midiFile.file.writeByte(bendValue >> 7);
                                }
                                else {
                                    // Undoes the 24-key shift from importMidi. Note-offs are
                                    // written with velocity 64, and event kinds other than
                                    // note-on, note-off and pitch bend are skipped.
                                    final int pitch = editEvent.key + 24;
                                    if (editEvent.kind == EventKind.NOTE_ON) {
                                        final int velocity = editEvent.value;
                                        midiFile.writeByte(midiFile.channel - 1 | 0x90);
                                        midiFile.writeByte(pitch);
                                        midiFile.writeByte(velocity);
                                    }
                                    else {
                                        if (editEvent.kind != EventKind.NOTE_OFF) {
                                            continue;
                                        }
                                        midiFile.writeByte(midiFile.channel - 1 | 0x80);
                                        midiFile.writeByte(pitch);
                                        midiFile.writeByte(64);
                                    }
                                }
                            }
                        }
                        midiFile.advance(0L);
                        midiFile.endTrack();
                        ++n;
                    }
                }
                result = LoadResult.Success;
            }
            catch (IOException ex2) {
                Log.e("XMS", String.format("Error writing file %s: %s", file.getName(), ex2.getMessage()));
                result = error;
            }
            finally {
                // The file is closed whether writing succeeded or failed with an IOException.
                try {
                    randomAccessFile.close();
                }
                catch (IOException ex3) {}
            }
        }
        catch (FileNotFoundException ex4) {
            Log.e("XMS", String.format("Error opening MIDI file %s for writing: %s", file.getName(), ex4.getMessage()));
            result = error;
        }
        return result;
    }

    /**
     * Instrument tracks whose source is null or disabled are given the instrument for their stored
     * code (sourceLength), or instrument 73 when that too is missing or disabled. The returned set
     * holds each missing code once.
     */
    public final Set replaceMissingInstruments() {
        final HashSet<Long> set = new HashSet<Long>();
        for (int i = 0, size = this.tracks.size(); i < size; ++i) {
            Track track;
            try {
                track = this.tracks.get(i);
            }
            catch (IndexOutOfBoundsException ex) {
                continue;
            }
            if (track.mode == TrackType.INSTRUMENT && (track.source == null || !track.source.enabled)) {
                set.add(track.sourceLength);
                ClipTrack source = this.soundBank.findInstrumentForCode(track.sourceLength);
                if (source == null || !source.enabled) {
                    source = this.soundBank.findInstrumentById(73L);
                }
                track.setSource(source);
            }
        }
        return set;
    }

    /**
     * Under the lock on this song, every note of an audio track gets the sound's duration in ticks
     * at the current tempo, or 0 when the track has no sound: 3 s at 120 BPM gives 288 ticks. The
     * song length is then grown if needed.
     */
    public final void updateAudioNoteLengths() {
        synchronized (this) {
            for (int i = 0, size = this.tracks.size(); i < size; ++i) {
                Track track;
                try {
                    track = this.tracks.get(i);
                }
                catch (IndexOutOfBoundsException ex) {
                    continue;
                }
                if (track.mode != TrackType.AUDIO || track == null) {
                    continue;
                }
                final long length = this.secondsToTicks((track.sound == null) ? 0.0f : track.sound.getLengthSec());
                final Iterator iterator2 = track.notes.iterator();
                while (iterator2.hasNext()) {
                    ((Note)iterator2.next()).length = length;
                }
            }
        }
        this.updateSongLength(false);
    }

    // KeyboardScreen: other names (the song's track for a keyboard row, n = row + 1; the loop
    // end), and the notes of the last recording take
    public final Track getTrack(final int n) { return this.getTrackByLastIndex(n); }
    final java.util.ArrayList<Note> recordedNotes = new java.util.ArrayList<Note>();
    /**
     * Empties the last recording take held in recordedNotes.
     */
    public final void clearRecording() { this.recordedNotes.clear(); }
    // ProjectBrowser
    // The notes of the beat: those on instrument tracks that play a drum kit
    public final int beatEventCount() {
        int n = 0;
        for (Track track : this.tracks) {
            if (isBeatTrack(track)) {
                n += track.notes.size();
            }
        }
        return n;
    }

    /**
     * A source must be present, so an instrument track with no source is never a beat track.
     */
    static boolean isBeatTrack(final Track track) {
        return track.mode == TrackType.INSTRUMENT && track.source != null && track.source.firstIndex == InstrumentTypes.DRUM_KIT;
    }

    // A song without notes has nothing that a new song would lose; AppModel.modified tells of edits
    public final boolean isSaved() {
        return isEmpty();
    }

    // PopupController: the track being edited, the second keyboard row's track, the beat tracks,
    // the note length last chosen, the play position in samples and the song's note selection
    public final Track currentTrack() {
        return this.getSelectedTrack();
    }

    public final Track findTrack(final int n) {
        return this.getTrackByLastIndex(n);
    }

    public final int beatTrackCount() {
        int n = 0;
        for (Track track : this.tracks) {
            if (isBeatTrack(track)) {
                n++;
            }
        }
        return n;
    }

    /**
     * In divisions per whole note, as setNoteLength uses it, so 4 means quarter notes.
     */
    float noteLength = 4;

    public final float noteLength() {
        return this.noteLength;
    }

    // Sets the selected notes to the grid of 'length' divisions per whole note
    public final void setNoteLength(final float length, final boolean quantize, final float strength) {
        // The choice is stored before quantizing, so noteLength reflects it even when no notes are
        // selected.
        this.noteLength = length;
        this.quantizeSelected(length, quantize, strength);
    }

    // The tempo popup closed: playback goes on from the same tick at the new tempo
    public final void endTempoEdit() {
        this.syncPlayTick();
    }

    /**
     * The play position in audio samples: 192 ticks at 120 BPM is 2.0 s, which at a 48000 Hz
     * engine rate is 96000 samples.
     */
    public final long samplePosition() {
        return (long)(this.ticksToSeconds(this.playTick) * Jni.Xound.getInstance().engine.getSampleRate());
    }

    /**
     * One bar in samples, using the same conversion: 192 ticks at 120 BPM and 48000 Hz gives
     * 96000.
     */
    public final long samplesPerBar() {
        return (long)(this.ticksToSeconds(this.ticksPerBar) * Jni.Xound.getInstance().engine.getSampleRate());
    }

    public final NoteSelection selection = new NoteSelection();

    /**
     * clear() works on the enclosing song and deselects notes on every track; active is only
     * stored here.
     */
    public final class NoteSelection {
        public boolean active;

        public void clear() { deselectAll(); }
    }
    // PianoRollEditor: its names of the selected track, the length update and the playback
    // resync; deselectAll clears the note selection of every track
    public final Track selectedTrack() { return getSelectedTrack(); }
    /**
     * Returns the selected index widened to long, not a track identifier.
     */
    public final long selectedTrackId() { return selectedTrack; }
    public final boolean updateLength(boolean b) { return updateSongLength(b); }
    public final void updateTracks() { syncPlayTick(); }

    /**
     * Calls each track's deselectAll; the selection counters that the get...Selected... methods
     * read come from the tracks.
     */
    public final void deselectAll() {
        for (Track track : tracks) track.deselectAll();
    }

    // TrackEditMenu: ticks the view scrolls per step while a drag holds at its edge (a sixteenth)
    public final int scrollStep = 12;
    // TracksView: its names of the position, bar and beat, time, renumbering, the
    // keyboard-row track, length fitting and the bar selection
    public final void setPosition(int tick) { setPlayTick(tick); }
    public final int bar() { return getCurrentBarNumber(); }
    public final int beat() { return getCurrentBeat(); }
    public final float toSeconds(long ticks) { return ticksToSeconds(ticks); }
    public final void renumber() { renumberTracks(); }
    public final Track track(int row) { return getTrackByLastIndex(row); }
    public final boolean fitLength(boolean b) { return updateSongLength(b); }
    /**
     * These return step indices, the same values as getFirstSelectedStep and getLastSelectedStep.
     */
    public final int firstSelectedBar() { return getFirstSelectedStep(); }
    public final int lastSelectedBar() { return getLastSelectedStep(); }
    public final void clearSelection() { deselectAll(); }
    public static void copyNotes(Track from, Track to) { copyTrackNotes(from, to); }
    public final boolean moveSelectedTracks(int rows) { return shiftSelectionBetweenTracks(rows); }
    public final void resync() { syncPlayTick(); }
    public final long selectionStart() { return getSelectionStart(); }
    public final void shiftSelection(long ticks) { shiftSelectedNotes(ticks); }
    // The recorded events not yet turned into notes go with a duplicate too
    public static void copyEvents(Track from, Track to) { to.copyEventsFrom(from); }
}
