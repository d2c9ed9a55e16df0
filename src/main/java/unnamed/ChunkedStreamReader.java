/*
 * Fills the given tiles from a stream of chunks, each led by a header line that gives its byte
 * count, and works with a chain loader. connect passes all tiles to continueWith, and parse fills
 * them in order, storing and reporting each one, then calls restart. On failure the unfilled tiles
 * go back to the loader through continueWith. index is never reset, so a later parse resumes at
 * the first unfilled tile.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;

public final class ChunkedStreamReader implements Endpoint, StreamParser {
	private final ChainedLoadTask loader;

	private final Tile[] chunks;

	private final TextProvider descriptor;

	private int index;

	public ChunkedStreamReader(ChainedLoadTask loader, Tile[] chunks, TextProvider descriptor) {
		this.loader = loader;
		this.chunks = chunks;
		this.descriptor = descriptor;
	}

	public final int getPort() {
		return 0;
	}

	public final void connect() {
		this.loader.continueWith(this.chunks);
	}

	public final String getAddress() {
		return this.descriptor.getText();
	}

	public final void parse(InputStream stream, DownloadCounter listener, DataStore store) {
		try {
			while (this.index < this.chunks.length) {
				int off;
				int read;
				byte[] buf;
				String line;
				// The third comma-separated header field is the chunk size; a missing or
				// non-numeric field throws, and the catch below handles it.
				int size = Integer
						.parseInt(MiscUtil.splitString((line = LineReader.readLine(stream)).trim(), ",")[2]);
				buf = new byte[size];
				
				read = 0;
				off = 0;
				
				while (off != size && read != -1)
				{
					read = stream.read(buf, off, size - off);
					if (read > 0) off += read;
				}
				// The stream ended inside the chunk
				if (off != size) throw new EOFException();

				// Discards the single byte that follows the chunk data.
				stream.read();
				
				this.chunks[this.index].setData(new byte[][] { buf });

				if (store != null) store.write(this.chunks[this.index].getKey(), buf, 3);

				if (listener != null) listener.onProgress(size + line.length());

				this.index++;
			
			}
			
			this.loader.restart();
		} catch (Exception ex) {
			Logger.error("Streamed.read(): " + ex.getMessage());
			Logger.printTrace(ex);
			// Hand the chunks that were not read back to the loader
			Tile[] unread = new Tile[this.chunks.length - this.index];
			System.arraycopy(this.chunks, this.index, unread, 0, unread.length);
			this.loader.continueWith(unread);
		}

	}

}
