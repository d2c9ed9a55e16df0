package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reads an endpoint on the render queue: http addresses by GET with the headers and connection
 * suffix, others from the jar. An address the tile store holds is served from the store (and kept
 * in its memory part). A failed read calls the endpoint's connect().
 */
public final class QueuedJob extends StreamHandlerBase {
    private final Endpoint endpoint;

    public QueuedJob(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public final void execute() {
        String address = endpoint.getAddress();
        if (MiscUtil.schemeType(address) != 1) {
            new ResourceLoadTask(endpoint).execute();
            return;
        }
        if (endpoint instanceof StreamParser && store != null && store.contains(address, 3)) {
            byte[] data = store.read(address);
            // An empty answer is a failed record read, so the address is fetched again.
            if (data != null && data.length > 0) {
                store.write(address, data, 1); // kept in memory for the next paint
                ((StreamParser) endpoint).parse(new ByteArrayInputStream(data), null, null);
                return;
            }
        }
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(address + (headers == null ? "" : headers.suffix));
            connection.setRequestMethod(HttpConnection.GET);
            if (headers != null) {
                headers.apply(connection);
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.openInputStream();
            if (endpoint instanceof StreamParser) {
                ((StreamParser) endpoint).parse(in, progressListener, store);
            } else if (endpoint instanceof ByteArrayParser) {
                byte[] data = IoUtils.readAll(in);
                if (progressListener != null) {
                    progressListener.onProgress(data.length);
                }
                ((ByteArrayParser) endpoint).parse(data);
            }
        } catch (Exception e) {
            Logger.error("Load " + address + ": " + e.getMessage());
            endpoint.connect();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(connection);
        }
    }
}
