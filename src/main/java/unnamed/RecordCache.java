/*
 * Keeps byte arrays in RMS as a least-recently-used cache spread over slotCount record stores
 * named prefix plus slot index, whose usage is capped at slotSize unless the slot is empty. A
 * Hashtable maps labels to Segments, and the Segments form a doubly linked list from oldest to
 * newest that read and write reorder through touch and trim through evictOldest. open must come
 * first: it restores the accounting from the prefix_index store or wipes every store with the
 * prefix, and close writes the accounting back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordCache implements DataStore {
	// Per-slot accounting: bytes used, entry count, and writability flags.
    private final int[] slotUsed;
	private final int[] slotEntryCount;
	private final boolean[] slotUsable;
    /**
     * Label to Segment; a Segment's offset holds its slot, id its byte length and size its record
     * id in that slot's store.
     */
    private final Hashtable entries;
	/**
	 * Ends of the recency list: reads and writes move entries to newest, and eviction always
	 * starts at oldest.
	 */
	private Segment newest;
	private Segment oldest;

	private final String prefix;
    private final int slotSize;
	private final int slotCount;

    public RecordCache(final String prefix, final int slotSize, final int slotCount) {
        this.prefix = prefix;
        this.slotSize = slotSize;
        this.slotCount = slotCount;

        slotUsed = new int[slotCount];
        slotEntryCount = new int[slotCount];
        entries = new Hashtable();
        slotUsable = new boolean[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slotUsable[i] = true;
        }
    }

	public final void open() {
        // A missing or unparsable index leaves the slot stores without matching accounting, so
        // every store with the prefix is deleted and memory reset, which also discards whatever
        // readIndex loaded before failing.
        if (!RecordStoreUtil.hasRecordStore(prefix + "_index") || !readIndex()) {
            RecordStoreUtil.deleteRecordStoresWithPrefix(prefix);
            resetSlots();
        }

        // Replace the index with a marker until close() writes it again.
        try {
            RecordStore.deleteRecordStore(prefix + "_index");
        } catch (RecordStoreException e) {
            Logger.printTrace(e);
        }
        // The one-byte marker fails readIndex, as its first readInt needs four bytes, so if close
        // never rewrites the index the next open starts empty.
        RecordStoreUtil.writeRecord(prefix + "_index", new byte[] { 1 });
	}

	private void resetSlots() {
		for (int i = 0; i < slotCount; i ++) {
			slotUsed[i] = 0;
			slotEntryCount[i] = 0;
			entries.clear();
		}
		newest = null;
		oldest = null;
	}

	public final byte[] read(final String label) {
        Segment segment;
        // Unknown labels return null without touching the list; a hit reads record segment.size
        // from store prefix+slot, then marks the entry newest.
        if ((segment = (Segment) entries.get(label)) == null) {
            return null;
        }

        byte[] bytes = RecordStoreUtil.readRecord(prefix + segment.offset, segment.size);
		touch(segment);
        return bytes;
	}

	/**
	 * Unlinks the segment if it is listed and appends it at the newest end; a new segment with
	 * null links is simply appended, and touching the current newest changes nothing.
	 */
	private void touch(Segment segment) {
		if (newest == null && oldest == null) {
			oldest = segment;
			newest = segment;
		} else if (newest != segment) {
			if (oldest == segment) {
                oldest = segment.next;
            }
			if (segment.previous != null) {
                segment.previous.next = segment.next;
            }
			if (segment.next != null) {
                segment.next.previous = segment.previous;
            }

			newest.next = segment;
			segment.next = null;
			segment.previous = newest;
			newest = segment;
		}
	}

	public final void write(final String label, final byte[] data, final int flags) {
		// Only flag bit 2 marks data for this cache, so other writes and null or empty data leave
		// it unchanged.
		if ((flags & 2) != 2 || data == null || data.length == 0) {
			return;
		}

        // A label written again first drops its old segment: moved to the oldest end and evicted.
        Segment old;
        if ((old = (Segment) entries.get(label)) != null) {
            if (old != oldest) {
                old.previous.next = old.next;
                if (old.next != null) {
                    old.next.previous = old.previous;
                } else {
                    newest = old.previous;
                }
                old.previous = null;
                old.next = oldest;
                oldest.previous = old;
                oldest = old;
            }
            evictOldest();
        }

        int length = data.length;
        int slot;
        // Evicts least recently used entries until some slot has room, and gives up once nothing
        // is left to evict (every slot unusable).
        while ((slot = findSlot(0, length)) == -1) {
            if (oldest == null) {
                return;
            }
            evictOldest();
        }

        int recordId;
        // appendRecord returns the new record id or a negative value, with -2 also retiring the
        // slot. A failing slot that still holds entries evicts the globally oldest entry, which
        // may sit in another slot, and searches again from the next slot; a failing empty slot
        // ends the attempt.
        while (true) {
            if ((recordId = RecordStoreUtil.appendRecord(prefix + slot, data)) > -1) {
                break;
            }

            if (recordId == -2) {
                slotUsable[slot] = false;
            }

            if (slotEntryCount[slot] != 0) {
                evictOldest();
            } else {
                break;
            }

            if ((slot = findSlot(slot + 1, length)) == -1) {
                break;
            }
        }
        if (recordId <= -1) {
            return;
        }

		Segment segment;
		(segment = new Segment()).offset = slot;
		segment.id = length;
		segment.label = label;
		segment.size = recordId;
		entries.put(label, segment);
        // These totals feed findSlot, and evictOldest subtracts the same id and count.
        slotUsed[slot] += length;

		slotEntryCount[slot]++;
		touch(segment);
	}

	// Removes the least recently used entry and its record.
	private void evictOldest() {
		if (oldest == null) {
            return;
        }

		entries.remove(oldest.label);
		// The accounting is adjusted even if the delete fails, so slotUsed and slotEntryCount
		// follow the list rather than the record store.
		String storeName = prefix + oldest.offset;
		int recordId = oldest.size;
        RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore(storeName, false)).deleteRecord(recordId);
		} catch (RecordStoreException e) {
			Logger.printTrace(e);
		} finally {
			RecordStoreUtil.closeStore(store);
		}

		slotUsed[oldest.offset] -= oldest.id;
		slotEntryCount[oldest.offset]--;

		if (oldest.next != null) {
			oldest.next.previous = null;
		}
		oldest = oldest.next;
		if (oldest == null) {
			newest = null;
		}
	}

    /**
     * Scans circularly from start, with a start past the end wrapping to 0, checking each slot
     * once; a usable slot fits if empty, whatever the length, or if used bytes plus length stay
     * within slotSize. With 3 slots and start 2 the order is 2, 0, 1.
     */
    private int findSlot(final int start, final int length) {
		int slot = start < slotCount ? start : 0;
		final int first = slot;
		boolean passedStart = false;
		do {
            if (slotUsable[slot] && (slotEntryCount[slot] == 0 ||
                    slotUsed[slot] + length <= slotSize)) {
                return slot;
			} else {
				if (++slot == slotCount) {
                    slot = 0;
                }
				if (slot == first) {
                    passedStart = true;
                }
			}
		} while (!passedStart);
		return -1;
	}

	private boolean readIndex() {
		String indexName = prefix + "_index";
        boolean parsed;
        byte[] data;
        ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		// Record 1 holds the index: per slot its used bytes and entry count, then the entry total,
		// then per entry id, offset, size and label, as writeIndex lays them out.
		if (!((data = RecordStoreUtil.readRecord(indexName, 1)) == null || data.length == 0)) {
			try {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				for (int i = 0; i < slotCount; i++) {
					slotUsed[i] = dis.readInt();
					slotEntryCount[i] = dis.readInt();
				}

				int count = dis.readInt();
				for (int j = 0; j < count; j++) {
					Segment segment;
					(segment = new Segment()).id = dis.readInt();
					segment.offset = dis.readInt();
					segment.size = dis.readInt();
					segment.label = dis.readUTF();

					// Entries were written oldest first, so touching them in read order rebuilds
					// the same recency list.
					touch(segment);
					entries.put(segment.label, segment);
				}
				parsed = true;
			} catch (Exception e) {
				parsed = false;
				Logger.printTrace(e);
			} finally {
				IoUtils.closeQuietly(dis);
				IoUtils.closeQuietly(bais);
			}
		} else {
            parsed = false;
        }
        return parsed;
	}

    public final void close() {
		writeIndex();
	}

	private boolean writeIndex() {
        boolean written;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < slotCount; i++) {
                dos.writeInt(slotUsed[i]);
                dos.writeInt(slotEntryCount[i]);
            }

            dos.writeInt(entries.size());
            Segment segment = oldest;
            do {
                dos.writeInt(segment.id);
                dos.writeInt(segment.offset);
                dos.writeInt(segment.size);
                dos.writeUTF(segment.label);
            } while ((segment = segment.next) != null);

            byte[] indexData = baos.toByteArray();
            RecordStoreUtil.writeRecord(prefix + "_index", indexData);
            written = true;
        } catch (Exception e) {
            written = false;
        }
        return written;
	}

	public final boolean contains(final String label) {
        return entries.containsKey(label);
	}

	public final boolean contains(final String label, final int flags) {
		// Mirrors write: only lookups with flag bit 2 can see entries.
		if ((flags & 2) != 2) {
            return false;
        }
		return contains(label);
	}
}
