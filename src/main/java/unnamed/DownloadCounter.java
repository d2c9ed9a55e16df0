package unnamed;

/** Counts the bytes the tile loader has read and shows the total on the download indicator. */
public final class DownloadCounter {
    private int sizeBytes;
    private DownloadIndicator indicator;

    public final void setIndicator(DownloadIndicator indicator) {
        this.indicator = indicator;
    }

    public final int getSizeBytes() {
        return sizeBytes;
    }

    public final void onProgress(int bytes) {
        sizeBytes += bytes;
        if (indicator != null) {
            indicator.show();
            indicator.scheduleHide();
        }
    }
}
