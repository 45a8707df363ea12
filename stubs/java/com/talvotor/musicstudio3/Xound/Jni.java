package com.talvotor.musicstudio3.Xound;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * STAND-IN for the native sound engine's Java side (the native library is not available here).
 * It does plain work in Java: the player keeps the sources it is asked to play and stops or
 * reports them by id; a mixer renders the playing sources into 16-bit stereo PCM; buses and
 * effects keep their parameters (effects are not applied to the sound). Time advances when
 * render() or renderToWav() is called and, from resume() on, as the audio output pulls it. The
 * microphone is a device that gives silence: its levels are zero and the recorder writes silent
 * frames for as long as a recording lasts.
 */
public final class Jni {
  /** Distortion types are numbered 1..distortionTypeCount (the amp shows Type I and Type II). */
  public static int distortionTypeCount = 2;

  private Jni() {
  }

  public static Sound createSound() {
    return new Sound();
  }

  /** Frees a sound's samples; null is allowed. */
  public static void deleteSound(Sound sound) {
    if (sound != null) sound.unload();
  }

  /** Puts an effect's parameters back to their defaults. */
  public static void resetEffect(Effect effect) {
    if (effect != null) effect.reset();
  }

  /** What playSound is asked to play; the player copies it, so the caller may reuse it. */
  public static final class PlaybackParams {
    public int trackId, instrId, noteId, key, sampleBaseKey, priority;
    public float gain, initialGain, trackGain, eventGain, pan, attack, release;
    public float pitchbend, pitchbendOffset, pitchbendRange;
    public long inPoint;          // start frame in the sound
    public boolean releasing;     // start already in release: fade out over release seconds
    public boolean triggerNow;

    void copyFrom(PlaybackParams p) {
      trackId = p.trackId; instrId = p.instrId; noteId = p.noteId; key = p.key;
      sampleBaseKey = p.sampleBaseKey; priority = p.priority;
      gain = p.gain; initialGain = p.initialGain; trackGain = p.trackGain; eventGain = p.eventGain;
      pan = p.pan; attack = p.attack; release = p.release;
      pitchbend = p.pitchbend; pitchbendOffset = p.pitchbendOffset; pitchbendRange = p.pitchbendRange;
      inPoint = p.inPoint; releasing = p.releasing; triggerNow = p.triggerNow;
    }
  }

  /** A mix bus: holds the effects that sit on it. */
  public static class Bus {
    final ArrayList<Effect> effects = new ArrayList<>();

    public boolean hasEffect(Effect effect) {
      return effects.contains(effect);
    }

    public void moveEffectToBus(Effect effect, Bus target) {
      if (effects.remove(effect)) {
        target.effects.add(effect);
        effect.bus = target;
      }
    }
  }

  /** An effect on a bus; it keeps its parameters. */
  public abstract static class Effect {
    Bus bus;
    private boolean enabled;

    protected Effect(Bus bus) {
      this.bus = bus;
      bus.effects.add(this);
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public boolean isEnabled() {
      return enabled;
    }

    void reset() {
      enabled = false;
    }
  }

  public static final class Reverb extends Effect {
    public enum Quality { Low, Medium, High }
    public enum Type { Room, Hall, Plate }

    public static final Quality[] qualityValues = Quality.values();
    public static final Type[] typeValues = Type.values();

    Quality quality;
    Type type;
    float time, dryWet, brightness, stereoSpread;

    public Reverb(Bus bus) {
      super(bus);
      reset();
    }

    @Override
    void reset() {
      super.reset();
      quality = Quality.Medium;
      type = Type.Room;
      time = 0.5f;
      dryWet = 0.3f;
      brightness = 0.5f;
      stereoSpread = 0.5f;
    }

    public void setQuality(Quality quality) { this.quality = quality; }
    public int getQualityInt() { return quality.ordinal(); }
    public void setType(Type type) { this.type = type; }
    public int getTypeInt() { return type.ordinal(); }
    public void setTime(float time) { this.time = time; }
    public void setDryWet(float dryWet) { this.dryWet = dryWet; }
    public void setBrightness(float brightness) { this.brightness = brightness; }
    public void setStereoSpread(float spread) { this.stereoSpread = spread; }
    // EffectsPanel: the values its sliders show
    public float getTime() { return time; }
    public float getDryWet() { return dryWet; }
    public float getBrightness() { return brightness; }
    public float getStereoSpread() { return stereoSpread; }
  }

  public static final class Delay extends Effect {
    float tempo, dryWet, feedback;
    int time, timing;

    public Delay(Bus bus) {
      super(bus);
      reset();
    }

    @Override
    void reset() {
      super.reset();
      tempo = 120.0f;
      time = 8;
      timing = 1;
      dryWet = 0.3f;
      feedback = 0.3f;
    }

    public void setTempo(float tempo) { this.tempo = tempo; }
    /** Delay time as a note value 1..32 (8 = an eighth). */
    public void setTime(int noteValue) { this.time = noteValue; }
    public int getTiming() { return timing; }
    public void setTiming(int timing) { this.timing = timing; }
    public void setDryWet(float dryWet) { this.dryWet = dryWet; }
    public void setFeedback(float feedback) { this.feedback = feedback; }
    // EffectsPanel: the values its controls show
    public int getTime() { return time; }
    public float getTempo() { return tempo; }
    public float getDryWet() { return dryWet; }
    public float getFeedback() { return feedback; }
  }

  public static final class Equalizer extends Effect {
    float lowDb, midDb, highDb;

    public Equalizer(Bus bus) {
      super(bus);
      reset();
    }

    @Override
    void reset() {
      super.reset();
      lowDb = midDb = highDb = 0.0f;
    }

    public void setGainLowDb(float db) { lowDb = db; }
    public void setGainMidDb(float db) { midDb = db; }
    public void setGainHighDb(float db) { highDb = db; }
    // EffectsPanel: the values its knobs show
    public float getGainLowDb() { return lowDb; }
    public float getGainMidDb() { return midDb; }
    public float getGainHighDb() { return highDb; }
  }

  public static final class Distortion extends Effect {
    float overdrive;
    int type;

    public Distortion(Bus bus) {
      super(bus);
      reset();
    }

    @Override
    void reset() {
      super.reset();
      overdrive = 0.5f;
      type = 1;
    }

    public void setOverdrive(float overdrive) { this.overdrive = overdrive; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    // EffectsPanel: the value its slider shows
    public float getOverdrive() { return overdrive; }
  }

  public static final class Filter extends Effect {
    public enum Type { LowPass, HighPass, BandPass }

    public static final Type[] typeValues = Type.values();

    Type type;
    float frequency, resonance;

    public Filter(Bus bus) {
      super(bus);
      reset();
    }

    @Override
    void reset() {
      super.reset();
      type = Type.LowPass;
      frequency = 1.0f;
      resonance = 0.0f;
    }

    public void setType(Type type) { this.type = type; }
    public int getTypeInt() { return type.ordinal(); }
    public void setFrequency(float frequency) { this.frequency = frequency; }
    public void setResonance(float resonance) { this.resonance = resonance; }
    public float getFrequency() { return frequency; }
    public float getResonance() { return resonance; }
  }

  /** Output limiter. */
  public static final class Clipper extends Effect {
    float gain;

    public Clipper(Bus bus) {
      super(bus);
      reset();
    }

    @Override
    void reset() {
      super.reset();
      gain = 1.0f;
    }

    public void setGain(float gain) { this.gain = gain; }
    // EffectsPanel: the value its slider shows
    public float getGain() { return gain; }
  }

  /** A playing sound with the parameters it was started with. */
  static final class Source {
    final PlaybackParams params = new PlaybackParams();
    Sound sound;
    Bus bus;
    double position;         // frame in the sound
    long age;                // frames rendered
    float level;             // envelope level reached
    float releaseFrom = -1;  // level when the release began; -1 while not releasing
    long releaseAge;
  }

  /** Keeps the playing sources; stops and reports them by id with the kSourceId wildcards. */
  public static final class Player {
    final ArrayList<Source> sources = new ArrayList<>();
    int polyphony = 64;

    private static boolean match(int want, int id) {
      return want == Constants.kSourceIdAll || want == id
          || (want == Constants.kSourceIdAllButNil && id != Constants.kSourceIdNil);
    }

    private static boolean match(Source s, int trackId, int instrId, int noteId, int key) {
      return match(trackId, s.params.trackId) && match(instrId, s.params.instrId)
          && match(noteId, s.params.noteId) && match(key, s.params.key);
    }

    public synchronized void stopSources(int trackId, int instrId, int noteId, int key,
        Constants.Urgency urgency) {
      for (Iterator<Source> it = sources.iterator(); it.hasNext(); ) {
        final Source s = it.next();
        if (!match(s, trackId, instrId, noteId, key)) continue;
        if (urgency == Constants.Urgency.StopNow || s.params.release <= 0.0f) {
          it.remove();
        } else if (s.releaseFrom < 0) {
          s.releaseFrom = s.level;
          s.releaseAge = s.age;
        }
      }
    }

    public synchronized boolean isSourcePlaying(int trackId, int instrId, int noteId, int key) {
      for (Source s : sources) {
        if (match(s, trackId, instrId, noteId, key)) return true;
      }
      return false;
    }

    public synchronized void changeTrackPan(int trackId, int instrId, float pan) {
      for (Source s : sources) {
        if (match(trackId, s.params.trackId) && match(instrId, s.params.instrId)) s.params.pan = pan;
      }
    }

    public synchronized void changeTrackGain(int trackId, int instrId, float gain) {
      for (Source s : sources) {
        if (match(trackId, s.params.trackId) && match(instrId, s.params.instrId)) {
          s.params.trackGain = gain;
          s.params.gain = gain * s.params.eventGain;
        }
      }
    }

    /** Most sources that play at once; starting one more drops the oldest. */
    public synchronized void setPolyphony(int voices) {
      polyphony = Math.max(1, voices);
      while (sources.size() > polyphony) sources.remove(0);
    }

    synchronized void add(Source s) {
      while (sources.size() >= polyphony) sources.remove(0);
      sources.add(s);
    }

    // SetupScreen: the polyphony, saved with the settings
    public synchronized int getPolyphony() { return polyphony; }
  }

  public static final class Engine {
    public int getSampleRate() {
      return Xound.SAMPLE_RATE;
    }

    /** The device's microphone: one input channel. */
    public int getInputChannelCount() {
      return 1;
    }
  }

  /** Input monitoring and metering of the microphone, which gives silence here. */
  public static final class InputMonitor {
    boolean metering;
    final HashMap<Integer, Bus> monitored = new HashMap<>();
    final HashSet<Integer> metered = new HashSet<>();

    public void levelMeteringEnabled(boolean enabled) {
      metering = enabled;
    }

    public void removeAllInputs() {
      monitored.clear();
      metered.clear();
    }

    /** Linear peak levels of an input (left/right) and whether they clipped: silence. */
    public void getLevels(Constants.InputType type, int input, boolean reset, float[] levels,
        boolean[] clipped) {
      for (int i = 0; i < levels.length; i++) levels[i] = 0.0f;
      for (int i = 0; i < clipped.length; i++) clipped[i] = false;
    }

    public void resetLevels() {
    }

    /** Monitoring the microphone on the outputs is off: the device has no headphones. */
    public boolean micMonitoringEnabled() {
      return false;
    }

    public void resetMonitoring() {
      monitored.clear();
    }

    public void setMonitoring(boolean on, Constants.InputType type, int input, boolean stereo, Bus bus) {
      if (on) monitored.put(input, bus);
      else monitored.remove(input);
    }

    public void setMetering(boolean on, Constants.InputType type, int input, boolean stereo) {
      if (on) metered.add(input);
      else metered.remove(input);
    }
  }

  /**
   * STAND-IN part, the microphone: a recording is a 16-bit PCM WAV at the engine's sample rate
   * and input channel count, holding silence for as long (clock time) as the recording ran.
   */
  public static final class Recorder {
    int recAudioFileCount;
    private File file;
    private long startNanos;

    /** Audio files written by recording. */
    public int getRecAudioFileCount() {
      return recAudioFileCount;
    }

    /** Starts recording the microphone into file (an empty WAV until stop()). */
    public synchronized boolean start(File file) {
      try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
        out.setLength(0);
        Sound.writeWav(out, new float[0], 0, 0, Xound.getInstance().engine.getInputChannelCount(), Xound.SAMPLE_RATE, false);
      } catch (IOException e) {
        return false;
      }
      this.file = file;
      startNanos = System.nanoTime();
      return true;
    }

    /** Closes the recording with its silent frames; returns its file, or null if none ran. */
    public synchronized File stop() {
      final File done = file;
      if (done == null) return null;
      file = null;
      final int channels = Xound.getInstance().engine.getInputChannelCount();
      final long frames = (System.nanoTime() - startNanos) * Xound.SAMPLE_RATE / 1000000000L;
      try (RandomAccessFile out = new RandomAccessFile(done, "rw")) {
        Sound.writeWav(out, new float[(int) frames * channels], 0, (int) frames * channels, channels, Xound.SAMPLE_RATE, true);
      } catch (IOException e) {
        return null;
      }
      recAudioFileCount++;
      return done;
    }
  }

  public static final class Router {
    private final Bus[] outputs = {new Bus()};

    /** Output bus by index, or null if there is no such output. */
    public Bus getOutputBus(int index) {
      return index >= 0 && index < outputs.length ? outputs[index] : null;
    }
  }

  /** The engine singleton. */
  public static final class Xound {
    static final int SAMPLE_RATE = 44100;
    private static final Xound INSTANCE = new Xound();

    public final Player player = new Player();
    public final Engine engine = new Engine();
    public final InputMonitor inputMonitor = new InputMonitor();
    public final Recorder recorder = new Recorder();
    public final Router router = new Router();
    private volatile boolean idleAllowed = true;

    private Xound() {
    }

    public static Xound getInstance() {
      return INSTANCE;
    }

    /** Starts a source playing sound on bus; a null or unloaded sound plays nothing. */
    public void playSound(PlaybackParams params, Sound sound, Bus bus) {
      if (sound == null || !sound.isLoaded()) return;
      final Source s = new Source();
      s.params.copyFrom(params);
      s.sound = sound;
      s.bus = bus;
      s.position = Math.max(0, params.inPoint);
      s.level = params.attack > 0.0f ? params.initialGain : params.gain;
      if (params.releasing) s.releaseFrom = s.level;
      player.add(s);
    }

    /** Idle: idling is allowed and nothing plays. */
    public boolean isIdle() {
      return idleAllowed && !player.isSourcePlaying(Constants.kSourceIdAll, Constants.kSourceIdAll,
          Constants.kSourceIdAll, Constants.kSourceIdAll);
    }

    public void setIdleAllowed(boolean allowed) {
      idleAllowed = allowed;
    }

    /**
     * STAND-IN part, the audio output (there is no device here): from resume() on, every 10 ms the
     * main looper renders the time that passed on the platform clock (SystemClock.uptimeMillis, a
     * second at most) and drops it, as a device plays it. A renderToWav keeps it still for 0.2 s
     * so that a mixdown's sources go only into its file.
     */
    private Handler device;
    private long deviceTime;
    private volatile long offlineUntil;
    private final Runnable pull = new Runnable() {
      @Override
      public void run() {
        final long now = SystemClock.uptimeMillis();
        final int frames = (int) Math.min(SAMPLE_RATE, (now - deviceTime) * SAMPLE_RATE / 1000);
        deviceTime = now;
        if (frames > 0 && System.nanoTime() > offlineUntil) render(new float[2 * frames], frames);
        device.postDelayed(this, 10);
      }
    };

    /** Wakes the audio output: it pulls the time that passes from now on. */
    public void resume() {
      if (device == null) device = new Handler(Looper.getMainLooper());
      device.removeCallbacks(pull);
      deviceTime = SystemClock.uptimeMillis();
      device.postDelayed(pull, 10);
    }

    /**
     * Mixes the playing sources into buffer (interleaved stereo, -1..1 per sample, frames frames
     * at getSampleRate()) and advances them; sources that ended are removed.
     */
    public void render(float[] buffer, int frames) {
      java.util.Arrays.fill(buffer, 0, frames * 2, 0.0f);
      final float[] peaks = new float[2];
      synchronized (player) {
        for (Iterator<Source> it = player.sources.iterator(); it.hasNext(); ) {
          if (!mix(it.next(), buffer, frames)) it.remove();
        }
      }
      for (int i = 0; i < frames * 2; i++) peaks[i % 2] = Math.max(peaks[i % 2], Math.abs(buffer[i]));
      outputPeaks = peaks;
    }

    private volatile float[] outputPeaks = new float[2];

    /** Linear peak levels (left, right) of the output render() last mixed. */
    public void getOutputLevels(float[] levels) {
      final float[] peaks = outputPeaks;
      levels[0] = peaks[0];
      levels[1] = peaks[1];
    }

    /**
     * Renders frames frames (as render()) into a 16-bit stereo WAV file, either a new file or
     * appended to the WAV that render wrote there before.
     */
    public boolean renderToWav(File file, int frames, boolean append) {
      offlineUntil = System.nanoTime() + 200000000L;
      final float[] buffer = new float[frames * 2];
      render(buffer, frames);
      try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
        if (!append) out.setLength(0);
        Sound.writeWav(out, buffer, 0, buffer.length, 2, SAMPLE_RATE, append);
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    // Adds one source to the buffer; false once it has ended.
    private static boolean mix(Source s, float[] out, int frames) {
      final PlaybackParams p = s.params;
      final Sound sound = s.sound;
      final float[] data = sound.samples;
      if (data == null) return false;
      final int ch = sound.getChannels();
      final long length = sound.getBufferLength();
      double semitones = 0;
      if (p.key != Constants.kSourceIdNil && p.sampleBaseKey != Constants.kSourceIdNil) {
        semitones = p.key - p.sampleBaseKey + p.pitchbend * p.pitchbendRange;
      }
      final double step = sound.getSampleRate() / SAMPLE_RATE * Math.pow(2.0, semitones / 12.0);
      final float left = Math.min(1.0f, 1.0f - p.pan);
      final float right = Math.min(1.0f, 1.0f + p.pan);
      for (int f = 0; f < frames; f++) {
        final long i = (long) s.position;
        if (i >= length) return false;
        // Envelope: attack from initialGain to gain, then release to 0.
        float level = p.gain;
        if (p.attack > 0.0f && s.age < p.attack * SAMPLE_RATE) {
          level = p.initialGain + (p.gain - p.initialGain) * s.age / (p.attack * SAMPLE_RATE);
        }
        if (s.releaseFrom >= 0) {
          final float t = p.release > 0.0f ? (s.age - s.releaseAge) / (p.release * SAMPLE_RATE) : 1.0f;
          if (t >= 1.0f) return false;
          level = s.releaseFrom * (1.0f - t);
        }
        s.level = level;
        final double frac = s.position - i;
        final long j = Math.min(i + 1, length - 1);
        final float a = (float) (data[(int) (i * ch)] * (1 - frac) + data[(int) (j * ch)] * frac);
        final float b = ch > 1
            ? (float) (data[(int) (i * ch + 1)] * (1 - frac) + data[(int) (j * ch + 1)] * frac) : a;
        out[2 * f] += a * level * left;
        out[2 * f + 1] += b * level * right;
        s.position += step;
        s.age++;
      }
      return true;
    }
  }
}
