package com.talvotor.musicstudio3;

/** One instrument row of the instruments screen before sorting. */
final class ListEntry {
    boolean isGroup;
    long id;
    int category;
    int order;
    int depth;
    int iconIndex;
    String title;
    boolean visible;

    ListEntry(InstrumentsTab owner, byte unused) {
    }
}
