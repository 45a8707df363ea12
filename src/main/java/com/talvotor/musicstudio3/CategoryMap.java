package com.talvotor.musicstudio3;

/** The title case of each category row, indexed by CategoryIds id - 1. */
final class CategoryMap {
    static final int[] cases = CategoryIds.all();

    private CategoryMap() {
    }
}
