package unnamed;

/**
 * Key that wraps a MapItem and a label. The constructor keeps only key and label; the other
 * arguments are ignored.
 */
public final class ItemKey {
    public final MapItem key;

    public String label;

    public ItemKey(MapItem key, String label, String regID, String street, String rts, PropertyStore props) {
        this.key = key;
        this.label = label;
    }

    public boolean equals(Object other) {
        // An ItemKey also compares equal to a bare MapItem whose value equals its key.
        if (other instanceof MapItem && key != null) {
            MapItem otherKey = (MapItem) other;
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
