package unnamed;

import java.util.Hashtable;

/** Least-Recently Used cache */
public final class LruCache implements DataStore
{
    /**
     * Maps name to node. The nodes form a list running from oldest to newest through the next
     * links. capacity limits the total bytes of data, not the number of entries.
     */
    private final Hashtable index;
    private final int capacity;

    private ListNode newest;
    private ListNode oldest;
    private int totalBytes;

    public LruCache(int capacity)
    {
        this.capacity = capacity;
        this.index = new Hashtable();
    }

    public final void open() {}
    public final void close() {}

    public final byte[] read(String name) {
        ListNode node = (ListNode) index.get(name);

        if (node == null) {
            return null;
        }

        // This unlinks the node and appends it at the newest end. node.next is non-null here
        // because the node is not the newest.
        if (newest != node) {
            // move to newest

            if (oldest == node) {
                oldest = node.next;
            }

            if (node.prev != null) {
                node.prev.next = node.next;
            }
            node.next.prev = node.prev;

            newest.next = node;
            node.next = null;

            node.prev = newest;
            newest = node;
        }

        return node.data;
    }

    public final void write(String name, byte[] data, int flags) {
        // stored only with the memory flag (bit 1)
        if ((flags & 1) != 1 || data == null || data.length == 0) {
            return;
        }

        // read() also marks an existing entry as the newest.
        byte[] existing = read(name);

        if (existing != null) {
        	// Only the very same array needs no replacement.
        	if (existing != data) {
        		ListNode node = (ListNode) index.get(name);
        		node.data = data;
        		totalBytes += data.length - existing.length;
        	}
        } else {
            ListNode node = new ListNode();
            node.name = name;
            node.data = data;
            node.prev = newest;
            node.next = null;

            if (index.size() == 0) {
                oldest = node;
            } else {
                newest.next = node;
            }
            newest = node;
            index.put(name, node);
            totalBytes += data.length;
        }

		// Entries are evicted from the oldest end until the total fits. Example: with capacity 100
		// and entries of 60 then 50 bytes, the 60-byte entry goes, leaving 50.
		while (totalBytes > capacity) {
	        index.remove(oldest.name);
	        totalBytes -= oldest.data.length;
	        if (oldest.next != null) {
	            oldest.next.prev = null;
	        }
	        oldest = oldest.next;
	    }
    }

    // only reports whether the entry is present
    public final boolean contains(String name) {
            return index.containsKey(name);
    }

    // entries are kept only with the memory flag (bit 1)
    public final boolean contains(String name, int flags) {
        if ((flags & 1) != 1) {
        	return false;
        }
		// This reports presence only; nothing is removed.
		return contains(name);
    }
}
