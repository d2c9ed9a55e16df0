/*
 * Presents an array of DataStore instances as one store: lifecycle calls and writes go to every
 * member in array order, while reads and lookups stop at the first member that answers.
 */
package unnamed;

public final class CompositeStore implements DataStore {
    private final DataStore[] stores;

    public CompositeStore(final DataStore[] stores) {
        this.stores = stores;
    }

    public final void open() {
        for (int i = 0; i < stores.length; i++) {
            stores[i].open();
        }
    }

    public final void close() {
        for (int i = 0; i < stores.length; i++) {
            stores[i].close();
        }
    }

    /**
     * Earlier members take priority: the first non-null result wins and later stores are not
     * asked; null comes back only when every store misses.
     */
    public final byte[] read(final String name) {
        byte[] data = null;
        for (int i = 0; i < stores.length; i++) {
            if ((data = stores[i].read(name)) != null) {
                break;
            }
        }
        return data;
    }

    public final void write(final String name, final byte[] data, final int flags) {
        // Flagless, null or empty writes stop here; otherwise each store gets the same flags and
        // decides for itself whether to keep the data.
        if (flags == 0 || data == null || data.length == 0) {
            return;
        }

        for (int i = 0; i < stores.length; i++) {
            stores[i].write(name, data, flags);
        }
    }

    public final boolean contains(final String name) {
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].contains(name)) {
                return true;
            }
        }
        return false;
    }

    public final boolean contains(final String name, final int flags) {
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].contains(name, flags)) {
                return true;
            }
        }
        return false;
    }
}
