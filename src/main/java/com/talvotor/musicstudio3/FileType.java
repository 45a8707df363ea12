package com.talvotor.musicstudio3;

/**
 * The kinds of entries the file browser lists: ProjectBrowser picks a row's icon and what opening
 * it does by these.
 */
public enum FileType {
  Dir, ParentDir, Project, Beat, Wave, Midi, Instr, Ini, AAC, MP3, Zip
}
