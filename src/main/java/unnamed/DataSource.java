package unnamed;

import java.io.IOException;

/** Supplies the offline tile cache's cache.conf. */
public interface DataSource {
    byte[] read() throws IOException;
}
