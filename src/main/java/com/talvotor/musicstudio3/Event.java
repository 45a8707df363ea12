/*
 * Holds Runnable listeners and runs them in insertion order on the caller's thread; add, post,
 * publish and open are aliases of addListener and fire.
 */
package com.talvotor.musicstudio3;

import java.util.ArrayList;

public class Event {
	ArrayList listeners = new ArrayList();
	public final void addListener(Runnable aListener) {
		listeners.add(aListener);
	}

	public final void fire() {
		// The size is read once, so a listener added during fire first runs on the next fire.
		int l = listeners.size();
		for (int i = 0; i < l; i++) {
			((Runnable) listeners.get(i)).run();
		}
	}

	public final void add(Runnable aListener) {
		addListener(aListener);
	}

	public final void post() {
		fire();
	}

	public final void publish() {
		fire();
	}

	// TrackEditMenu: its name of fire
	public final void open() {
		fire();
	}
}
