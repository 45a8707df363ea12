package com.talvotor.musicstudio3;

/** The owned packages changed: the Shop row and the instruments open to play are listed anew. */
final class Event35Listener implements Runnable {
    final InstrumentsTab owner;

    Event35Listener(InstrumentsTab owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.rebuildCategoryList();
        owner.reloadEffects();
    }
}
