/*
 * First-in first-out queue of distinct objects, compared with equals, on a growable array; every
 * public method is synchronized on the queue.
 */
package unnamed;

public final class ObjectQueue {
  private int size;
  private int capacity;
  private Object[] items;

  private ObjectQueue(int capacity) {
    this.capacity = capacity;
    items = new Object[capacity];
    size = 0;
  }
  public ObjectQueue() { this(10); }   
  public final synchronized void push(Object item) {
    // Pushing an item already queued removes the old copy first, so it moves to the back instead
    // of appearing twice.
    this.removeItem(item);

    if(this.capacity == this.size) {
      Object[] oldItems = this.items;
      // A full array doubles: 10, 20, 40 slots.
      this.items = new Object[this.capacity <<= 1];
      System.arraycopy(oldItems, 0, this.items, 0, this.size);
    }

    this.items[this.size++] = item;
  }
  private synchronized void removeAt(int index) {
    if(index >= this.size) return;
    for(; index < this.size - 1; index++) this.items[index] = this.items[index + 1];
    this.items[--this.size] = null;
  }
  private synchronized void removeItem(Object item) {
    for(int i = 0; i < this.size; i++) {
      if(this.items[i].equals(item)) {
        removeAt(i);
        break;
      }
    }
  }
  public final synchronized boolean isEmpty() { return size == 0; }

  private synchronized Object peek() { return size == 0 ? null : items[0]; }

  /**
   * On an empty queue peek gives null and removeAt does nothing, so pop returns null.
   */
  public final synchronized Object pop() {
    Object item = peek();
    removeAt(0);
    return item;
  }
  public final synchronized Object find(Object item) {
    for(int i = 0; i < this.size; i++) {
      if(this.items[i].equals(item)) return this.items[i];
    }

    return null;
  }
}
