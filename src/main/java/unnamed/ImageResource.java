/*
 * Takes downloaded bytes, decodes them into an Image and puts it into the shared ResourceStore
 * under this resource's name. If decoding throws, the exception is swallowed and nothing is
 * stored.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageResource implements DownloadListener, DataLoader {

    private final String name;
    private final ResourceStore store;

    public ImageResource(ResourceStore store, String name) {
        this.store = store;
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Nothing to clear, since each onData call decodes its bytes independently.
     */
    public final void reset() {
    }

    /**
     * Creates an Image from the downloaded bytes and stores it in the resource store.
     */
    public final void onData(byte[] data) {
        try {
            Image image = Image.createImage(data, 0, data.length);
            this.store.put(this.name, image);
        } catch (Exception e) {
        }
    }

    public final int getKind() {
        return 3;
    }
}
