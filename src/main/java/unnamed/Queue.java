/*
 * A Vector-backed FIFO whose public methods take the queue's own lock, either directly or through
 * add and poll, so several threads can share it. enqueue and dequeue are aliases for add and poll.
 */
package unnamed;

import java.util.Vector;

/** Plain first-in first-out queue used by Downloader, WorkerThread and QueuedSoundPlayer. */
public final class Queue {
    private final Vector items;

    public Queue() {
        this(10);
    }

    public Queue(int capacity) {
        items = new Vector(capacity);
    }

    public synchronized void add(Object o) {
        items.addElement(o);
    }

    public void enqueue(Object o) {
        add(o);
    }

    /**
     * An empty queue returns null instead of blocking, so callers that need to wait must do so
     * themselves.
     */
    public synchronized Object poll() {
        if (items.isEmpty()) {
            return null;
        }
        Object o = items.elementAt(0);
        items.removeElementAt(0);
        return o;
    }

    public Object dequeue() {
        return poll();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    /** Returns the queued element equal to o, or null. */
    public synchronized Object find(Object o) {
        // Matching uses equals, and the stored element is returned, which may be a different
        // object from o.
        int i = items.indexOf(o);
        return i < 0 ? null : items.elementAt(i);
    }

    public synchronized boolean remove(Object o) {
        return items.removeElement(o);
    }
}
