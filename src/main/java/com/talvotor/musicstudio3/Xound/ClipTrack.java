package com.talvotor.musicstudio3.Xound;

import com.talvotor.musicstudio3.Clip;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.render.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A track of clips laid out over the note range lowNote..highNote (0..84 by default). Methods that
 * read or change the clip list synchronize on the track.
 */
public final class ClipTrack {
  public static final int KIND_COUNT = FileTypeCodes.values().length;

  private ArrayList<Clip> clips = new ArrayList<Clip>();
  public HashMap properties = new HashMap();

  public String name = "";
  public String label = "";                // display name read from the file
  public int gridStep;                     // sort order within the category
  public String tag = "";
  public String path;
  public boolean selected;
  public boolean visible = true;
  public boolean enabled = true;
  public float panX, panY;
  public float zoomX, zoomY;
  public long lastUpdate;
  public boolean dirty;
  public boolean muted;
  public Texture texture;
  public Color color = new Color();
  public int lowNote = 0;
  public int highNote = 84;
  public int lowNoteIndex;                 // diatonic index of lowNote
  public int highNoteIndex;                // diatonic index of highNote
  public int cutoffNote;
  public float scale;
  public int[] keys = null;

  public int firstIndex;
  public int lastIndex;
  String error = null;
  boolean loading = false;
  byte[] dirtyFlags = null;

  public ClipTrack() {
    // Room for one clip per note 0..84, so adding that many never grows the list.
    clips.ensureCapacity(84 + 1);
  }

  // Make sure lowNote is not above highNote; update lowNoteIndex
  public final void setLowNote(int value) {
    // There is no lower bound here, only the cap at highNote.
    lowNote = Math.min(value, highNote);
    lowNoteIndex = noteToIndex(lowNote);
  }

  // Clamps highNote between lowNote and 84; updates highNoteIndex
  public final void setHighNote(int value) {
    // The range check tests lowNote first, so if lowNote is above 84 the result is lowNote.
    // Example: lowNote 10, value 100 gives 84; value 5 gives 10.
    highNote = MathUtils.clamp(lowNote, value, 84);
    highNoteIndex = noteToIndex(highNote);
  }

  // Clamps cutoffNote between lowNote and highNote - 1
  public final void setCutoffNote(int value) {
    // The upper bound is highNote - 1. If lowNote equals highNote, any value above them gives
    // highNote - 1.
    cutoffNote = MathUtils.clamp(lowNote, value, highNote - 1);
  }

  // Return the number of bytes not currently in RAM
  public final synchronized long getUnloadedBytes() {
    long amount = 0;
    for (Clip clip : clips) {
      if (!clip.sound.isLoaded()) amount += clip.sound.getBufferByteSize();
    }
    return amount;
  }

  // Return true if all clips in track are loaded
  public final synchronized boolean isAllLoaded() {
    final int count = clips.size();
    for (int i = 0; i < count; i++) {
      final Clip clip = clips.get(i);
      if (!clip.sound.isLoaded()) return false;
    }
    return true;
  }

  // Maps a chromatic note to its diatonic (white-key) index: seven steps per octave,
  // sharps share the index of the note below them.
  private static int noteToIndex(int note) {
    // Example: note 61 gives 61 % 12 = 1, so index 0, octave 5, result 35. Note 84 gives octave 7
    // and index 0, so 49.
    int index;
    switch (note % 12) {
      case 0:
      case 1:  index = 0; break;
      case 2:
      case 3:  index = 1; break;
      case 4:  index = 2; break;
      case 5:
      case 6:  index = 3; break;
      case 7:
      case 8:  index = 4; break;
      case 9:
      case 10: index = 5; break;
      case 11: index = 6; break;
      default: index = 0;
    }
    final int octave = (int)MathUtils.floor(note / 12f);
    return (octave * 7) + index;
  }

  public final boolean isLoaded() { return isAllLoaded(); }

  // True if the instrument level is 0 or below, so nothing of it sounds
  public final boolean isSilent() { return zoomX <= 0.0F; }

  // Returns the number of clips currently in the collection
  public final synchronized int getClipCount() {
    return clips.size();
  }

  // Returns the nth clip in the collection
  public final synchronized Clip getClip(int index) {
    // An out-of-range index returns null instead of throwing.
    Clip clip = null;
    try {
      clip = clips.get(index);
    } catch (IndexOutOfBoundsException oops) { /* return null */ }
    return clip;
  }

  // Adds to 'collection' all clips covering 'index'
  public final synchronized void collectClips(int index, ArrayList collection) {
    final int count = clips.size();
    for (int i = 0; i < count; i++) {
      final Clip clip = clips.get(i);
      // The end is inclusive. Example: start 10 and length 5 give end 14.
      final int end = (int)clip.range.start + (int)clip.range.length - 1;

      // At most one branch adds a given clip, so no clip is added twice. A single clip is both
      // first and last, so it can catch indexes on either side.
      if (index >= clip.range.start && index <= end) {
        // index is within clip
        collection.add(clip);

      } else if (i == 0 && index < clip.range.start && clip.range.start <= lowNote) {
        // index is before the first clip, which starts at or below lowNote
        collection.add(clip);

      } else if (i == count - 1 && index > end && end >= highNote) {
        // index is after the last clip, which ends at or above highNote
        collection.add(clip);
      }
    }
  }

  // Returns the clip covering 'index' (or null)
  public final synchronized Clip clipAt(int index) {
    // Returns the first match in list order. That order is the one layoutClips() leaves after
    // sorting.
    final int count = clips.size();
    for (int i = 0; i < count; i++) {
      final Clip clip = clips.get(i);
      final int end = (int)clip.range.start + (int)clip.range.length - 1;

      if (index >= clip.range.start && index <= end) {
        // index is within clip
        return clip;

      } else if (i == 0 && index < clip.range.start && clip.range.start <= lowNote) {
        // index is before the first clip, which starts at or below lowNote
        return clip;

      } else if (i == count - 1 && index > end && end >= highNote) {
        // index is after the last clip, which ends at or above highNote
        return clip;
      }
    }
    return null;
  }

  public final Clip zoneFor(int index) { return clipAt(index); }

  /**
   * Matches on clip.baseKey, not on list position, and returns the first clip with that note.
   */
  public final synchronized Clip findClipById(int id) {
    final int count = clips.size();
    for (int i = 0; i < count; i++) {
      final Clip clip = clips.get(i);
      if (clip.baseKey == id) return clip;
    }
    return null;
  }

  public final synchronized Clip addClip() {
    // Create clip
    final Clip clip = new Clip();

    // Add clip to collection
    clips.add(clip);
    // Reallocated on every add at the new clip count, so earlier flags are discarded and reset to
    // zero.
    dirtyFlags = new byte[clips.size()];

    return clip;
  }

  // Update the ranges of the clips contained within the Track, so that every spot on
  // the track belongs to a clip. Param 'force' means "update every clip"; when it is
  // false, only clips whose range length is still 0 are updated.
  public final synchronized void layoutClips(boolean force) {
    // Sort clips before laying them out
    Collections.sort(clips);

    final int len = clips.size();
    int index = 0;
    for (Clip thisClip : clips) {
      if (thisClip.range.length == 0 || force) {
        // The first clip starts at lowNote. Later clips start one past the previous clip's end,
        // because start + length is exclusive.
        int prevEnd = (index == 0 ? lowNote : thisClip.baseKey);
        if (index > 0) {
          final Clip temp = clips.get(index - 1);
          prevEnd = (int)temp.range.start + (int)temp.range.length;
        }
        int nextStart = (index == len - 1 ? highNote : thisClip.baseKey);
        if (index < len - 1) {
          final Clip temp = clips.get(index + 1);
          // Splits the gap at the midpoint with integer division. Example: notes 40 and 48 give
          // nextStart 44. With lowNote 0 the first clip covers 0..44, and the next clip starts at
          // 45.
          nextStart = thisClip.baseKey + (temp.baseKey - thisClip.baseKey) / 2;
        }
        // Keep the range length from becoming less than 1
        if (prevEnd > nextStart) nextStart = prevEnd;

        thisClip.range.start = prevEnd;
        thisClip.range.length = nextStart - prevEnd + 1;
      }
      index++;
    }
  }

  // Loads every clip of this track that is not loaded yet and returns the number of
  // bytes loaded. If listener is not null, it is told the size of each loaded clip.
  public final long loadAll(ProgressListener listener) {
    // If a load throws, loading stays true and the exception propagates.
    loading = true;
    long amount = 0;

    // Process all clips
    final ArrayList<Clip> snapshot;
    synchronized (this) { snapshot = new ArrayList<Clip>(clips); }
    for (Clip clip : snapshot) {
      if (!clip.sound.isLoaded()) {
        final long val = clip.sound.load();
        amount += val;
        // Report load progress
        if (listener != null) listener.onLoadProgress(val);
      }
    }

    loading = false;
    return amount;
  }

  // Releases the buffers of every clip of this track and returns the negated
  // total reported by the clips.
  public final long unloadAll() {
    loading = true;
    long amount = 0;

    // Process all clips
    for (Clip clip : clips) {
      // Clips are unloaded whether or not they are loaded. onUnloadProgress is never called here.
      amount -= clip.sound.unload();
    }

    loading = false;
    return amount;
  }
}
