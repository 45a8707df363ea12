package com.talvotor.musicstudio3;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the instrument files (.instr) of a content folder.
 */
final class InstrumentFileFilter implements FileFilter {
	InstrumentFileFilter(InstrumentManager owner) {
	}

	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith(".instr");
	}
}
