package unnamed;

/**
 * Keyed byte-array store for tiles. flags: bit 1 = memory, bit 2 = record store.
 */
public interface DataStore {
    void open();
    void close();
    byte[] read(String key);
    void write(String key, byte[] data, int flags);
    boolean contains(String key);
    boolean contains(String key, int flags);
}
