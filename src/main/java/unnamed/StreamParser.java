package unnamed;

import java.io.InputStream;

/**
 * Parses the stream, given a byte counter and a DataStore to keep the data in.
 */
public interface StreamParser {
  void parse(InputStream stream, DownloadCounter listener, DataStore store);
}
