package com.talvotor.musicstudio3;

/**
 * A point of the filter automation row: tick, filter cutoff (value) and resonance (curve), 0..1.
 */
public final class AutomationPoint {
	public int tick;
	public float value;
	public float curve;
}
