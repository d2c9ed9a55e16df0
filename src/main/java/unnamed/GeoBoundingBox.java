package unnamed;

/**
 * Defines a bounding rectangle given by opposing corners in geographic
 * coordinates.
 */
public final class GeoBoundingBox {

    // Public fields.
    public final GeoPoint min, max;

    // Constructor.
    public GeoBoundingBox(GeoPoint p1, GeoPoint p2) {
        // Corners are stored as given; nothing orders them.
        this.min = p1;
        this.max = p2;
    }

    // Return debug string representation.
    public final String toString() {
        // Throws NullPointerException if either corner is null.
        String bb = "BBox min: ";
        bb += this.min.toString();
        bb += " max: ";
        bb += this.max.toString();
        return bb;
    }
}
