package com.talvotor.musicstudio3;

/** A track was added or removed: the instruments screen follows the selected track. */
final class Event12Listener implements Runnable {
    final InstrumentsTab owner;

    Event12Listener(InstrumentsTab owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateAddTrackButton();
        owner.updateCategorySelection();
    }
}
