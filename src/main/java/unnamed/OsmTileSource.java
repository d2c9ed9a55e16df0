/*
 * Single OpenStreetMap tile source with 256-pixel tiles at zooms 0 to 17, whose format turns a
 * pixel position into a URL of the form base/zoom/x/y.png.
 */
package unnamed;

public final class OsmTileSource extends AbstractTileLayer implements Formatter {
	public static final OsmTileSource OSM =
		new OsmTileSource("http://tile.openstreetmap.org/");

	private final String baseUrl;

	private OsmTileSource(final String baseUrl) {
		this(new OutlinedText("OpenStreetMap"), baseUrl, 256, 0, 17);
	}

	private OsmTileSource(
		final OutlinedText name,
		final String baseUrl,
		final int tileSize,
		final int minZoom,
		final int maxZoom
	) {
		super(
			name,
			tileSize,
			minZoom,
			maxZoom
		);

		this.baseUrl = baseUrl;
	}

	public final String format(
		final int x,
		final int y,
		final int zoom
	) {
		StringBuffer b = new StringBuffer();
		b.append(baseUrl);
		b.append(zoom);
		b.append('/');
		// Pixel x over tile size gives the column, and the mask wraps it into the 2^zoom columns,
		// so x 1280 at zoom 2 gives column 1; y is not wrapped.
		b.append((x / getTileSize()) & ((1 << zoom) - 1));
		b.append('/');
		b.append(y / getTileSize());
		b.append(".png");

		return b.toString();
	}

}
