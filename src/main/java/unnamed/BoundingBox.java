/*
 * Integer rectangle given by two corner points, tested for membership in x and y only and printed
 * with its width and height as corner differences.
 */
package unnamed;

public final class BoundingBox
{
    public final IntPoint3 minCorner;
    public final IntPoint3 maxCorner;

    public BoundingBox(final IntPoint3 minCorner, final IntPoint3 maxCorner) {
        this.minCorner = minCorner;
        this.maxCorner = maxCorner;
    }

    /**
     * Inclusive on every edge: with corners (0,0) and (10,5), point (10,5) is inside and (11,5) is
     * not.
     */
    public final boolean contains(final int x, final int y) {
        if (x >= this.minCorner.x && x <= this.maxCorner.x && y >= this.minCorner.y && y <= this.maxCorner.y) {
            return true;
        }
        return false;
    }

    public final String toString() {
        return new StringBuffer().append("TMB ").append(this.minCorner.toString()).append(" <> ").append(this.maxCorner.toString()).append(" <> ").append(this.maxCorner.x - this.minCorner.x).append(":").append(this.maxCorner.y - this.minCorner.y).toString();
    }
}
