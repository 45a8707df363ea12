package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;

/**
 * Releases the keys that InstrumentManager.playClipWithRelease started (note id 9999) once their
 * time is up.
 */
final class ReleaseTask implements Runnable {
	ReleaseTask(InstrumentManager owner) {
	}

	public void run() {
		Jni.Xound.getInstance().player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll, 9999, Constants.kSourceIdAll, Constants.Urgency.ReleaseDefault);
	}
}
