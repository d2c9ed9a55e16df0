package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the copyright label, tile size and zoom range, and projects with spherical Mercator.
 * Subclasses supply the tile URLs.
 */
public abstract class AbstractTileLayer implements ZoomLevel {

	private OutlinedText copyright;
	private final int tileSize;
	private final GridSize zoomRange;

	public TileUrlBuilder overlay;
	public Image placeholderImage;

	public AbstractTileLayer(
		final OutlinedText copyright,
		final int tileSize,
		final int minZoom,
		final int maxZoom
	) {
		this.copyright = copyright;
		this.tileSize = tileSize;
		this.zoomRange = new GridSize(minZoom, maxZoom);
	}

	public OutlinedText getCopyright() {
		return copyright;
	}

	public final int getTileSize() {
		return tileSize;
	}

	public int getMinZoom() {
		return zoomRange.width;
	}

	public int getMaxZoom() {
		return zoomRange.height;
	}

	public GridSize getZoomRange() {
		return zoomRange;
	}

	/**
	 * Positive relativeZoom multiplies by 2^n. Negative divides by arithmetic shift, which rounds
	 * toward minus infinity: (5,3,z10) with -2 gives (1,0,z8).
	 */
	public final IntPoint3 stepPoint(final IntPoint3 p, final int relativeZoom) {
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

	public final BoundingBox getTileRange(final int zoom) {
		return new BoundingBox(
			new IntPoint3(0, 0, zoom),
			new IntPoint3(getMapWidth(zoom) - 1, getMapHeight(zoom) - 1, zoom)
		);
	}

	public final int getMapHeight(final int zoom) {
		// + binds tighter than <<, so this shifts by zoom plus log2Index. Both axes give the same
		// size.
		return 1 << zoom + MiscUtil.log2Index(getTileSize());
	}

	public final int getMapWidth(final int zoom) {
		return 1 << zoom + MiscUtil.log2Index(getTileSize());
	}

	public final TileUrlBuilder getUrlBuilder() {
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

	/**
	 * Microdegrees to map pixels at zoom, the world being getMapWidth(zoom) pixels wide. Latitude is
	 * clamped to 85.0511 degrees. (0, 0) at zoom 1 gives (256, 256).
	 */
	public final IntPoint3 toPoint(final MicroDegreesPoint p, final int zoom) {
		double size = getMapWidth(zoom);
		double lat = Math.max(-85051128, Math.min(85051128, p.latitudeE6)) / 1e6;
		double sin = Math.sin(Math.toRadians(lat));
		double x = (p.longitudeE6 / 1e6 + 180.0) / 360.0 * size;
		double y = (0.5 - TrigMath.ln((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * size;
		return new IntPoint3((int) Math.floor(x), (int) Math.floor(y), zoom);
	}

	/**
	 * Map pixels back to microdegrees, longitude first. A pixel stands for its centre, so toPoint
	 * gives the same pixel back.
	 */
	public final MicroDegreesPoint toMicroDegrees(final IntPoint3 p) {
		double size = getMapWidth(p.z);
		double lon = (p.x + 0.5) / size * 360.0 - 180.0;
		double lat = Math.toDegrees(2.0 * TrigMath.atan(TrigMath.exp(Math.PI * (1.0 - 2.0 * (p.y + 0.5) / size))) - Math.PI / 2.0);
		return new MicroDegreesPoint((int) Math.floor(lon * 1e6 + 0.5), (int) Math.floor(lat * 1e6 + 0.5));
	}

}
