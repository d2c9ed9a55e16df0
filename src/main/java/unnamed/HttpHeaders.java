/*
 * Stores header name/value pairs in a Hashtable and sets them on a connection in apply; a later
 * put under the same name replaces the earlier value.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Request headers for the map's downloads, and the connection suffix appended to every URL
 * (e.g. ";deviceside=true").
 */
public final class HttpHeaders {
    public final String suffix;
    private final Hashtable headers = new Hashtable();

    public HttpHeaders() {
        this("");
    }

    public HttpHeaders(String suffix) {
        // A null suffix becomes empty, so appending it to a URL never adds the text "null".
        this.suffix = suffix == null ? "" : suffix;
    }

    public final void put(String name, String value) {
        headers.put(name, value);
    }

    public final void apply(HttpConnection connection) throws IOException {
        // Hashtable order is unspecified, so the headers are set in no fixed order.
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            connection.setRequestProperty(name, (String) headers.get(name));
        }
    }
}
