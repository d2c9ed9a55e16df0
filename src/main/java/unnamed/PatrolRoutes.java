/*
 * Keeps one shared set of patrol paths, each an array of points parsed from XML, and draws them
 * over the map. loadPatrols builds new arrays, swaps them in and has each point project itself.
 * draw then takes each point's pixel position relative to the map position, rotates it in
 * heading-up mode, and joins consecutive points with three-pixel-wide lines. Consecutive paths are
 * never joined to each other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PatrolRoutes {

    /**
     * Starts empty so update and draw work before any data is loaded; loadPatrols replaces it as a
     * whole.
     */
    private PatrolPoint[][] paths = new PatrolPoint[0][];
    /**
     * Taken from the map's position and refreshed at every draw.
     */
    public IntPoint3 origin;

    private static PatrolRoutes instance;

    public static PatrolRoutes getInstance() {
        if (instance == null) {
            instance = new PatrolRoutes();
        }
        return instance;
    }

    /**
     * Reads MapScreen.instance.map.position, so the map screen must exist before the first
     * getInstance call.
     */
    private PatrolRoutes() {
        refreshOrigin();
    }

    /**
     * Loads patrol route data from an XML string.
     * Expects {@code <path>} elements containing {@code <point>} elements,
     * each with {@code lat}, {@code lng}, and optional hex {@code color} values.
     */
    public final void loadPatrols(String xml) {
        try {
            int pathCount;
            String[] pathXmls = MiscUtils.extractAllTags(xml, "path");
            // Built in a local array, so an exception anywhere in parsing leaves the previously
            // loaded paths in place.
            PatrolPoint[][] paths = new PatrolPoint[pathCount = pathXmls.length][];

            for (int p = 0; p < pathCount; p++) {
                String[] pointXmls = MiscUtils.extractAllTags(pathXmls[p], "point");
                paths[p] = new PatrolPoint[pointXmls.length];

                for (int k = 0; k < pointXmls.length; k++) {
                    String latStr = MiscUtils.extractTag(pointXmls[k], "lat");
                    String lngStr = MiscUtils.extractTag(pointXmls[k], "lng");
                    String colorStr = MiscUtils.extractTag(pointXmls[k], "color");

                    // Stays -1, meaning keep the current drawing color, when the tag is missing or
                    // is not valid hex.
                    int color = -1;
                    try {
                        // Read as hex and shifted right by 8 bits to drop the last byte; for
                        // example "FF000080" becomes 0xFF0000.
                        color = (int) (Long.parseLong(colorStr, 16) >>> 8);
                    } catch (Exception e) {
                    }

                    // Longitude is passed first, then latitude.
                    paths[p][k] = new PatrolPoint(
                            Double.parseDouble(lngStr),
                            Double.parseDouble(latStr),
                            color
                    );
                }
            }

            this.paths = paths;
            update();
        } catch (Exception ex) {
            ErrorLog2.logException(ex, false, "Error loading patrol data.");
        }
    }

    /**
     * Re-projects all patrol points. If no origin is set, refreshes the
     * origin through reset() instead.
     */
    public final void update() {
        // Without an origin, reset fetches it from the map and calls update again.
        if (origin == null) {
            reset();
        } else {
            int count = this.paths.length;
            for (int p = 0; p < count; p++) {
                int ptCount = this.paths[p].length;
                for (int k = 0; k < ptCount; k++) {
                    // Each point projects itself; draw later reads the resulting pixel field.
                    this.paths[p][k].project();
                }
            }
        }
    }

    private void refreshOrigin() {
        origin = MapScreen.instance.map.position;
    }

    public final void reset() {
        refreshOrigin();
        update();
    }

    /**
     * Renders all loaded patrol paths onto the given graphics context.
     * Each path is drawn as connected line segments with three parallel
     * strands for visual width; a segment uses its end point's color when set.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        int prevX, prevY, curX, curY;
        prevX = prevY = curX = curY = 0;

        refreshOrigin();
        int pathCount = paths.length;
        for (int p = 0; p < pathCount; p++) {
            int ptCount = paths[p].length;
            for (int k = 0; k < ptCount; k++) {
                // From the second point on, the previous point becomes the segment start. At k ==
                // 0 only curX and curY are set, so no segment links the end of one path to the
                // start of the next.
                if (k > 0) {
                    prevX = curX;
                    prevY = curY;
                }

                int px = paths[p][k].pixel.x - origin.x;
                int py = paths[p][k].pixel.y - origin.y;

                // In heading-up mode the offset from the origin is rotated by the map's current
                // cos and sin before centering.
                if (Settings.headingUp) {
                    GeoPoint geo = MiscUtil.rotate(
                            px, py,
                            MapScreen.instance.mapOffset.cos,
                            MapScreen.instance.mapOffset.sin
                    );
                    px = (int) MiscUtil.round(geo.longitude);
                    py = (int) MiscUtil.round(geo.latitude);
                }

                // Only half of each offset is added, which places the origin at the middle of an
                // offsetX by offsetY area.
                curX = px + (offsetX / 2);
                curY = py + (offsetY / 2);

                if (k > 0) {
                    int dx = curX - prevX;
                    int dy = curY - prevY;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }

                    int strandX, strandY;
                    // The two extra strands are offset across the line's main direction. From
                    // (0,0) to (10,3), dx 10 > dy 3, so copies are drawn one pixel below and
                    // above; steeper segments get copies left and right.
                    if (dx > dy) {
                        strandX = 0;
                        strandY = 1;
                    } else {
                        strandX = 1;
                        strandY = 0;
                    }

                    // With color -1 the segment keeps the last color set, whether by an earlier
                    // point or by the caller.
                    if (paths[p][k].color != -1) {
                        g.setColor(paths[p][k].color);
                    }

                    g.drawLine(prevX, prevY, curX, curY);
                    g.drawLine(prevX + strandX, prevY + strandY, curX + strandX, curY + strandY);
                    g.drawLine(prevX - strandX, prevY - strandY, curX - strandX, curY - strandY);
                }
            }
        }
    }
}
