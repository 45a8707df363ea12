package com.talvotor.musicstudio3.Xound;

/**
 * Values shared with the sound engine. Source ids are matched by Jni.Player; the three wildcard
 * ids are negative so they never equal a track serial, an instrument id or a note id.
 */
public final class Constants {
  public static final int kSourceIdNil = -1;         // "no id": the source has no track/instrument/key
  public static final int kSourceIdAll = -2;         // matches every id, Nil included
  public static final int kSourceIdAllButNil = -3;   // matches every id except Nil

  public static final float kAttackTimeMin = 0.005f;   // seconds
  public static final float kReleaseTimeMin = 0.05f;   // seconds
  public static final float kSourceGainMin = 0.001f;

  public static final String kWaveformCacheFileExtension = "wfc";

  private Constants() {
  }

  /** How stopSources ends the matching sources. */
  public enum Urgency {
    StopNow,         // removed at once
    ReleaseDefault   // fade out over each source's release time
  }

  public enum InputType {
    Mic
  }

  /** Edits Sound.applyEdit performs on a range of frames. */
  public enum SoundEditAction {
    Silence,         // end - start silent frames go in at start
    Normalize,       // the range's peak is scaled to the given level, hard clipped
    NormalizeSoft,   // as Normalize, with a soft knee instead of clipping
    Reverse,
    Trim,            // only the range is kept
    Delete,          // the range is removed
    FadeIn,
    FadeOut,
    Volume           // the range is multiplied by the given gain
  }
}
