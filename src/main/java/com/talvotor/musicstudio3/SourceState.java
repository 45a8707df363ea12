/*
 * Mutable per-source record holding an index, two ranges, enabled and visible flags and a vertex
 * buffer, all public with defaults.
 */
package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Range;
import com.talvotor.musicstudio3.graphics.VertexBuffer;

public final class SourceState {
    public int index = 0;
    public Range rangeA = new Range();
    public Range rangeB = new Range();
    public boolean enabled = false;
    public VertexBuffer colorState = new VertexBuffer();
    public boolean visible = true;

    public SourceState() {}
}
