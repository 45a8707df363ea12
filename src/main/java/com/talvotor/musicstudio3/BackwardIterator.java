/*
 * Walks OrderedSet nodes from a starting node toward the head through previous links, handing out
 * each node's Note; removal is refused.
 */
package com.talvotor.musicstudio3;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class BackwardIterator implements Iterator {
	private Node node;
	final OrderedSet owner;

	BackwardIterator(OrderedSet aOwner, Node aNode) {
		node = null;
		owner = aOwner;
		node = aNode;
	}
	public final boolean hasNext() {
		return node != null;
	}
	public final Object next() {
		if (node == null)
			throw new NoSuchElementException();
		Object toReturn = node.item;
		// Moving on before returning means a null predecessor ends the walk.
		node = (Node) node.previous.get();
		return toReturn;
	}
	public final void remove() {
		throw new UnsupportedOperationException();
	}
}
