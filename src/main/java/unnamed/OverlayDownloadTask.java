/*
 * Download job for one overlay tile. getAddress builds the tile URL, parse stores the received
 * bytes on the tile and hands it to its listener, and connect only logs an error.
 */
package unnamed;

public final class OverlayDownloadTask implements ByteArrayParser, Endpoint
{
    private final Tile overlay;
    private final TileUrlBuilder urlBuilder;

    public OverlayDownloadTask(final Tile overlay, final TileUrlBuilder urlBuilder) {
        this.overlay = overlay;
        this.urlBuilder = urlBuilder;
    }

    public final String getAddress() {
        return this.urlBuilder.tileUrl(this.overlay);
    }

    public final void connect() {
        Logger.error("Error on overlay download");
    }

    /**
     * The bytes become the sole element of the tile's array, and a tile with an empty payload
     * keeps it but is not passed to addTileNow.
     */
    public final void parse(final byte[] imageData) {
        final Tile overlay = this.overlay;
        final byte[][] data = { imageData };
        overlay.data = data;
        if (data.length == 0 || data[0].length == 0) {
            return;
        }
        overlay.listener.addTileNow(overlay);
    }

    public final int getPort() {
        return 1;
    }
}
