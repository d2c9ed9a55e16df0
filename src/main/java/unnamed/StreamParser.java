package unnamed;

import java.io.InputStream;

/**
 * Parses the stream, given a feature layer and a DataStore tag.
 */
public interface StreamParser {
  void parse(InputStream inputStream, FeatureLayer features, DataStore tag);
}
