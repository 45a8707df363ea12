package com.talvotor.musicstudio3;

/** The selected track changed: the instruments screen follows it. */
final class Event11Listener implements Runnable {
    final InstrumentsTab owner;

    Event11Listener(InstrumentsTab owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateAddTrackButton();
        owner.updateCategorySelection();
    }
}
