/*
 * Two shared instances and a private constructor make this a fixed two-value type, so identity
 * comparison is enough; toString gives the name.
 */
package unnamed;

/** Answer of the map licence check. */
public final class LicenseState {
    public static final LicenseState GRANTED = new LicenseState("GRANTED");
    public static final LicenseState DENIED = new LicenseState("DENIED");

    private final String name;

    private LicenseState(String name) {
        this.name = name;
    }

    public final String toString() {
        return name;
    }
}
