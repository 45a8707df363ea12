package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Clock;

/** Fades in the track move popup once the touch has been held long enough. */
final class FadeInTask implements Runnable {

    final MixerControls mixer;

    FadeInTask(MixerControls mixer) {
        this.mixer = mixer;
    }

    @Override
    public final void run() {
        // Does nothing once a fade has begun or playback was running, so the popup opens at most
        // once per hold.
        if (!mixer.reordering && !mixer.scrolling) {
            if (mixer.pressTime != 0 && mixer.host.appInfo.mode ==
                    1) {
                // Opens only after the touch has been held for at least 0.9 s.
                if (!(Clock.elapsedSeconds(mixer.pressTime) < 0.9f)) {
                    mixer.reordering = true;
                    mixer.recoloring = true;
                    // Records the undo step with the selection as it was, before currentIndex
                    // changes below.
                    mixer.host.pushUndo(
                            UndoAction.MOVE_TRACK,
                            mixer.host.song.currentIndex + 1);
                    mixer.popupGroup.resetAnimation();
                    mixer.popupGroup.fadeInTo(0.1f);
                    if (!mixer.host.settingsChanged.animationsEnabled
                            || (mixer.host.playing &&
                            !mixer.host.settingsChanged.reduceMotion)) {
                        mixer.popupGroup.playAnimation();
                    }

                    // select the track
                    mixer.host.song.currentIndex =
                            mixer.controller.indexFor(mixer.host.appInfo.palette.primary);
                    mixer.host.playheadNeedsUpdate = true;
                }
            }
        }
    }
}
