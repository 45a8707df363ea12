package com.talvotor.musicstudio3;

/**
 * Adapts WaveformRulerLayout.updateTime (the keyboard screen's name of updatePlayhead) to a Runnable so it can be registered as an Event listener.
 */
final class OwnerTask implements Runnable {
    final WaveformRulerLayout owner;
    OwnerTask(WaveformRulerLayout aOwner) {
        owner = aOwner;
    }
    public final void run() {
    	owner.updateTime();
    }
}
