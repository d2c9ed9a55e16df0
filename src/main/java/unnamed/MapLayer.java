package unnamed;

/**
 * Map view that sets up default zoom levels, tile caches and worker when started.
 */
public final class MapLayer extends MapView
{

    public MapLayer(String name, String srcUrl, String copyright, int width, int height, GeoPoint startLocation, int startZoom)
    {
        super(name, srcUrl, copyright, width, height, startLocation, startZoom);
    }

    /**
     * A no-op once initialized. Otherwise it fills in only the zoom levels, tile source and worker
     * that are not already set, then defers to MapView.start.
     */
    public final void start()
    {
        if (initialized)
            return;

        // Initialize internal objects
        if (!hasZoomLevels())
            setZoom(OsmTileSource.OSM);

        if (!hasTileSource()) {
            LruCache memoryCache;
            RecordCache recordCache;

            // Create a memory cache
            memoryCache = new LruCache(131072);

            // Create a record store to cache tiles
            recordCache = new RecordCache("ML_NETWORK_CACHE", 65536, 5);

            // Combine the memory and record store caches
            tileSource = new CompositeStore(new DataStore[] {memoryCache, recordCache});
        }

        if (!hasScroller())
            setScroller(new ScrollThread());

        super.start();
    }

    public final void setZoomIndicatorEnabled(boolean enabled)
    {
        // Passing false installs no zoom indicator (null).
        setZoomIndicator(enabled ? new ZoomIndicator(0, 1) : null);
    }

    private void ensureDownloadCounter() {
        if (!hasDownloadCounter())
            setDownloadCounter(new DownloadCounter());
    }
    
    /**
     * The download counter is created only when missing. A new DownloadIndicator is created on every
     * call.
     */
    public final void createDownloadIndicator()
    {
        ensureDownloadCounter();
        setDownloadIndicator(new DownloadIndicator());
    }
    
    public final void showCrosshair()
    {
        // Each call installs a fresh Crosshair with colour value 0xffff0000.
        crosshair = new Crosshair(0xffff0000);
    }
}
