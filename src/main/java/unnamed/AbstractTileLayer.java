package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the source label, tile size and grid size. Subclasses supply the rest of MapContext.
 */
public abstract class AbstractTileLayer implements MapContext {

	private ShadowText source;
	private final int tileSize;
	private final GridSize tileCount;

	public TileUrlBuilder overlay;
	public Image placeholderImage;

	public AbstractTileLayer(
		final ShadowText source,
		final int tileSize,
		final int width,
		final int height
	) {
		this.source = source;
		this.tileSize = tileSize;
		this.tileCount = new GridSize(width, height);
	}

	public ShadowText getSource() {
		return source;
	}

	public final int getTileSize() {
		return tileSize;
	}

	public int getWidth() {
		return tileCount.width;
	}

	public int getHeight() {
		return tileCount.height;
	}

	public GridSize getSize() {
		return tileCount;
	}

	/**
	 * Positive relativeZoom multiplies by 2^n. Negative divides by arithmetic shift, which rounds
	 * toward minus infinity: (5,3,z10) with -2 gives (1,0,z8).
	 */
	public final IntPoint3 scaleCoords(final IntPoint3 p, final int relativeZoom) {
		int x = p.x;
		int y = p.y;
		int zoom = p.z;
		if (relativeZoom > 0) {
			x = x << relativeZoom;
			y = y << relativeZoom;
		}
		else {
			x = x >> (-relativeZoom);
			y = y >> (-relativeZoom);
		}
		return new IntPoint3(x, y, zoom + relativeZoom);
	}

	public final TileRange getTileBounds(final int zoom) {
		return new TileRange(
			new IntPoint3(0, 0, zoom),
			new IntPoint3(getTilesX(zoom) - 1, getTilesY(zoom) - 1, zoom)
		);
	}

	public final int getTilesY(final int zoom) {
		// + binds tighter than <<, so this shifts by zoom plus log2Index. Both axes give the same
		// count.
		return 1 << zoom + GeometryUtils.log2Index(getTileSize());
	}

	public final int getTilesX(final int zoom) {
		return 1 << zoom + GeometryUtils.log2Index(getTileSize());
	}

	public final TileUrlBuilder getOverlay() {
		return overlay;
	}

	public final Image getPlaceholderImage() {
		// Built once, on first use, at tile size. Graphics.setColor ignores the high byte, so the
		// fill is plain red.
		if (placeholderImage == null) {
			placeholderImage = Image.createImage(getTileSize(), getTileSize());
			Graphics g = placeholderImage.getGraphics();
			g.setColor(0xffff0000);
			g.fillRect(0, 0, getTileSize(), getTileSize());
		}
		return placeholderImage;
	}

}
