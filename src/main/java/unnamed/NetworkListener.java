package unnamed;

/**
 * Receives the replies of the web requests under their URLs (Downloader.listener): the main
 * screen, MainCanvas, or the other version's MapScreen.
 */
public interface NetworkListener {
    void onDownloaded(String url, byte[][] content);

    void onDownloadError(String url);
}
