/*
 * One-method interface for anything that can open an InputStream on request.
 */
package unnamed;

import java.io.InputStream;

public interface StreamSource {
    InputStream open();
}
