/*
 * Builds a URL-encoded form body of name=value pairs joined by '&'; write passes the reply data,
 * and flush reports a failure, to Downloader's shared listener under this request's URL.
 */
package unnamed;

/**
 * An API request sent by Downloader: URL, method and form parameters. As a DataSink it hands the
 * reply to Downloader.listener under its URL.
 */
public final class HttpRequest implements DataSink {
    public String url;
    public String method;
    public boolean withCookies;
    private final StringBuffer form = new StringBuffer();

    public HttpRequest(String url, String method, int mode) {
        this.url = url;
        this.method = method;
    }

    public void setParameter(String name, String value) {
        // The separator goes only before the second and later pairs: setting a=1 then b=2 gives
        // "a=1&b=2"; names are not encoded.
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(name).append('=').append(MiscUtils.urlEncode(value));
    }

    public String contentType() {
        return "application/x-www-form-urlencoded";
    }

    public byte[] body() {
        return form.toString().getBytes();
    }

    public void write(byte[][] data) {
        Downloader.listener.onDownloaded(url, data);
    }

    public void flush() {
        Downloader.listener.onDownloadError(url);
    }

    public String getName() {
        return url;
    }

    /**
     * Requests with the same URL are equal whatever their method or form, and hashCode agrees.
     */
    public boolean equals(Object o) {
        return o instanceof HttpRequest && url.equals(((HttpRequest) o).url);
    }

    public int hashCode() {
        return url.hashCode();
    }
}
