package com.talvotor.musicstudio3;

/** A song was loaded: the instruments screen follows the selected track. */
final class Event14Listener implements Runnable {
    final InstrumentsTab owner;

    Event14Listener(InstrumentsTab owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateAddTrackButton();
        owner.updateCategorySelection();
    }
}
