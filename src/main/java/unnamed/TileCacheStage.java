package unnamed;

/**
 * A load stage backed by a tile-pack cache set up from cache.conf (tiles_per_file, hash_size).
 * No map source of this app is one; ChainedLoadTask only tests for it.
 */
public abstract class TileCacheStage {
    public boolean needsConfig;
    public int hashSize;
    public int cacheCapacity;
    public TileImageCache cache;

    public abstract void setTilesPerFile(int tiles);
}
