package unnamed;

/**
 * The map licence check, run once by the render queue's thread: it asks the licence server about
 * the app id and passes the answer to the map. No answer or a failed request counts as DENIED.
 */
public final class TileLoader implements Endpoint, ByteArrayParser {
    private final MapView map;
    private final String appId;
    private final String suffix;
    private final String host;

    public TileLoader(MapView map, String appId, String suffix, String host) {
        this.map = map;
        this.appId = appId;
        this.suffix = suffix;
        this.host = host;
    }

    public final String getAddress() {
        return "http://license.maplib.example/check?app=" + appId + "&host=" + host + "&id=" + suffix;
    }

    public final int getPort() {
        return 0;
    }

    public final void connect() {
        map.onLicenseChanged(LicenseState.DENIED);
    }

    public final void parse(byte[] data) {
        map.onLicenseChanged("GRANTED".equals(new String(data).trim()) ? LicenseState.GRANTED : LicenseState.DENIED);
    }
}
