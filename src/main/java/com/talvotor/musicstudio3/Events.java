/*
 * Holds the program's shared events as static final instances, so one part adds a listener and
 * another fires the same object with no reference passed between them. The typed events carry a
 * public payload field, and since fire passes no argument, listeners read the value from that
 * field. Event offers no way to remove a listener, so listeners added here stay for as long as the
 * class is loaded. loadProgress is not a new event but a second name for floatEvent27, so
 * listeners added under either name share one list.
 */
package com.talvotor.musicstudio3;

public final class Events {
	/**
	 * Each numbered event is a separate instance, so firing one runs none of another's listeners.
	 */
	static final Event event1 = new Event();
	static final Event event2 = new Event();
	static final Event event3 = new Event();
	static final Event event4 = new Event();
	static final Event event5 = new Event();
	static final Event event6 = new Event();
	static final Event event7 = new Event();
	static final Event event8 = new Event();
	static final Event event9 = new Event();
	static final Event event10 = new Event();
	static final Event event11 = new Event();
	static final Event event12 = new Event();
	static final Event event13 = new Event();
	static final Event event14 = new Event();
	static final Event event15 = new Event();
	static final Event event16 = new Event();
	static final Event event17 = new Event();
	static final Event event18 = new Event();
	static final Event event19 = new Event();
	static final Event event20 = new Event();
	static final Event event21 = new Event();
	static final Event event22 = new Event();
	/**
	 * textEvent23 and textEvent38 carry a String in their text field.
	 */
	static final TextEvent textEvent23 = new TextEvent();
	static final Event event24 = new Event();
	static final Event event25 = new Event();
	static final Event event26 = new Event();

	/**
	 * floatEvent27 is the same object that loadProgress names below.
	 */
	static final FloatEvent floatEvent27 = new FloatEvent();
	static final FloatEvent floatEvent28 = new FloatEvent();
	static final FloatEvent floatEvent29 = new FloatEvent();

	static final Event event30 = new Event();
	static final Event event31 = new Event();
	static final Event event32 = new Event();
	static final Event event33 = new Event();
	static final Event event34 = new Event();
	static final Event event35 = new Event();
	static final Event event36 = new Event();
	static final Event event37 = new Event();

	static final TextEvent textEvent38 = new TextEvent();

	static final Event event39 = new Event();
	static final FileEvent fileEvent40 = new FileEvent();

	static final Event event41 = new Event();
	static final Event event42 = new Event();

	// Named events the files fire and listen to
	static final FloatEvent loadProgress = floatEvent27;
	/**
	 * Apart from loadProgress, the named events are new instances, not aliases of numbered ones.
	 */
	static final Event CONFIRMED = new Event();
	static final Event EDIT_STARTED = new Event();
	static final Event EDIT_FINISHED = new Event();
	static final Event LAYOUT_CHANGED = new Event();
	static final Event SHOW_TRACKS = new Event();
	static final Event SONG_LENGTH_CHANGED = new Event();
	static final Event TEMPO_CHANGED = new Event();
	static final Event editAudio = new Event();
	static final Event keyboardLayoutChanged = new Event();
	static final Event playPositionChanged = new Event();
	static final Event recordingStarted = new Event();
	static final Event refreshRequested = new Event();
	static final Event resetRequested = new Event();
	static final Event resized = new Event();
	static final Event selectionChanged = new Event();
	static final Event settingsChanged = new Event();
	static final Event songClosed = new Event();
	static final Event songLoaded = new Event();
	static final Event trackAdded = new Event();
	static final Event trackRemoved = new Event();
	static final Event trackSwipe = new Event();
	static final Event tracksChanged = new Event();
	static final Event waveformChanged = new Event();

	// SetupScreen: the accelerometer
	static final Accelerometer accelerometer = new Accelerometer();
	// TrackEditMenu: a pattern track's bars are opened
	static final Event patternView = new Event();
}
