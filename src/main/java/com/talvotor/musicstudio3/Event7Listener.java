package com.talvotor.musicstudio3;

/** The song's tracks changed: the instruments screen follows the selected track. */
final class Event7Listener implements Runnable {
    final InstrumentsTab owner;

    Event7Listener(InstrumentsTab owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateAddTrackButton();
        owner.updateCategorySelection();
    }
}
