/*
 * Keeps Notes in a doubly linked list of Node cells sorted by Note.compareWith, with head and tail
 * held in atomic references and an element count. insert walks from the head to the first node
 * that orders after the new note and links the new node before it, or at the tail if none does; a
 * note comparing equal to an existing one is refused. The mutating methods and size are
 * synchronized, while first, last, contains, isEmpty and the iterators read the links without the
 * lock. Membership tests differ: contains matches by identity, remove by equals, and insert by
 * compareWith returning 0.
 */
package com.talvotor.musicstudio3;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

public class OrderedSet implements Iterable<Note>, Collection<Note> {
	/**
	 * head and tail are both null when the set is empty and both set otherwise.
	 */
	private AtomicReference head = new AtomicReference();
	AtomicReference tail = new AtomicReference();
	/**
	 * count is changed only inside synchronized methods.
	 */
	private int count = 0;

	public OrderedSet() {
	};

	public boolean add(Note aItem) {
		return insert((Note) aItem);
	}

	/**
	 * first and last throw NoSuchElementException on an empty set.
	 */
	public final Note first() {
		Node f = (Node) head.get();
		if (f == null)
			throw new NoSuchElementException();
		return f.item;
	}

	public final Note last() {
		Node t = (Node) tail.get();
		if (t == null)
			throw new NoSuchElementException();
		return t.item;
	}

	public final synchronized boolean insert(Note aOld) {
		boolean result;
		Node p = (Node) head.get();
		while (p != null) {
			// A negative result means aOld sorts before p.item, so the walk stops there; e.g.
			// inserting 2 into 1,3 stops at 3, while inserting 4 runs off the end with p null.
			int q = aOld.compareWith(p.item);
			if (q == 0)
				return false;
			if (q < 0)
				break;
			else
				p = (Node) p.next.get();
		}
		//p is now in the position AFTER the new item.
		count++;
		Node newNode = new Node(aOld);
		// compareAndSet succeeds only when head is null, which is the empty case; otherwise the
		// node goes at the tail or before p.
		if (head.compareAndSet(null, newNode)) {
			//the set was empty
			assert p == null;
			tail.set(newNode);
			result = true;
		} else {
			//the set was not empty
			if (p == null)
				//insert it at the end
				{
				Node oldT = (Node) tail.get();
				assert oldT != null;
				newNode.previous.set(oldT);
				oldT.next.set(newNode);
				tail.set(newNode);
			} else
				//insert it between two nodes
				{
				Node oldP = (Node) p.previous.get();
				// A missing predecessor means p is the head, so the new node becomes the head.
				if (oldP == null) {
					//insert it at the beginning
					newNode.next.set(p);
					head.set(newNode);
					p.previous.set(newNode);
				} else {
					// Links both neighbours to the new node, e.g. 1 and 3 around 2.
					newNode.next.set(p);
					newNode.previous.set(oldP);
					oldP.next.set(newNode);
					p.previous.set(newNode);
				}
			}
			result = true;
		}

		return result;
	}

	public synchronized boolean addAll(Collection c) {
		boolean all = false;
		// The lock is held across the whole loop, and calling the synchronized insert inside it
		// works because Java monitors are reentrant.
		for (Iterator it = c.iterator(); it.hasNext();) {
			// Keeps inserting after a duplicate; returns true if any item was new.
			all = insert((Note) it.next()) || all;
		}
		return all;
	}

	public synchronized void clear() {
		Node h = (Node) head.get();
		Node t = (Node) tail.get();
		// head and tail are cleared first, then each node's links are cut, so an iterator still
		// holding a node returns that node's note and then ends.
		head.set(null);
		tail.set(null);
		for (Node p = h; p != null;) {
			Node n = (Node) p.next.get();
			p.next.set(null);
			p.previous.set(null);
			p = n;
		}
		if (h != null) {
			h.next.set(null);
			h.previous.set(null);
		}
		if (t != null) {
			t.next.set(null);
			t.previous.set(null);
		}
		count = 0;
	}

	public boolean contains(Object aItem) {
		Note n = (Note) aItem;
		Node p = (Node) head.get();
		while (p != null) {
			// Compares by identity, so an equal but distinct Note is not found.
			if (p.item == n)
				return true;
			else
				p = (Node) p.next.get();
		}
		return false;
	}

	public boolean containsAll(Collection elements) {
		for (Iterator it = elements.iterator(); it.hasNext();) {
			if (!contains(it.next()))
				return false;
		}
		return true;
	}

	/**
	 * Emptiness comes from head, not from count.
	 */
	public boolean isEmpty() {
		return head.get() == null;
	}

	/**
	 * Iterators walk the live links rather than a snapshot.
	 */
	public Iterator iterator() {
		return new ForwardIterator((Node) head.get());
	}

	public final ForwardIterator headIterator() {
		return new ForwardIterator((Node) head.get());
	}

	/**
	 * Starts a new iterator at aFI's current position.
	 */
	public static ForwardIterator copyIterator(ForwardIterator aFI) {
		return new ForwardIterator(aFI);
	}

	public final Iterator reverseIterator() {
		return new BackwardIterator(this, (Node) tail.get());
	}

	/**
	 * Gives the same tail-to-head walk as reverseIterator.
	 */
	public final Iterator descendingIterator() {
		return reverseIterator();
	}

	public synchronized boolean remove(Object aItem) {
		Node p = (Node) head.get();
		// Matching uses equals, starting at head; only the first matching node is unlinked.
		while (p != null && !aItem.equals(p.item)) {
			p = (Node) p.next.get();
		}
		if (p == null)
			return false;
		else {
			Node next = (Node) p.next.get();
			Node prev = (Node) p.previous.get();
			// A null prev means p was the head and a null next means it was the tail; both null
			// leaves the set empty.
			if (prev != null) {
				prev.next.set(next);
			} else {
				head.set(next);
			}
			if (next != null) {
				next.previous.set(prev);
			} else {
				tail.set(prev);
			}
			count--;
			return true;
		}
	}

	public synchronized boolean removeAll(Collection c) {
		boolean all = false;
		for (Iterator it = c.iterator(); it.hasNext();) {
			all = remove(it.next()) || all;
		}
		return all;
	}

	public boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public synchronized int size() {
		return count;
	}

	public Object[] toArray() {
		throw new UnsupportedOperationException();
	}

	public Object[] toArray(Object[] a) {
		throw new UnsupportedOperationException();
	}
}
