/*
 * Keeps the app's instrument library and turns notes and track events into playback requests for
 * the native sound engine. start() must run first. It wakes the engine, builds the buses and
 * effects, and loads the categories before any instrument, because addInstrument checks each
 * instrument's category against that array. It then loads instrument files from the Instruments
 * and Metronome folders and applies the purchase flags. The play methods borrow a
 * Jni.PlaybackParams (or a clip list) from an ObjectPool, fill every field, send it to Jni.Xound
 * on the bus that getBus picks from the track, and return it to the pool in a finally block.
 * rotationIndex and lastNoteKey are shared between playTrackEvent and stopTrackVoices, so each
 * start/stop preview pair steps through three preview keys.
 */
package com.talvotor.musicstudio3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.talvotor.musicstudio3.Xound.AudioStreamReader;
import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.InstrFileLoader;
import com.talvotor.musicstudio3.Xound.InstrumentTypes;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.render.Texture;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the loaded instruments and categories and the audio buses. It turns notes and track events
 * into pooled Jni.PlaybackParams for the sound engine.
 */
public final class InstrumentManager {
    private AppModel host = null;
    private Painter instrumentHost = null;
    private Metronome settings = null;
    public Context context = null;
    private Random random = new Random();
    /**
     * Set to true only as the last step of start(), after the instruments and purchase states are
     * in place.
     */
    public boolean loaded = false;
    /**
     * While true, addInstrument skips icon lookup, and ensureInstrumentIcons can fill the icons in
     * later.
     */
    boolean loadingFromFile = false;
    /**
     * Searched linearly: by lastUpdate as the instrument id, by label as the name, and by
     * lastIndex as the category id.
     */
    public final ArrayList<ClipTrack> instruments = new ArrayList<>();
    public Category[] categories = null;
    /**
     * In start() this becomes the last instrument loaded from the Metronome folder;
     * playPreviewNote reads it and needs it non-null.
     */
    public ClipTrack currentInstrument = null;
    /**
     * One worker thread runs releaseTask once for each scheduleRelease call.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Counts 0, 1, 2 and then wraps. stopTrackVoices advances it and playTrackEvent resets it.
     */
    private int rotationIndex = 0;
    /**
     * Instrument id of the last playTrackEvent preview; a different id restarts the rotation at 0.
     */
    private long lastNoteKey = 0L;
    /**
     * Preview key chosen by the most recent playTrackEvent on an instrument track.
     */
    int currentRange = 0;
    Jni.Bus masterBus;
    Jni.Bus previewBus;
    Jni.Bus trackBus;
    Jni.Reverb reverb;
    Jni.Delay delay;
    Jni.Equalizer equalizer;
    Jni.Filter filter;
    Jni.Distortion distortion;
    Jni.Clipper clipper;
    /**
     * Supplies the clip lists from obtainParamList, despite the name.
     */
    private ObjectPool playbackParamPool = new ObjectPool();
    /**
     * Supplies the Jni.PlaybackParams objects from obtainPlaybackParams.
     */
    private ObjectPool previewParamPool = new ObjectPool();
    /**
     * Passed to listFiles so that scanInstrumentDirectory sees only the files it accepts.
     */
    private final FileFilter instrumentFilter = new InstrumentFileFilter(this);
    /**
     * The task scheduleRelease queues on the scheduler after each playClipWithRelease.
     */
    private Runnable releaseTask = new ReleaseTask(this);
    public final File instrumentsDir;
    public final File metronomeDir;
    public final File previewsDir;

    public InstrumentManager(AppModel appModel, Painter presenter, Metronome metronome, Context context) {
        this.host = appModel;
        this.instrumentHost = presenter;
        this.settings = metronome;
        this.context = context;

        // Instruments and Metronome sit under a "content" folder in the app's external files
        // directory, while previews sit directly under that directory. ensureDirectory is applied
        // to each folder before it is stored.
        File base = new File(context.getExternalFilesDir(null), "content");
        instrumentsDir = FileExtensions.ensureDirectory(new File(base, "Instruments"));
        metronomeDir = FileExtensions.ensureDirectory(new File(base, "Metronome"));
        previewsDir = FileExtensions.ensureDirectory(new File(context.getExternalFilesDir(null), "previews"));
    }

    /**
     * Callers pass Track.transpose. Outputs 1 and 2 share previewBus, 3 selects trackBus, and any
     * other value (0, negatives, above 3) falls to masterBus.
     */
    public final Jni.Bus getBus(int i) {
        switch (i) {
            case 1:
            case 2:
                return this.previewBus;
            case 3:
                return this.trackBus;
            default:
                return this.masterBus;
        }
    }

    /**
     * The target is getBus(0), which is masterBus. The checks run in the order master, preview,
     * track, and only the first bus found holding the effect gives it up. So an effect on
     * previewBus or trackBus is moved onto masterBus.
     */
    public final void relocateEffectToBus(Jni.Effect jni$Effect) {
        Jni.Bus bus = getBus(0);

        if (!bus.equals(this.masterBus) && this.masterBus.hasEffect(jni$Effect)) {
            this.masterBus.moveEffectToBus(jni$Effect, bus);
        } else if (!bus.equals(this.previewBus) && this.previewBus.hasEffect(jni$Effect)) {
            this.previewBus.moveEffectToBus(jni$Effect, bus);
        } else if (!bus.equals(this.trackBus) && this.trackBus.hasEffect(jni$Effect)) {
            this.trackBus.moveEffectToBus(jni$Effect, bus);
        }
    }

    // Up to three instrument ids to try for the given code, falling back to 73.
    public final ClipTrack findInstrumentForCode(long j) {
        // Every slot starts at 73, so unfilled slots and any code the switch does not list
        // (negative, 49, or above 89) end up trying id 73.
        int[] iArr = {73, 73, 73};

        // The long is cast to int, keeping only its low 32 bits before the case match.
        switch ((int) j) {
            case 0:
                iArr[0] = 73;
                break;
            case 1:
                iArr[0] = 10;
                break;
            case 2:
                iArr[0] = 3;
                break;
            case 3:
                iArr[0] = 2;
                break;
            case 4:
                iArr[0] = 5;
                break;
            case 5:
                iArr[0] = 6;
                break;
            case 6:
                iArr[0] = 5;
                break;
            case 7:
                iArr[0] = 49;
                break;
            case 8:
                iArr[0] = 60;
                iArr[1] = 59;
                break;
            case 9:
                iArr[0] = 73;
                break;
            case 10:
                iArr[0] = 25;
                break;
            case 11:
                iArr[0] = 12;
                break;
            case 12:
                iArr[0] = 51;
                break;
            case 13:
                iArr[0] = 54;
                break;
            case 14:
                iArr[0] = 56;
                break;
            case 15:
                iArr[0] = 14;
                break;
            case 16:
                iArr[0] = 81;
                break;
            case 17:
                iArr[0] = 71;
                iArr[1] = 74;
                break;
            case 18:
                iArr[0] = 83;
                iArr[1] = 20;
                break;
            case 19:
                iArr[0] = 88;
                break;
            case 20:
                iArr[0] = 37;
                break;
            case 21:
                iArr[0] = 73;
                break;
            case 22:
                iArr[0] = 23;
                break;
            case 23:
                iArr[0] = 22;
                break;
            case 24:
                iArr[0] = 22;
                iArr[1] = 23;
                break;
            case 25:
                iArr[0] = 40;
                iArr[1] = 10;
                break;
            case 26:
                iArr[0] = 2;
                break;
            case 27:
                iArr[0] = 6;
                iArr[1] = 5;
                break;
            case 28:
                iArr[0] = 30;
                iArr[1] = 31;
                iArr[2] = 19;
                break;
            case 29:
                iArr[0] = 2;
                break;
            case 30:
                iArr[0] = 31;
                iArr[1] = 81;
                iArr[2] = 20;
                break;
            case 31:
                iArr[0] = 30;
                iArr[1] = 81;
                iArr[2] = 20;
                break;
            case 32:
                iArr[0] = 20;
                break;
            case 33:
                iArr[0] = 22;
                iArr[1] = 23;
                break;
            case 34:
                iArr[0] = 18;
                iArr[1] = 20;
                break;
            case 35:
                iArr[0] = 88;
                break;
            case 36:
                iArr[0] = 19;
                break;
            case 37:
                iArr[0] = 29;
                iArr[1] = 7;
                iArr[2] = 19;
                break;
            case 38:
                iArr[0] = 32;
                iArr[1] = 20;
                break;
            case 39:
                iArr[0] = 73;
                break;
            case 40:
                iArr[0] = 25;
                iArr[1] = 10;
                break;
            case 41:
                iArr[0] = 40;
                iArr[1] = 25;
                iArr[2] = 10;
                break;
            case 42:
                iArr[0] = 73;
                break;
            case 43:
                iArr[0] = 4;
                iArr[1] = 5;
                break;
            case 44:
                iArr[0] = 3;
                break;
            case 45:
                iArr[0] = 2;
                break;
            case 46:
                iArr[0] = 13;
                break;
            case 47:
                iArr[0] = 48;
                iArr[1] = 49;
                break;
            case 48:
                iArr[0] = 47;
                iArr[1] = 49;
                break;
            case 50:
                iArr[0] = 12;
                break;
            case 51:
                iArr[0] = 12;
                break;
            case 52:
                iArr[0] = 51;
                iArr[1] = 50;
                iArr[2] = 12;
                break;
            case 53:
                iArr[0] = 14;
                break;
            case 54:
                iArr[0] = 13;
                break;
            case 55:
                iArr[0] = 15;
                iArr[1] = 14;
                break;
            case 56:
                iArr[0] = 14;
                break;
            case 57:
                iArr[0] = 56;
                iArr[1] = 14;
                break;
            case 58:
                iArr[0] = 56;
                iArr[1] = 14;
                break;
            case 59:
                iArr[0] = 8;
                iArr[1] = 60;
                break;
            case 60:
                iArr[0] = 8;
                iArr[1] = 59;
                break;
            case 61:
                iArr[0] = 3;
                break;
            case 62:
                iArr[0] = 5;
                break;
            case 63:
                iArr[0] = 0;
                break;
            case 64:
                iArr[0] = 65;
                iArr[1] = 13;
                break;
            case 65:
                iArr[0] = 64;
                iArr[1] = 13;
                break;
            case 66:
                iArr[0] = 54;
                iArr[1] = 13;
                break;
            case 67:
                iArr[0] = 5;
                break;
            case 68:
                iArr[0] = 13;
                break;
            case 69:
                iArr[0] = 13;
                break;
            case 70:
                iArr[0] = 17;
                break;
            case 71:
                iArr[0] = 100;
                break;
            case 72:
                iArr[0] = 5;
                break;
            case 73:
                iArr[0] = 0;
                break;
            case 74:
                iArr[0] = 17;
                break;
            case 75:
                iArr[0] = 17;
                break;
            case 76:
                iArr[0] = 86;
                break;
            case 77:
                iArr[0] = 13;
                break;
            case 78:
                iArr[0] = 61;
                break;
            case 79:
                iArr[0] = 68;
                break;
            case 80:
                iArr[0] = 5;
                break;
            case 81:
                iArr[0] = 20;
                break;
            case 82:
                iArr[0] = 18;
                break;
            case 83:
                iArr[0] = 18;
                break;
            case 84:
                iArr[0] = 18;
                break;
            case 85:
                iArr[0] = 9;
                break;
            case 86:
                iArr[0] = 18;
                break;
            case 87:
                iArr[0] = 19;
                break;
            case 88:
                iArr[0] = 19;
                break;
            case 89:
                iArr[0] = 19;
                break;
        }

        // The first slot whose id is loaded wins. For code 28 the ids 30, 31 and 19 are tried in
        // turn; for code 8, if 60 is missing but 59 is loaded, 59 is returned.
        for (int index = 0; index < 3; ++index) {
            ClipTrack instr = findInstrumentById(iArr[index]);
            if (instr != null) {
                return instr;
            }
        }

        // Can still return null when no instrument with id 73 is loaded either.
        return findInstrumentById(73);
    }

    /**
     * Linear scan comparing lastUpdate with the id; returns the first match, or null once the
     * iterator is exhausted.
     */
    public final ClipTrack findInstrumentById(long id) {
        Iterator<ClipTrack> it = this.instruments.iterator();

        ClipTrack instr;

        do {
            if (!it.hasNext()) {
                return null;
            }

            instr = it.next();
        } while (instr.lastUpdate != id);

        return instr;
    }

    /**
     * Returns the first instrument whose label equals the given string, or null if none matches.
     */
    public final ClipTrack findInstrumentByName(String navUrl) {
        Iterator<ClipTrack> it = this.instruments.iterator();

        ClipTrack instr;
        do {
            if (!it.hasNext()) {
                return null;
            }

            instr = it.next();
        } while (!instr.label.equals(navUrl));

        return instr;
    }

    /**
     * Needs loadCategories to have filled categories. Returns the first category with a matching
     * id, or null.
     */
    public final Category findCategoryById(int id) {
        Category[] categoryArray = this.categories;
        int length = categoryArray.length;

        for (int index = 0; index < length; ++index) {
            Category category = categoryArray[index];
            if (category.id == id) {
                return category;
            }
        }

        return null;
    }

    /**
     * addInstrument moves instruments with category 0 or an unknown category to 101, so they are
     * counted under 101.
     */
    public final int countInstrumentsInCategory(int categoryId) {
        int count = 0;

        for (ClipTrack instr : this.instruments) {
            if (instr.lastIndex == categoryId) {
                ++count;
            }
        }

        return count;
    }

    /**
     * The resource holds an int count and then, for each category, its id, order, name, a tag
     * count and that many key/value string pairs. Returns true only when all of them were read.
     */
    public final boolean loadCategories() {
        AudioStreamReader reader = null;

        try {
            try {
                reader = new AudioStreamReader(this.context.getResources().openRawResource(R.raw.instrcat));
                int count = reader.readInt();
                // An empty file leaves categories unchanged. The finally block still closes the
                // stream before false is returned.
                if (count == 0) {
                    Log.e("XMS", "Error reading category dat file");
                    return false;
                }

                this.categories = new Category[count];
                int length = this.categories.length;

                Category category;
                for (int index = 0; index < length; ++index) {
                    category = new Category();
                    this.categories[index] = category;
                    category.id = reader.readInt();
                    category.order = reader.readInt();
                    category.name = reader.readString();
                    int tagCount = reader.readCount();

                    for (int index_2 = 0; index_2 < tagCount; ++index_2) {
                        String key = reader.readString();
                        String value = reader.readString();
                        category.tags.put(key, value);
                    }
                    // parentId comes from the "parent" tag when present and is 0 otherwise.
                    category.parentId = Integer.parseInt(category.tags.containsKey("parent") ? category.tags.get("parent") : "0");
                }
            } finally {
                // Runs on every exit from the inner try, including the early return and thrown IO
                // errors, so the raw resource stream is closed.
                if (reader != null) {
                    reader.stream.close();
                }
            }

            return true;
        } catch (Resources.NotFoundException notFound) {
            return false;
        } catch (IOException ioException) {
            Log.e("XMS", "Error reading category dat file: " + ioException.getMessage());
            return false;
        }
    }

    /**
     * A null or empty tag falls back to the default icon name. The texture is looked up on the
     * painter's canvas under its title.
     */
    private Texture loadIcon(String tag) {
        if (tag == null || tag.length() <= 0) {
            tag = "instr_icon_grandpiano";
        }

        return instrumentHost.canvas.findTexture(tag, instrumentHost.title);
    }

    final void scanInstrumentDirectory(File directory) {
        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // loaded. The instruments are added in the order listFiles returns them.
        File[] files = directory.listFiles(this.instrumentFilter);
        if (files != null) {
            int totalFiles = files.length;
            int filesProcessed = 0;
            int fileIndex = 0;

            for (; fileIndex < totalFiles; ++fileIndex) {
                File instrumentFile = files[fileIndex];
                // Counted before loading, so files that fail to load still advance the progress
                // fraction.
                ++filesProcessed;
                String absolutePath = instrumentFile.getAbsolutePath();
                File instrFileLoader = new File(absolutePath);

                ClipTrack instr = InstrFileLoader.loadInstrument(this.context, instrFileLoader);
                if (instr != null) {
                    this.addInstrument(instr);
                }

                if (instr != null) {
                    // layoutClips(true) runs only on instruments that loaded and were added.
                    instr.layoutClips(true);
                    // Progress is published only for files that loaded. It is the processed count
                    // divided by the file count; with five files, the third gives 3 / 5 = 0.6.
                    Events.loadProgress.value = (float) filesProcessed / totalFiles;
                    Events.loadProgress.publish();
                }
            }
        }
    }

    public final void updatePurchaseStates() {
        int index;
        boolean unlockedClassic;
        boolean unlockedBand;
        boolean unlockedElectro;
        boolean unlockedWorld;

        SharedPreferences localSettings = this.host.getPreferences();
        Set<String> unlockedProducts = new HashSet<>();
        ArrayList<String> allInOneProducts = new ArrayList<>();
        ArrayList<String> classicProducts = new ArrayList<>();
        ArrayList<String> bandProducts = new ArrayList<>();
        ArrayList<String> electroProducts = new ArrayList<>();
        ArrayList<String> worldProducts = new ArrayList<>();
        boolean isPurchased = false;

        // Every instrument starts enabled. Only those listed in allInstruments are re-evaluated
        // below, so instruments outside every package stay enabled.
        for (index = 0; index < this.instruments.size(); ++index) {
            this.instruments.get(index).enabled = true;
        }

        try {
            // Product ids are stored as one string joined by ';'. An empty preference yields a set
            // holding only the empty string, which matches no package. Any exception leaves the
            // set empty, so every package reads as not bought.
            unlockedProducts = new HashSet<>(Arrays.asList(localSettings.getString("purchasedProductIds", "").split(";")));
        } catch (Exception ignored) {

        }

        boolean unlockedAllInOne = unlockedProducts.contains("allinonepackage");

        unlockedClassic = unlockedProducts.contains("classicpackage");
        unlockedBand = unlockedProducts.contains("bandpackage");
        unlockedElectro = unlockedProducts.contains("electropackage");
        unlockedWorld = unlockedProducts.contains("worldpackage");

        // The package lists come from host.undoManager; only their labels are kept, for matching
        // against instrument labels below.
        for (index = 0; index < this.host.undoManager.allInstruments.size(); ++index) {
            PackageItem instrument = (PackageItem) this.host.undoManager.allInstruments.get(index);
            allInOneProducts.add(instrument.label);
        }

        for (index = 0; index < this.host.undoManager.classicInstruments.size(); ++index) {
            PackageItem instrument = (PackageItem) this.host.undoManager.classicInstruments.get(index);
            classicProducts.add(instrument.label);
        }

        for (index = 0; index < this.host.undoManager.bandInstruments.size(); ++index) {
            PackageItem instrument = (PackageItem) this.host.undoManager.bandInstruments.get(index);
            bandProducts.add(instrument.label);
        }

        for (index = 0; index < this.host.undoManager.electroInstruments.size(); ++index) {
            PackageItem instrument = (PackageItem) this.host.undoManager.electroInstruments.get(index);
            electroProducts.add(instrument.label);
        }

        for (index = 0; index < this.host.undoManager.worldInstruments.size(); ++index) {
            PackageItem instrument = (PackageItem) this.host.undoManager.worldInstruments.get(index);
            worldProducts.add(instrument.label);
        }

        // An instrument sold in a package is enabled when any package containing it was bought.
        for (index = 0; index < this.instruments.size(); ++index) {
            if (allInOneProducts.contains(this.instruments.get(index).label)) {
                // && binds tighter than ||, so each line reads as "already unlocked, or in this
                // package and this package was bought". Example: an instrument in the band list
                // with only bandpackage bought gives isClassic false and isBand true, so it is
                // enabled. A listed instrument with no package bought ends up disabled.
                boolean isClassic = unlockedAllInOne || classicProducts.contains(this.instruments.get(index).label) && unlockedClassic;
                boolean isBand = isClassic || bandProducts.contains(this.instruments.get(index).label) && unlockedBand;
                boolean isElectro = isBand || electroProducts.contains(this.instruments.get(index).label) && unlockedElectro;
                isPurchased = isElectro || worldProducts.contains(this.instruments.get(index).label) && unlockedWorld;
                this.instruments.get(index).enabled = isPurchased;
            }
        }
    }

    /**
     * Reassigns the category or id of the incoming instrument as needed, drops an older copy, and
     * appends the new one at the end of the list.
     */
    private void addInstrument(ClipTrack instrument) {
        boolean[] duplicates;
        int position;
        // Category 0, or an id missing from categories, becomes 101; categories must already be
        // loaded here.
        if (instrument.lastIndex == 0 || this.findCategoryById(instrument.lastIndex) == null) {
            instrument.lastIndex = 101;
        }

        // Only positive ids are checked, so instruments with id 0 or below are always appended.
        if (instrument.lastUpdate > 0L) {
            boolean isDuplicate = true;
            duplicates = new boolean[this.instruments.size()];
            position = 0;

            // Only the first existing instrument with the same id counts. An equal label marks the
            // old entry to be replaced by the new one. A different or null label gives the
            // newcomer a new id instead.
            for (ClipTrack existing : this.instruments) {
                duplicates[position] = false;
                if (existing.lastUpdate != instrument.lastUpdate) {
                    ++position;
                } else {

                    if (existing.label != null && instrument.label != null) {
                        isDuplicate = existing.label.equals(instrument.label);
                    } else {
                        isDuplicate = false;
                    }

                    duplicates[position] = isDuplicate;
                    if (!isDuplicate) {
                        // Same id but a different instrument: assign a new random id.
                        instrument.lastUpdate = (long) (this.random.nextInt(2147383648) + 100000);
                    }
                    break;
                }
            }

            for (position = 0; position < this.instruments.size(); ++position) {
                if (duplicates[position]) {
                    this.instruments.remove(position);
                }
            }
        }

        if (!this.loadingFromFile && instrument.texture == null) {
            // The canvas is disabled only while the icon is looked up, and then enabled again.
            this.instrumentHost.canvas.enabled = false;
            instrument.texture = this.loadIcon(instrument.tag);
            this.instrumentHost.canvas.enabled = true;
        }

        // Appending at the end is what lets start() take the last element as the metronome.
        this.instruments.add(instrument);
    }

    /**
     * Fills in icons for instruments added while loadingFromFile skipped them; icons already set
     * are left alone.
     */
    public final void ensureInstrumentIcons() {
        for (ClipTrack instr : this.instruments) {
            if (instr.texture == null) {
                instr.texture = this.loadIcon(instr.tag);
            }
        }
    }

    /**
     * Reuses a pooled list, clearing whatever the last user left in it; a first use creates one
     * with capacity 2. Callers must pass the holder to ObjectPool.release in a finally block.
     */
    final PooledParams obtainParamList() {
        PooledParams pooled = this.playbackParamPool.acquire();
        if (pooled.params == null) {
            pooled.params = new ArrayList<>();
            ((ArrayList) pooled.params).ensureCapacity(2);
        } else {
            ((ArrayList) pooled.params).clear();
        }

        return pooled;
    }

    /**
     * The pooled params are not reset, so each play method assigns every field itself to avoid
     * carrying over values from the previous note.
     */
    final PooledParams obtainPlaybackParams() {
        PooledParams pooled = this.previewParamPool.acquire();
        if (pooled.params == null) {
            pooled.params = new Jni.PlaybackParams();
        }

        return pooled;
    }

    /**
     * Plays a note of currentInstrument on trackBus at priority 2, so start() must have set
     * currentInstrument.
     */
    public final void playPreviewNote(int note, boolean immediate) {
        // The key is octave * 2, plus one when note is above 1. Example: octave 3 with note 2
        // gives key 7.
        int key = this.settings.octave * 2;
        // This stores the global volume into the instrument's zoomX, where it stays; it then
        // serves as gain, trackGain and eventGain for this note.
        this.currentInstrument.zoomX = this.host.settingsChanged.volume;
        if (note > 1) {
            ++key;
        }

        PooledParams params = null;
        try {
            params = this.obtainPlaybackParams();
            Jni.PlaybackParams selectedClip = (Jni.PlaybackParams) params.params;
            selectedClip.trackId = Constants.kSourceIdNil;
            selectedClip.instrId = (int) this.currentInstrument.lastUpdate;
            selectedClip.noteId = 1;
            selectedClip.key = key;
            selectedClip.sampleBaseKey = key;
            selectedClip.gain = this.currentInstrument.zoomX;
            selectedClip.initialGain = 0.0F;
            selectedClip.trackGain = this.currentInstrument.zoomX;
            selectedClip.eventGain = this.currentInstrument.zoomX;
            selectedClip.pan = 0.0F;
            selectedClip.inPoint = 0L;
            selectedClip.attack = this.currentInstrument.zoomY;
            selectedClip.release = this.currentInstrument.panX;
            selectedClip.releasing = false;
            selectedClip.pitchbend = 0.0F;
            selectedClip.pitchbendOffset = 0.0F;
            selectedClip.pitchbendRange = 24.0F;
            selectedClip.priority = 2;
            selectedClip.triggerNow = immediate;

            Clip clip = this.currentInstrument.getClip(key);
            // getClip(key) must return a clip for the key, since its sound is read here with no
            // null check.
            Jni.Xound.getInstance().playSound(selectedClip, clip.sound, this.trackBus);
        } finally {
            ObjectPool.release(params);
        }
    }

    public final void playNote(Track source, Note note, int channel, boolean immediate) {
        // Does nothing for null tracks, notes or instruments, for instruments whose zoomX volume
        // is 0 or less, and for tracks that are not INSTRUMENT tracks.
        if (source != null && note != null && source.source != null && !(source.source.zoomX <= 0.0F)) {
            if (source.mode == TrackType.INSTRUMENT) {
                Jni.Xound instance = Jni.Xound.getInstance();
                PooledParams clipsPooled = null;
                try {
                    clipsPooled = this.obtainParamList();
                    ArrayList clips = (ArrayList) clipsPooled.params;
                    // collectClips fills the pooled list with the clips matching the pitch. An
                    // empty list returns at once, and the finally block still gives the list back.
                    source.source.collectClips(note.pitch, clips);
                    if (clips.isEmpty()) {
                        return;
                    }

                    int clipCount = clips.size();

                    for (int index = 0; index < clipCount; ++index) {
                        Clip clip = (Clip) clips.get(index);
                        Sound sound = clip.sound;
                        // Clips with no sound, a sound not yet loaded, or a gain of 0 or less are
                        // skipped, but they still count in clipCount.
                        if (sound != null && sound.isLoaded() && !(clip.gain <= 0.0F)) {
                            float sampleCount = sound.getBufferLength();
                            float sampleRate = sound.getSampleRate();
                            PooledParams paramsPooled = null;

                            try {
                                paramsPooled = this.obtainPlaybackParams();
                                Jni.PlaybackParams paramsList = (Jni.PlaybackParams) paramsPooled.params;
                                paramsList.trackId = source.serial;
                                paramsList.instrId = (int) source.source.lastUpdate;
                                paramsList.noteId = channel;
                                paramsList.key = note.pitch;
                                paramsList.sampleBaseKey = clip.baseKey;
                                paramsList.trackGain = source.volume;
                                // Velocity is scaled from 0..127 to 0..1. Example: instrument
                                // volume 1.0, clip gain 0.8 and velocity 64 give 1.0 * 0.8 * 64 /
                                // 127 = 0.403.
                                paramsList.eventGain = source.source.zoomX * clip.gain * note.velocity / 127.0F;
                                paramsList.gain = paramsList.trackGain * paramsList.eventGain;
                                paramsList.initialGain = 0.0F;
                                if (clipCount > 1) {
                                    // Crossfade between neighbouring samples by key distance.
                                    Clip adjacentClip = index == 0 ? (Clip) clips.get(1) : (Clip) clips.get(index - 1);
                                    float centerDistance = Math.abs(paramsList.key - clip.baseKey);
                                    float adjacentDistance = Math.abs(paramsList.key - adjacentClip.baseKey);
                                    // Example: key 62 with this clip's baseKey 60 and the
                                    // neighbour's 64 gives distances 2 and 2, so gain 1 - 2/4 =
                                    // 0.5. A key right on baseKey gives 1.0. Results are floored
                                    // at kSourceGainMin.
                                    float adjustedGain = 1.0F - centerDistance / (adjacentDistance + centerDistance);
                                    if (adjustedGain < Constants.kSourceGainMin) {
                                        adjustedGain = Constants.kSourceGainMin;
                                    }

                                    paramsList.gain = adjustedGain * paramsList.gain;
                                }

                                // Keys at or above cutoffNote are scaled down linearly from full
                                // gain at the cutoff toward scale at key 128. Example: cutoff 64,
                                // key 96 and scale 0.5 give ratio 32/64 = 0.5 and a factor of 1 -
                                // 0.5 * 0.5 = 0.75.
                                if (source.source.selected && source.source.scale != 1.0F && paramsList.key >= source.source.cutoffNote && source.source.highNote > source.source.cutoffNote) {
                                    float keyRatio = (float) (paramsList.key - source.source.cutoffNote) / (128 - source.source.cutoffNote);
                                    paramsList.gain *= 1.0F - keyRatio * (1.0F - source.source.scale);
                                }

                                float offsetSamples = sampleCount - clip.offsetRatio * sampleRate;
                                offsetSamples *= source.offset;
                                // The start sample is offsetRatio * sampleRate plus offset times
                                // the rest of the buffer. Offset 0 starts at the clip offset and
                                // offset 1 at the end. With 44100 samples at 44100 Hz, offsetRatio
                                // 0.1 and offset 0.5, inPoint is 4410 + 0.5 * 39690 = 24255.
                                paramsList.inPoint = (long) (clip.offsetRatio * sampleRate + offsetSamples);
                                // No voice is started when the start point falls within the last
                                // two samples of the buffer.
                                if (!((float) paramsList.inPoint >= sampleCount - 2.0F)) {
                                    paramsList.pan = source.pan;
                                    paramsList.attack = source.attack;
                                    paramsList.release = source.release;
                                    // A note starting partway into the sample gets at least
                                    // kAttackTimeMin of attack instead of starting at full level.
                                    if (paramsList.inPoint > 0L && paramsList.attack == 0.0F) {
                                        paramsList.attack = Constants.kAttackTimeMin;
                                    }

                                    paramsList.releasing = false;
                                    // Only notes on channel kSourceIdNil or 9999 take the global
                                    // pitch bend; others get no bend and a range of 24.
                                    boolean channelEnabled = channel == Constants.kSourceIdNil || channel == 9999;
                                    // The bend value is divided by 24; a value of 12 gives 0.5.
                                    // The offset copies it only when pitch bend is enabled.
                                    paramsList.pitchbend = channelEnabled ? (float) this.host.settingsChanged.pitchBendValue / 24.0F : 0.0F;
                                    paramsList.pitchbendOffset = channelEnabled && this.host.settingsChanged.pitchBendEnabled ? paramsList.pitchbend : 0.0F;
                                    paramsList.pitchbendRange = channelEnabled ? (float) this.host.settingsChanged.pitchBendRange : 24.0F;
                                    paramsList.priority = 0;
                                    paramsList.triggerNow = immediate;
                                    instance.playSound(paramsList, sound, this.getBus(source.transpose));
                                }
                            } finally {
                                ObjectPool.release(paramsPooled);
                            }
                        }
                    }
                } finally {
                    ObjectPool.release(clipsPooled);
                }
            }
        }
    }

    /**
     * Starts an AUDIO track's sound at the given sample position at priority 2. Returns true once
     * the request has been sent, and false for null tracks, tracks without a sound, or non-audio
     * tracks.
     */
    final boolean playSustainedSample(Track source, int noteIndex, long position) {
        if (source != null && source.sound != null && source.mode == TrackType.AUDIO) {
            PooledParams pooled = null;
            try {
                pooled = this.obtainPlaybackParams();
                Jni.PlaybackParams params = (Jni.PlaybackParams) pooled.params;
                params.trackId = source.serial;
                params.instrId = Constants.kSourceIdNil;
                params.noteId = noteIndex;
                params.key = Constants.kSourceIdNil;
                params.sampleBaseKey = Constants.kSourceIdNil;
                params.trackGain = source.volume;
                params.eventGain = 0.7874F;
                params.gain = params.trackGain * params.eventGain;
                params.initialGain = 0.0F;
                params.releasing = false;
                params.pan = 0.0F;
                params.inPoint = position;
                // Starting past sample 0 gets the minimum attack; starting at 0 gets none.
                params.attack = position > 0L ? Constants.kAttackTimeMin : 0.0F;
                params.release = 0.0F;
                params.pitchbend = 0.0F;
                params.pitchbendOffset = 0.0F;
                params.pitchbendRange = 24.0F;
                params.priority = 2;
                params.triggerNow = true;
                Jni.Xound.getInstance().playSound(params, source.sound, this.getBus(source.transpose));
            } finally {
                ObjectPool.release(pooled);
            }

            return true;
        } else {
            return false;
        }
    }

    // Preview key for the given rotation step (0..2) of an instrument.
    private static int getOctaveOffset(int rotation, ClipTrack instrument) {
        // Non-melodic instruments always use key 36. For melodic instruments in the listed ids, or
        // in category 25, rotation steps 0, 1 and 2 give 12, 24 and 36; other melodic instruments
        // give 36, 48 and 24. Any rotation above 1 takes the last branch.
        byte base = 24;
        short octave_1 = base;
        if (instrument.firstIndex == InstrumentTypes.MELODIC) {
            boolean isMajor = instrument.lastUpdate >= 1001L && instrument.lastUpdate <= 1040L || instrument.lastUpdate == 8L || instrument.lastUpdate == 19L || instrument.lastUpdate == 26L || instrument.lastUpdate == 31L
                    || instrument.lastUpdate == 35L || instrument.lastUpdate == 36L || instrument.lastUpdate == 55L || instrument.lastUpdate == 75L || instrument.lastUpdate == 76L || instrument.lastUpdate == 77L
                    || instrument.lastUpdate == 78L
                    || instrument.lastIndex == 25;
            if (isMajor) {
                if (rotation == 0) {
                    octave_1 = 12;
                } else if (rotation == 1) {
                    octave_1 = base;
                } else {
                    octave_1 = 36;
                }
            } else if (rotation == 0) {
                octave_1 = 36;
            } else if (rotation == 1) {
                octave_1 = 48;
            } else {
                octave_1 = base;
            }
        } else {
            octave_1 = 36;
        }

        return octave_1;
    }

    /**
     * AUDIO tracks play their whole sound from sample 0. Other tracks play their instrument's clip
     * at the rotating preview key, with the same instrId that stopTrackVoices uses.
     */
    public final void playTrackEvent(Track event) {
        if (event != null) {
            if (event.mode == TrackType.AUDIO) {
                if (event.sound != null) {
                    PooledParams params = null;

                    try {
                        params = this.obtainPlaybackParams();
                        Jni.PlaybackParams playback = (Jni.PlaybackParams) params.params;
                        playback.trackId = event.serial;
                        playback.instrId = Constants.kSourceIdNil;
                        playback.noteId = Constants.kSourceIdNil;
                        playback.key = Constants.kSourceIdNil;
                        playback.sampleBaseKey = Constants.kSourceIdNil;
                        playback.trackGain = event.volume;
                        playback.eventGain = 0.7874F;
                        playback.gain = playback.trackGain * playback.eventGain;
                        playback.initialGain = 0.0F;
                        playback.releasing = false;
                        playback.pan = 0.0F;
                        playback.inPoint = 0L;
                        playback.attack = 0.0F;
                        playback.release = 0.0F;
                        playback.pitchbend = 0.0F;
                        playback.pitchbendOffset = 0.0F;
                        playback.pitchbendRange = 24.0F;
                        playback.priority = 0;
                        playback.triggerNow = true;
                        Jni.Xound.getInstance().playSound(playback, event.sound, this.getBus(event.transpose));
                    } finally {
                        ObjectPool.release(params);
                    }
                }
            } else {
                // Only stopTrackVoices advances the rotation. So the same instrument steps through
                // its three keys across start/stop pairs, and a different instrument starts again
                // at step 0.
                if (event.source.lastUpdate != this.lastNoteKey || this.rotationIndex >= 3) {
                    this.rotationIndex = 0;
                }

                this.lastNoteKey = event.source.lastUpdate;
                this.currentRange = getOctaveOffset(this.rotationIndex, event.source);
                int octaveOffset = this.currentRange;
                // With no clip at that key, or a clip without a sound, nothing plays; lastNoteKey
                // and currentRange are updated anyway.
                Clip clip = event.source.clipAt(this.currentRange);
                if (clip != null && clip.sound != null) {
                    PooledParams pooled = null;

                    try {
                        pooled = this.obtainPlaybackParams();
                        Jni.PlaybackParams params = (Jni.PlaybackParams) pooled.params;
                        params.trackId = event.serial;
                        // The instrument id is taken from sourceLength, the same value
                        // stopTrackVoices passes, so the stop matches this voice.
                        params.instrId = (int) event.sourceLength;
                        params.noteId = Constants.kSourceIdNil;
                        params.key = octaveOffset;
                        params.sampleBaseKey = clip.baseKey;
                        params.trackGain = event.volume;
                        params.eventGain = event.source.zoomX * clip.gain * 0.795F;
                        params.gain = params.trackGain * params.eventGain;
                        params.initialGain = 0.0F;
                        // Same start point as in playNote: the clip offset plus event.offset times
                        // the rest of the buffer.
                        params.inPoint = (long) (event.offset * (clip.sound.getBufferLength() - clip.offsetRatio * clip.sound.getSampleRate())
                                + clip.offsetRatio * clip.sound.getSampleRate());
                        params.pan = event.pan;
                        params.attack = event.attack;
                        params.release = event.release;
                        params.releasing = false;
                        params.pitchbend = 0.0F;
                        params.pitchbendOffset = 0.0F;
                        params.pitchbendRange = 0.0F;
                        params.pitchbend = 0.0F;
                        params.pitchbendOffset = 0.0F;
                        params.pitchbendRange = 24.0F;
                        params.priority = 0;
                        params.triggerNow = true;
                        Jni.Xound.getInstance().playSound(params, clip.sound, this.getBus(event.transpose));
                    } finally {
                        ObjectPool.release(pooled);
                    }
                }
            }
        }
    }

    /**
     * Works out the key from rotationIndex before advancing it, so it releases the key the last
     * playTrackEvent started while the instrument is unchanged.
     */
    public final void stopTrackVoices(Track source) {
        int octave = getOctaveOffset(this.rotationIndex, source.source);
        Jni.Xound.getInstance().player.stopSources(source.serial, (int) source.sourceLength, Constants.kSourceIdAll, octave, Constants.Urgency.ReleaseDefault);
        ++this.rotationIndex;
        if (this.rotationIndex >= 3) {
            this.rotationIndex = 0;
        }
    }

    /**
     * trackGain acts here as a duration in seconds: it must exceed kAttackTimeMin, and
     * scheduleRelease runs the release task that many seconds later.
     */
    public final void playClipWithRelease(int key, float gain, Track target, float trackGain) {
        if (target != null && target.source != null && !(trackGain <= Constants.kAttackTimeMin)) {
            Clip clip = target.source.clipAt(key);
            if (clip != null && clip.sound != null) {
                PooledParams pooled = null;

                try {
                    pooled = this.obtainPlaybackParams();
                    Jni.PlaybackParams params = (Jni.PlaybackParams) pooled.params;
                    params.trackId = Constants.kSourceIdNil;
                    params.instrId = Constants.kSourceIdNil;
                    // Note id 9999 is one of the two ids that playNote gives the global pitch
                    // bend.
                    params.noteId = 9999;
                    params.key = key;
                    params.sampleBaseKey = clip.baseKey;
                    params.trackGain = target.volume;
                    params.eventGain = gain;
                    params.gain = params.trackGain * params.eventGain;
                    params.initialGain = 0.0F;
                    params.inPoint = 0L;
                    params.pan = target.pan;
                    params.attack = target.attack;
                    params.release = 0.5F;
                    params.releasing = false;
                    params.pitchbend = 0.0F;
                    params.pitchbendOffset = 0.0F;
                    params.pitchbendRange = 24.0F;
                    params.priority = 0;
                    params.triggerNow = true;
                    Jni.Xound.getInstance().playSound(params, clip.sound, this.getBus(target.transpose));
                } finally {
                    ObjectPool.release(pooled);
                }

                // Scheduled only when a clip actually played.
                this.scheduleRelease(trackGain);
            }
        }
    }

    /**
     * Clamps to kReleaseTimeMin and converts seconds to whole milliseconds, truncating. Example:
     * 0.25 becomes 250 ms. Each call queues its own run of releaseTask.
     */
    final void scheduleRelease(float duration) {
        if (duration < Constants.kReleaseTimeMin) {
            duration = Constants.kReleaseTimeMin;
        }

        duration *= 1000.0F;
        long delay = (long) duration;
        this.scheduler.schedule(this.releaseTask, delay, TimeUnit.MILLISECONDS);
    }

    // Wakes the audio output, sets up the buses and effects (the reverb at its saved quality), then
    // loads the categories, the installed instruments and the metronome (currentInstrument) and
    // applies the purchase states.
    public final void start() {
        Jni.Xound engine = Jni.Xound.getInstance();
        engine.resume();
        // The effects below are all created on masterBus; previewBus and trackBus start without
        // effects.
        masterBus = engine.router.getOutputBus(0);
        previewBus = new Jni.Bus();
        trackBus = new Jni.Bus();
        reverb = new Jni.Reverb(masterBus);
        // The saved reverbQuality setting is an index into qualityValues.
        reverb.setQuality(Jni.Reverb.qualityValues[host.settingsChanged.reverbQuality]);
        delay = new Jni.Delay(masterBus);
        equalizer = new Jni.Equalizer(masterBus);
        distortion = new Jni.Distortion(masterBus);
        filter = new Jni.Filter(masterBus);
        clipper = new Jni.Clipper(masterBus);
        loadCategories();
        scanInstrumentDirectory(instrumentsDir);
        // The size is taken between the two scans, so growth shows only instruments added by the
        // Metronome scan. Only the last one added becomes currentInstrument and is loaded in full;
        // any others stay in the list.
        int count = instruments.size();
        scanInstrumentDirectory(metronomeDir);
        if (instruments.size() > count) {
            currentInstrument = instruments.remove(instruments.size() - 1);
            currentInstrument.loadAll(null);
        }
        // Runs after both scans so every loaded instrument gets its enabled flag.
        updatePurchaseStates();
        loaded = true;
    }

    public final ClipTrack instrument(long id) {
        return findInstrumentById(id);
    }

    // EffectsPanel: an effect put back to its defaults shows them on the effects screen
    public void syncEffect(Jni.Effect effect) {
        // The effect argument is not read; only the dirty flag for the effects view slot is set.
        this.host.dirtyViews[ViewIds.EFFECTS - 1] = true;
    }

    // PianoRollEditor: sounds a note of the track's instrument (velocity 0..1) as a preview voice,
    // note id 9999, which the editor stops before the next preview (the engine's voices sound
    // until stopped, so the length in seconds is not needed here)
    public final void previewNote(int pitch, float velocity, Track track, float seconds) {
        final Note note = new Note(0);
        note.pitch = pitch;
        // Velocity 0..1 maps to 0..127 with rounding; 0.5 gives 63.5, which rounds to 64.
        note.velocity = Math.round(velocity * 127.0f);
        playNote(track, note, 9999, true);
  }

    // InstrumentsTab and the shop (MusicStudioActivityHelper)
    public boolean listChanged = true;

    public final Category getCategory(int id) {
        return findCategoryById(id);
    }

    public final void refresh() {
        updatePurchaseStates();
    }

    /**
     * Paired with stopPreview: each start/stop pair on the same instrument moves the preview to
     * the next of its three keys.
     */
    public final void startPreview(Track track) {
        playTrackEvent(track);
    }

    public final void stopPreview(Track track) {
        stopTrackVoices(track);
    }

    /**
     * The duration becomes the delay, in seconds, before the scheduled release.
     */
    public final void playPreviewNote(int key, float gain, Track track, float duration) {
        playClipWithRelease(key, gain, track, duration);
    }

    /**
     * The number of loaded instruments that belong to the shop package at packageIndex (0 all-in-one,
     * 1 classic, 2 band, 3 electro, 4 world).
     */
    public final int getInstalledSampleCount(int packageIndex) {
        // The labels are the titles of the package's items. Each loaded instrument whose label is
        // in that list adds one to the count.
        final ArrayList<String> labels = new ArrayList<>();
        for (Object item : ((ShopItem) this.host.undoManager.packages.get(packageIndex)).items) {
            labels.add(((ShopItem) item).title);
        }
        int count = 0;
        for (ClipTrack instrument : this.instruments) {
            if (labels.contains(instrument.label)) {
                ++count;
            }
        }
        return count;
    }

    // TracksView: its names of the pooled playback params and of the buses
    final PooledParams obtainParams() { return obtainPlaybackParams(); }
    /**
     * Same mapping as getBus: 1 and 2 give previewBus, 3 gives trackBus, and anything else gives
     * masterBus.
     */
    public final Jni.Bus bus(int output) { return getBus(output); }
}
