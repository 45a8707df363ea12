package com.talvotor.musicstudio3;

/** The wave editor's selection and play position in seconds, and the visible range of its view. */
public final class Selection {
	public float selectionStart, selectionEnd, position;
	public float viewStart, viewLength;

	public Selection() { /* empty selection */ }

	public Selection(Selection other) {
		selectionStart = other.selectionStart;
		selectionEnd = other.selectionEnd;
		position = other.position;
		viewStart = other.viewStart;
		viewLength = other.viewLength;
	}
}
