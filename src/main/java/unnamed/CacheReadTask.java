package unnamed;

/** Reads a pass's tiles from a TileCacheStage; tiles it cannot supply go on to the next stage. */
public final class CacheReadTask implements Task {
    private final ChainedLoadTask chain;
    private final Tile[] items;

    public CacheReadTask(ChainedLoadTask chain, Tile[] items, TileCacheStage stage, DataSource source) {
        this.chain = chain;
        this.items = items;
    }

    public final void execute() {
        chain.continueWith(items);
    }
}
