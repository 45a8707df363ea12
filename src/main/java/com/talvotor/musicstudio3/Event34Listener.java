package com.talvotor.musicstudio3;

/** The downloaded packages changed: the instrument list is reloaded. */
final class Event34Listener implements Runnable {
    final InstrumentsTab owner;

    Event34Listener(InstrumentsTab owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reloadEffects();
    }
}
