package unnamed;

import java.util.Hashtable;

/**
 * Key/value store of Strings backed by a {@link Hashtable}.
 */
public final class PropertyStore {

    private final Hashtable properties = new Hashtable();

    public final void setProperty(String key, String value) {
      this.properties.put(key, value);
   }
}
