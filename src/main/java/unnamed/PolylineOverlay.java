/*
 * Draws a geographic polyline on the map and answers hit tests against it. project converts each
 * GeoPoint to pixel coordinates at a zoom and records their bounding box. intersects, hitTest and
 * drawSegments all read these projected values, so project must run first and again whenever the
 * zoom changes. Hit tests reject by bounding box first, then check each segment. Thin lines are
 * drawn as repeated one-pixel lines and thick ones as filled quads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PolylineOverlay implements Overlay {
  private final GeoPoint[] points;
  private PixelPoint[] screenPoints;
  /**
   * Despite the type, minPoint and maxPoint hold the pixel-space bounding box set by project, not
   * geographic coordinates.
   */
  private MicroDegreesPoint minPoint;
  private MicroDegreesPoint maxPoint;
  public LineStyle style;
  private final boolean hidden;
  private final Callout tooltip;

  public PolylineOverlay(GeoPoint[] points) {
    // Default style is color 0xff0000ff at width 2, visible, with no tooltip.
    this(points, new LineStyle(0xff0000ff, 2), false);
  }

  private PolylineOverlay(GeoPoint[] points, LineStyle style, boolean hidden) {
    this(points, style, null, hidden);
  }

  private PolylineOverlay(GeoPoint[] points, LineStyle style, Callout tooltip, boolean hidden) {
    this.points = points;
    this.style = style;
    this.tooltip = tooltip;
    this.hidden = hidden;
  }

  @Override
  public int getDistance(PixelPoint p) {
    // Returns 0 whatever the point.
    return 0;
  }

  @Override
  public boolean intersects(int x, int y, int w, int h, int zoom) {
    // Cheap rejection against the polyline's bounding box before any segment is walked.
    if (!this.intersectsBounds(x, y, w, h)) {
      return false;
    }

    // True if any projected segment crosses the given rectangle
    for (int i = 0; i < this.screenPoints.length - 1; ++i) {
      PixelPoint start = this.screenPoints[i];
      PixelPoint end = this.screenPoints[i + 1];
      // Segments with a null endpoint are skipped.
      if (start != null && end != null && GeoMath.segmentsIntersect(
          start.x, start.y, end.x - start.x, end.y - start.y,
          x, y, w, h
      )) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hitTest(PixelPoint p) {
    if (!this.intersectsBounds(p.x, p.y, 1, 1)) {
      return false;
    }

    int lineWidth = this.style.width;
    // A square with sides of twice the line width, centred on the point: width 2 at (50,50) gives
    // a 4 by 4 box starting at (48,48).
    Rect testArea = new Rect(p.x - lineWidth, p.y - lineWidth, lineWidth << 1, lineWidth << 1);

    for (int i = 0; i < this.screenPoints.length - 1; ++i) {
      PixelPoint start = this.screenPoints[i];
      PixelPoint end = this.screenPoints[i + 1];

      // Quick bounding box check
      if (!GeoMath.segmentsIntersect(
          start.x, start.y, end.x - start.x, end.y - start.y,
          testArea.x, testArea.y, testArea.w, testArea.h
      )) {
        continue;
      }

      // Compute distance between the point and the line through the segment
      int x1 = start.x;
      int y1 = start.y;
      int x2 = end.x;
      int y2 = end.y;

      int dist;
      // For a zero-length segment, the distance is measured to its single point.
      if (x1 == x2 && y1 == y2) {
        dist = p.distanceTo(x1, y1);
      } else {
        int xDelta = x2 - x1;
        int yDelta = y2 - y1;
        double segmentLen = Math.sqrt(xDelta * xDelta + yDelta * yDelta);
        int dx = p.x - x1;
        int dy = p.y - y1;
        // The cross product's magnitude divided by the segment length is the perpendicular
        // distance to the line through the segment. For segment (0,0)-(10,0) and point (5,3):
        // cross = 5*0 - 3*10 = -30, length 10, so dist is 3.
        int cross = dx * yDelta - dy * xDelta;
        dist = (int) Math.floor(Math.abs(cross) / segmentLen);
      }

      // Counts as a hit when the distance is no greater than the width, so width 3 accepts the
      // dist of 3 above.
      if (lineWidth >= dist) {
        return true;
      }
    }
    return false;
  }

  private boolean intersectsBounds(int x, int y, int w, int h) {
    return GeoMath.segmentsIntersect(
        this.minPoint.longitudeE6, this.minPoint.latitudeE6,
        this.maxPoint.longitudeE6 - this.minPoint.longitudeE6,
        this.maxPoint.latitudeE6 - this.minPoint.latitudeE6,
        x, y, w, h
    );
  }

  @Override
  public Callout getTooltip() {
    return this.tooltip;
  }

  @Override
  public void project(MapContext map, int zoom) {
    // Bounds start at the opposite extremes, so the first point sets all four.
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
    this.screenPoints = new PixelPoint[this.points.length];
    for (int i = 0; i < this.points.length; ++i) {
      this.screenPoints[i] = map.toPixel(this.points[i].toMicroPoint(), zoom);
      PixelPoint pixel = this.screenPoints[i];
      minX = Math.min(minX, pixel.x);
      minY = Math.min(minY, pixel.y);
      maxX = Math.max(maxX, pixel.x);
      maxY = Math.max(maxY, pixel.y);
    }
    this.minPoint = new MicroDegreesPoint(minX, minY);
    this.maxPoint = new MicroDegreesPoint(maxX, maxY);
  }

  @Override
  public void drawSegments(Graphics g, PixelPoint origin, int offsetX, int offsetY, Rect viewport) {
    // A hidden overlay is still projected and hit-tested; only drawing is skipped.
    if (this.hidden) return;

    g.setColor(this.style.color);
    int lineWidth = this.style.width;

    for (int i = 0; i < this.screenPoints.length - 1; ++i) {
      PixelPoint start = this.screenPoints[i];
      PixelPoint end = this.screenPoints[i + 1];

      if (!GeoMath.segmentsIntersect(
          start.x, start.y, end.x - start.x, end.y - start.y,
          viewport.x, viewport.y, viewport.w, viewport.h
      )) {
        continue;
      }

      // Converts from absolute pixel space to the screen by subtracting the origin and adding the
      // offset.
      int sx = start.x - origin.x + offsetX;
      int sy = start.y - origin.y + offsetY;
      int ex = end.x - origin.x + offsetX;
      int ey = end.y - origin.y + offsetY;

      // Widths below 3 are drawn as width parallel one-pixel lines. Width 2 draws the line plus
      // one copy shifted one pixel down for mostly horizontal segments, or right for others; width
      // 0 draws nothing.
      if (lineWidth < 3) {
        // Thin line: simple multi-pass drawing for width
        int dx = Math.abs(ex - sx);
        int dy = Math.abs(ey - sy);
        int perpDx = (dx > dy) ? 0 : 1;
        int perpDy = (dx > dy) ? 1 : 0;
        for (int w = 0; w < lineWidth; w++) {
          g.drawLine(sx + perpDx * w, sy + perpDy * w, ex + perpDx * w, ey + perpDy * w);
        }
      } else {
        // Thick line: fill a quad as two triangles
        double rad = Angles.angleOf(ey - sy, ex - sx);
        double sinA = Math.sin(rad);
        double cosA = Math.cos(rad);
        double half = lineWidth / 2.0;
        int offX = (int) (sinA * half);
        int offY = (int) (cosA * half);

        int x1a = sx + offX;
        int y1a = sy - offY;
        int x2a = sx - offX;
        int y2a = sy + offY;
        int x1b = ex + offX;
        int y1b = ey - offY;
        int x2b = ex - offX;
        int y2b = ey + offY;

        g.fillTriangle(x1a, y1a, x2a, y2a, x1b, y1b);
        g.fillTriangle(x2b, y2b, x2a, y2a, x1b, y1b);
      }
    }
  }
}
