package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A tiled map source: zoom range, tile grid, the Mercator projection between microdegrees and map
 * pixels at a zoom, copyright label and optional overlay URL builder.
 */
public interface ZoomLevel {
    int getTileSize();
    int getMinZoom();
    int getMaxZoom();
    GridSize getZoomRange();
    OutlinedText getCopyright();
    IntPoint3 stepPoint(IntPoint3 p, int relativeZoom);
    BoundingBox getTileRange(int zoom);
    TileUrlBuilder getUrlBuilder();
    Image getPlaceholderImage();
    IntPoint3 toPoint(MicroDegreesPoint p, int zoom);
    MicroDegreesPoint toMicroDegrees(IntPoint3 p);
}
