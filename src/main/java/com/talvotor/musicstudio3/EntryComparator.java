package com.talvotor.musicstudio3;

import java.util.Comparator;

/** The order of the instrument list: the instruments' sort value, then their titles. */
final class EntryComparator implements Comparator<ListEntry> {
    EntryComparator(InstrumentsTab owner) {
    }

    @Override
    public int compare(ListEntry a, ListEntry b) {
        if (a.order != b.order) {
            return a.order < b.order ? -1 : 1;
        }
        return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
    }
}
