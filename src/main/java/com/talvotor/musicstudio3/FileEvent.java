/*
 * An Event carrying a File; fire passes nothing, so listeners read this field.
 */
package com.talvotor.musicstudio3;

import java.io.File;

public final class FileEvent extends Event {
	public File file;
}
