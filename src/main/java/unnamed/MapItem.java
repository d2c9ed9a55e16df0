/*
 * Subclasses supply the icon's size and anchor offsets, and project stores the location in map
 * pixels for one zoom. draw, intersects, contains and getDirtyRect all measure the icon's box as
 * point minus the offsets. Until project has run, point is null, and draw, intersects, contains
 * and getDistance treat the item as absent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A marker on the map: an icon anchored at a location, its bottom centre on the point.
 * point holds the location projected by the last project call.
 */
public abstract class MapItem implements Shape {
  public int id;
  public Tooltip info;
  public Drawable icon;
  public GeoPoint location;
  public IntPoint3 point;
  public boolean selected;

  public MapItem(int id, Tooltip info, Drawable icon, GeoPoint location) {
    this.id = id;
    this.info = info;
    this.icon = icon;
    this.location = location;
  }

  public abstract int getWidth();
  public abstract int getHeight();
  public abstract int getOffsetX();
  public abstract int getOffsetY();

  public void project(ZoomLevel zoomLevel, int zoom) {
    point = zoomLevel.toPoint(location.toMicro(), zoom);
  }

  public void draw(Graphics g, IntPoint3 origin, int halfWidth, int halfHeight, Rect clipTo) {
    if (point != null) {
      // origin is drawn at the view centre, so the screen position is map pixel minus origin plus
      // half the view size. For example, point.x 500, origin.x 400, halfWidth 120 and offset 8
      // give x 212.
      icon.paint(g, point.x - origin.x + halfWidth - getOffsetX(),
          point.y - origin.y + halfHeight - getOffsetY());
    }
  }

  public boolean intersects(int x, int y, int width, int height, int zoom) {
    // Only an item projected at the queried zoom can match, because pixel coordinates differ
    // between zoom levels.
    return point != null && point.z == zoom && MiscUtil.intersects(point.x - getOffsetX(),
        point.y - getOffsetY(), getWidth(), getHeight(), x, y, width, height);
  }

  public boolean contains(IntPoint3 p) {
    // The box is half-open: the left and top edges count as inside, the right and bottom edges do
    // not.
    return point != null && p.x >= point.x - getOffsetX() && p.x < point.x - getOffsetX() + getWidth()
        && p.y >= point.y - getOffsetY() && p.y < point.y - getOffsetY() + getHeight();
  }

  public int getDistance(IntPoint3 p) {
    // MAX_VALUE places an unprojected item farther away than any projected one.
    return point == null ? Integer.MAX_VALUE : point.distanceTo(p);
  }

  public Tooltip getTooltip() {
    return info;
  }

  /** Markers have no tooltip handle. */
  public boolean hitTest(IntPoint3 position, int width, int height, int x, int y) {
    return false;
  }

  public Rect getDirtyRect(int zoom) {
    return new Rect(point.x - getOffsetX(), point.y - getOffsetY(), getWidth(), getHeight());
  }

  /** A selected marker needs no pan. */
  public MicroDegreesPoint anchorOffset(IntPoint3 position, int width, int height) {
    return null;
  }
}
