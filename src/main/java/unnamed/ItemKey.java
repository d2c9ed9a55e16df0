package unnamed;

/**
 * Key that wraps a MapObject and a label. The constructor keeps only key and id; the other
 * arguments are ignored.
 */
public final class ItemKey {
    public final MapObject key;

    public String label;

    public ItemKey(MapObject key, String id, String id2, String id3, String id4, ItemData testbutton) {
        this.key = key;
        this.label = id;
    }

    public boolean equals(Object other) {
        // An ItemKey also compares equal to a bare MapObject whose value equals its key.
        if (other instanceof MapObject && key != null) {
            MapObject otherKey = (MapObject) other;
            return key.equals(otherKey);
        }
        if (!(other instanceof ItemKey)) {
            return false;
        }
        ItemKey otherItemKey = (ItemKey) other;
        return key.equals(otherItemKey.key);
    }

    public int hashCode() {
        // This always throws, so an ItemKey cannot be stored as a key in a hash-based collection.
        throw new RuntimeException("hashCode() has not been implemented");
    }
}
