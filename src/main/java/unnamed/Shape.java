package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * In PolygonOverlay, draw, intersects and contains work on coordinates from the most recent
 * project call.
 */
public interface Shape {
  public abstract void project(ZoomLevel mapViewContext, int pixPerMicrodegree);
  public abstract void draw(Graphics dc, IntPoint3 origin, int halfWidth,
      int halfHeight, Rect clipTo);
  public abstract boolean intersects(int latitudeMicrodegrees,
    int longitudeMicrodegrees, int halfWidth, int halfHeight,
    int pixPerMicrodegree);
  public abstract boolean contains(IntPoint3 point);
  public abstract int getDistance(IntPoint3 point);
  public abstract Tooltip getSource();
}
