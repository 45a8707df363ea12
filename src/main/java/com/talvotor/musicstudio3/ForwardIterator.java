/*
 * Walks OrderedSet nodes from a starting node toward the tail through next links, returning each
 * Note and remembering the last node returned; removal is refused.
 */
package com.talvotor.musicstudio3;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ForwardIterator implements Iterator {
	private Node node = null;
	Node last = null;

	ForwardIterator(Node aNode) {
		node = aNode;
	}

	/**
	 * Copies both the position and the last node, so the copy and the original then advance
	 * independently.
	 */
	ForwardIterator(ForwardIterator aFI) {
		node = aFI.node;
		last = aFI.last;
	}

	public final boolean hasNext() {
		return node != null;
	}
	public final Note nextItem() {
		if (node == null)
			throw new NoSuchElementException();
		Note toReturn = node.item;
		last = node;
		node = (Node) node.next.get();
		return toReturn;
	}
	public final Object next() {
		return nextItem();
	}
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
