/*
 * An Event carrying a float; listeners read value, since fire takes no argument.
 */
package com.talvotor.musicstudio3;

public final class FloatEvent extends Event {
	public float value;
}
