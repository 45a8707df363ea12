/*
 * A doubly linked cell: a fixed Note plus atomic next and previous links, null at the list ends.
 */
package com.talvotor.musicstudio3;

import java.util.concurrent.atomic.AtomicReference;

final class Node {
	AtomicReference next = new AtomicReference();
	AtomicReference previous = new AtomicReference();
	final Note item;
	Node(Note item) {
		this.item = item;
	}
}
