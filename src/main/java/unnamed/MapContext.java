package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The base interface to a map viewport.
 */
public interface MapContext {
    
	/**
	 * A task to queue when the map switches to this source, or null.
	 * @return The task.
	 */
    public Task getViewport();
    
    /**
	 * Returns the height of the map viewport
	 * @return The height of the map viewport.
	 */
    public int getHeight();
    
    /**
	 * Returns the width of the map viewport.
	 * @return The width of the map viewport.
	 */
    public int getWidth();
    
    /**
     * Returns a coordinate within the map viewport (pixel-space).
     * @param microCoord The coordinate in microdegrees.
     * @return The pixel-space coordinate.
     */
    public IntPoint3 toPixel(MicroDegreesPoint microCoord, int zoomLevel);
    
    /**
     * Returns a coordinate defined in the map coordinate system (microdegrees)
     * given a viewport coordinate.
     * @param pixelCoord The coordinate in pixel-space.
     * @return The coordinate in microdegrees.
     */
    public MicroDegreesPoint toCoordinate(IntPoint3 pixelCoord);
    
    /**
     * Returns the tile size of this map.
     * @return The tile size in pixels.
     */
    public int getTileSize();
    
    /**
     * Returns a pixel adjusted by dPixels from the original pixel.
     * @param p Pixel to adjust.
     * @param dPixels Number of pixels to adjust by.
     * @return Pixel adjusted by dPixels.
     */
    public IntPoint3 shiftPixel(IntPoint3 p, int dPixels);
    
    /**
     * Returns the current center of the map.
     */
    public GridSize getCenter();
    
    /**
     * Returns the copyright label of the map.
     */
    public OutlinedText getCopyright();
    
    /**
     * Returns the tile range of the map at the given zoom.
     * @param zoom The zoom level.
     */
    public BoundingBox getTileRange(int zoom);
    
    /**
     * Returns the URL builder of the map's overlay, or null.
     */
    public TileUrlBuilder getUrlBuilder();
    
    /**
     * Returns the placeholder image for a missing tile.
     */
    public Image getPlaceholderImage();
}
