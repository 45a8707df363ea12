/*
 * An Event carrying a String; listeners read text, since fire takes no argument.
 */
package com.talvotor.musicstudio3;

public final class TextEvent extends Event {
	public String text;
}
