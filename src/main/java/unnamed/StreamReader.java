/*
 * Reads the same chunk format as ChunkedStreamReader but without a loader, and connect does
 * nothing. parse reads a header line and then that many bytes for each tile, stores the tile's
 * data and reports progress. On failure it only logs, which leaves the later tiles unfilled, and
 * index keeps its position for a later parse.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;

public final class StreamReader implements Endpoint, StreamParser
{
	private final Tile[] chunks;

	private final TextProvider descriptor;

	private int index;

	public StreamReader(Tile[] chunks, TextProvider descriptor)
	{
		this.chunks = chunks;
		this.descriptor = descriptor;
	}

	public final String getAddress()
	{
		return this.descriptor.getText();
	}

	public final void connect() {}

	public final void parse(InputStream stream, DownloadCounter listener, DataStore store)
	{
		try
		{
			while (this.index < this.chunks.length)
			{
				// Each chunk is preceded by a header line; its third field is the byte count
				String line;
				String[] parts = MiscUtil.splitString((line = LineReader.readLine(stream)).trim(), ",");
				int size;
				byte[] buf = new byte[size = Integer.parseInt(parts[2])];
				int read = 0;
				int off = 0;
				while (off != size && read != -1)
				{
					read = stream.read(buf, off, size - off);
					if (read > 0) off += read;
				}
				// The stream ended inside the chunk
				if (off != size) throw new EOFException();
				// Discards the one byte after the chunk data.
				stream.read();

				this.chunks[this.index].setData(new byte[][] { buf });

				if (store != null) store.write(this.chunks[this.index].getKey(), buf, 3);

				// Progress counts the data plus the header characters, e.g. 1024 bytes after a
				// 12-character line reports 1036.
				if (listener != null) listener.onProgress(size + line.length());

				this.index++;
			
			}	
		}
		catch (Exception ex)
		{
			Logger.error("Streamed.read(): " + ex.getMessage());
		}
	}

	public final int getPort()
	{
		return 0;
	}
}
