package unnamed;

import java.io.InputStream;

/**
 * Loads the tile of a Formatter stage, stores and delivers it, then hands the pass on. A failed
 * load counts in the tile's state and is delivered without data.
 */
public final class FormatTask implements Endpoint, StreamParser {
    private final ChainedLoadTask chain;
    private final Tile[] items;

    /**
     * The tile is loaded from its own source's URL (its key) rather than the stage's formatter, as a
     * chain made before a map type change may still hand on tiles of the new type.
     */
    public FormatTask(ChainedLoadTask chain, Tile[] items, Formatter stage) {
        this.chain = chain;
        this.items = items;
    }

    public final String getAddress() {
        return items[0].getKey();
    }

    public final int getPort() {
        return 0;
    }

    public final void connect() {
        Tile tile = items[0];
        tile.state++;
        tile.listener.addTile(tile);
        chain.continueWith(items);
    }

    public final void parse(InputStream stream, DownloadCounter listener, DataStore store) {
        byte[] data = IoUtils.readAll(stream);
        // readAll gives an empty array when reading fails.
        if (data.length == 0) {
            connect();
            return;
        }
        if (store != null) {
            store.write(getAddress(), data, 3);
        }
        if (listener != null) {
            listener.onProgress(data.length);
        }
        Tile tile = items[0];
        tile.setData(new byte[][] { data });
        tile.listener.addTile(tile);
        chain.continueWith(items);
    }
}
