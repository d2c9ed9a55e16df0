/*
 * Static helpers over MIDP record stores that open a store, do one operation and close it again.
 * Store errors become empty results, negative codes or silence. writeRecord and readRecord treat a
 * store as holding a single record, which gets id 1 on its first add, while appendRecord keeps
 * adding records. The instance fields only hold a name and a table that the constructor creates
 * empty.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil
{
    public Hashtable entries;
    public String name;

    public RecordStoreUtil(final String name)
    {
        this.entries = new Hashtable();
        this.name = name;
    }

    private RecordStoreUtil() {
    }

    /**
     * listRecordStores gives null when the suite owns no stores, and that counts as not found.
     * Names are compared exactly.
     */
    public static boolean hasRecordStore(final String name) {
        final String[] listRecordStores;
        if ((listRecordStores = RecordStore.listRecordStores()) == null) {
            return false;
        }
        for (int i = 0; i < listRecordStores.length; ++i) {
            if (listRecordStores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A failure on one store is ignored and the loop goes on to the next. An empty prefix matches
     * and deletes every store.
     */
    public static void deleteRecordStoresWithPrefix(final String prefix) {
        final String[] listRecordStores;
        if ((listRecordStores = RecordStore.listRecordStores()) == null) {
            return;
        }
        for (int i = 0; i < listRecordStores.length; ++i) {
            if (listRecordStores[i].startsWith(prefix)) {
                try {
                    RecordStore.deleteRecordStore(listRecordStores[i]);
                }
                catch (RecordStoreException ex) {}
            }
        }
    }

    /**
     * Opens with create true, so a missing store is created empty. The absent record then throws a
     * RecordStoreException and the result is an empty array.
     */
    public static byte[] readRecord(final String name, final int recordId) {
        RecordStore openRecordStore = null;
        try {
            return (openRecordStore = RecordStore.openRecordStore(name, true)).getRecord(recordId);
        }
        catch (RecordStoreException ex) {
            return new byte[0];
        }
        finally {
            closeStore(openRecordStore);
        }
    }

    public static void closeStore(final RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
        }
    }

    /**
     * Replaces record 1 if the store has any record and adds one otherwise. This relies on the
     * first added record getting id 1.
     */
    public static void writeRecord(final String name, final byte[] data) {
        RecordStore openRecordStore = null;
        try {
            if ((openRecordStore = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                openRecordStore.addRecord(data, 0, data.length);
            }
            else {
                openRecordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (RecordStoreException ex) {
            Logger.printTrace(ex);
        }
        finally {
            closeStore(openRecordStore);
        }
    }

    // Returns the new record id, -1 if adding failed, -2 if the store could not be opened.
    public static int appendRecord(final String name, final byte[] data) {
        RecordStore openRecordStore = null;
        boolean opened = false;
        final int addRecord;
        try {
            openRecordStore = RecordStore.openRecordStore(name, true);
            opened = true;
            addRecord = openRecordStore.addRecord(data, 0, data.length);
        }
        catch (RecordStoreException ex) {
            // opened tells the two failures apart: true means the store was opened but addRecord
            // failed.
            closeStore(openRecordStore);
            if (opened) {
                return -1;
            }
            return -2;
        }
        catch (Throwable t) {
            closeStore(openRecordStore);
            throw t;
        }
        closeStore(openRecordStore);
        return addRecord;
    }
}
