package unnamed;

/**
 * Keyed byte-array storage. Every write records an int version, and hasVersion later compares a
 * key's stored version against a given one.
 */
public interface KeyValueStore {

	/**
	 * Opens the store.
	 */
	public void open();

	/**
	 * Closes the store.
	 */
	public void close();

	/**
	 * Reads the data stored for the specific <code>key</code>.
	 * @param key The unique key of the value.
	 * @return The byte array of the data. 
	 */
	public byte[] read(String key);

	/**
	 * Writes the data for the specific <code>key</code>.
	 * @param key The unique key of the value.
	 * @param value The value to store.
	 * @param version The version of the value data.
	 */
	public void write(String key, byte[] value, int version);

	/**
	 * Deletes the data identified by <code>key</code>.
	 * @param key The unique key of the value.
	 * @return Whether the data was deleted.
	 */
	public boolean delete(String key);

	/**
	 * Returns whether the value for <code>key</code> is stored with the given version.
	 * @param key The unique key of the value.
	 * @param version The version of the value.
	 */
	public boolean hasVersion(String key, int version);
}
