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
     * Returns the label text renderer of the map.
     */
    public OutlinedText getLabelFont();
    
    /**
     * Returns the map item at the specified index.
     * @param index Index of the item to return.
     */
    public BoundingBox getItem(int index);
    
    /**
     * Returns the overlays of the map.
     */
    public TileUrlBuilder getOverlays();
    
    /**
     * Returns an image of the map.
     */
    public Image getImage();
}
