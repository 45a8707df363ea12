package com.talvotor.musicstudio3;

/** The rows of the instruments screen's category list, in list order (a row's index is its id - 1). */
final class CategoryIds {
    static final int ALL = 1;
    static final int SYMPHONIC = 2;
    static final int CLASSICAL = 3;
    static final int BAND = 4;
    static final int ELECTRONIC = 5;
    static final int WORLD = 6;
    static final int DRUM_KITS = 7;
    static final int SHOP = 8;

    private CategoryIds() {
    }

    static int[] all() {
        return new int[]{ALL, SYMPHONIC, CLASSICAL, BAND, ELECTRONIC, WORLD, DRUM_KITS, SHOP};
    }
}
