package com.talvotor.musicstudio3;

/** Which key labels the keyboard screen shows: none, only the Cs, all, or all with coloured backgrounds. */
public enum KeyLabelMode {
	Off, C, On, Color
}
