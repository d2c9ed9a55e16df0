/*
 * Closed polygon overlay whose geographic vertices are converted by project into per-zoom points
 * plus a bounding box; draw, intersects and contains all work on those projected points, so
 * project must run first. draw strokes each edge and fills the outline through
 * TileCache.fillPolygon, and contains rejects points outside the box before testing triangles from
 * TileCache.triangulate. Both loops drain a stack of pieces that the TileCache calls may push.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class PolygonOverlay implements Shape {
  private final GeoPoint[] points;
  private final IntPoint3[] projected;
  private final boolean hidden;
  private MicroCoordinate minCorner;
  private MicroCoordinate maxCorner;

  private final Tooltip tooltip;
  public Seed style;

  public PolygonOverlay(GeoPoint[] points) {
    this(points, Seed.DEFAULT, false);
  }
  private PolygonOverlay(GeoPoint[] coords, Seed seed, boolean hidden) {
    this(coords, seed, null, hidden);
  }
  private PolygonOverlay(GeoPoint[] points, Seed style, Tooltip tooltip,
      boolean hidden) {
    this.points = points;
    this.style = style;
    this.tooltip = tooltip;
    this.projected = new IntPoint3[points.length];
    this.hidden = hidden;
  }
  /**
   * Needs at least one projected point. Tests every edge, from the closing one (last vertex back
   * to vertex 0, as draw closes the outline) on. zoom is not used.
   */
  public final boolean intersects(int x, int y, int w, int h,
      int zoom) {
    IntPoint3 prev = this.projected[this.projected.length - 1];
    for(int i = 0; i < this.projected.length; i++) {
      IntPoint3 next = this.projected[i];
      if(MiscUtil.intersects(prev.x, prev.y, next.x - prev.x, next.y - prev.y, x, y, w, h)){
          return true;
      }
      prev = next;
    }

    return false;
  }
  public final void draw(Graphics dc, IntPoint3 origin, int halfWidth,
      int halfHeight, Rect clipTo) {
    if(this.hidden) return;

    // polygonClip is computed from clipTo and the viewport box, 2*halfWidth by 2*halfHeight,
    // centred on origin.
    Rect polygonClip = MiscUtil.clipRect(clipTo, origin.x - halfWidth,
      origin.y - halfHeight, halfWidth << 1, halfHeight << 1);
    dc.setColor(style.value);
    int[] xs = new int[projected.length], ys = new int[projected.length];
    int minY = Integer.MAX_VALUE;
    for(int i = 0; i < xs.length; i++) {
      // Screen coordinates are projected minus origin plus half the viewport; e.g. origin
      // (100,100), halfWidth 50 and halfHeight 40 put vertex (120,90) at (70,30).
      int x1 = projected[i].x - origin.x + halfWidth,
        y1 = projected[i].y - origin.y + halfHeight, dx, dy;
      if(i < projected.length - 1) {
        dx = projected[i + 1].x - projected[i].x;
        dy = projected[i + 1].y - projected[i].y;
      }
      else {
        dx = projected[0].x - projected[i].x;
        dy = projected[0].y - projected[i].y;
      }

      dc.drawLine(x1, y1, x1 + dx, y1 + dy);
      // xs and ys store each edge's end, so entry i holds vertex i+1 and the last entry vertex 0:
      // the same polygon starting one vertex later.
      xs[i] = x1 + dx;
      ys[i] = y1 + dy;
      minY = Math.min(minY, ys[i]);
    }

    // Fill pieces pushed onto the stack until none remain
    Stack stack = new Stack();
    TileCache.fillPolygon(dc, xs, ys,
      stack, halfWidth << 1, halfHeight << 1, minY, polygonClip);
    while(!stack.isEmpty()) {
      // Java evaluates arguments left to right, so the first pop becomes the x array; pieces must
      // be pushed y array first.
      TileCache.fillPolygon(dc, (int[])stack.pop(), (int[])stack.pop(),
        stack, halfWidth << 1, halfHeight << 1, minY, polygonClip);
    }
  }
  public final void project(MapContext mapViewContext, int zoom) {
    int minx = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, miny = Integer.MAX_VALUE,
      maxy = Integer.MIN_VALUE;
    for(int i = 0; i < this.points.length; i++) {
      this.projected[i] = mapViewContext.project(this.points[i].toMicro(), zoom);

      minx = Math.min(minx, this.projected[i].x);
      miny = Math.min(miny, this.projected[i].y);
      maxx = Math.max(maxx, this.projected[i].x);
      maxy = Math.max(maxy, this.projected[i].y);
    }
    // The box stores x in latitude and y in longitude, which is how contains reads it back.
    this.minCorner = new MicroCoordinate(minx, miny);
    this.maxCorner = new MicroCoordinate(maxx, maxy);
  }
  public final boolean contains(IntPoint3 point) {
    if(!MiscUtil.intersects(minCorner.latitude, minCorner.longitude,
      maxCorner.latitude - minCorner.latitude,
      maxCorner.longitude - minCorner.longitude,
      point.x, point.y, 1, 1)) {
      return false;
    }

    // triangulate gets a copy, so projected itself never reaches it.
    IntPoint3[] polygonCopy = new IntPoint3[this.projected.length];
    System.arraycopy(this.projected, 0, polygonCopy, 0, this.projected.length);
    int xk = point.x, yk = point.y;
    Stack stack = new Stack();
    if(TileCache.triangulate(polygonCopy, stack, xk, yk)) return true;
    while(!stack.isEmpty()) {
      if(TileCache.triangulate((IntPoint3[])stack.pop(), stack, xk, yk)) return true;
    }

    return false;
  }
  public final int getDistance(IntPoint3 point) { return 0; }
  public final Tooltip getTooltip() { return this.tooltip; }
}
