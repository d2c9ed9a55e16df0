/*
 * Contract for map overlays: project for a zoom, draw relative to an origin, hit-test a rectangle
 * or point, and report a distance and tooltip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Shape {
  public abstract void project(ZoomLevel zoomLevel, int zoom);
  public abstract void draw(Graphics dc, IntPoint3 origin, int halfWidth,
      int halfHeight, Rect clipTo);
  public abstract boolean intersects(int x, int y, int width, int height,
    int zoom);
  public abstract boolean contains(IntPoint3 point);
  public abstract int getDistance(IntPoint3 point);
  public abstract Tooltip getTooltip();
}
