package com.dalmelia.app;

import java.util.LinkedList;

/**
 * Thread-safe FIFO queue: pop waits until an item is pushed.
 */
public class Queue<T> {
	private LinkedList<T> items = new LinkedList<T>();

	public synchronized void push(T item) {
		items.addLast(item);
		notifyAll();
	}

	public synchronized T pop() throws InterruptedException {
		while (items.isEmpty()) {
			wait();
		}
		return items.removeFirst();
	}

	public synchronized void clear() {
		items.clear();
	}
}
