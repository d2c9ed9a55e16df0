/*
 * Holds two off-screen images of the same size, each with its own Graphics. Drawing can go to one
 * image while current() returns the image at index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DoubleBuffer {

    public Image[] images = new Image[2];
    public Graphics[] graphics = new Graphics[2];
    public int index;

    public DoubleBuffer(int count, int width, int height) {
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = Image.createImage(width, height);
            this.graphics[i] = this.images[i].getGraphics();
        }
    }

    public final Image current() {
        return this.images[this.index];
    }

    /**
     * Wraps around and leaves the index field unchanged: with two images, nextIndex(0) gives 1 and
     * nextIndex(1) gives 0.
     */
    public final int nextIndex(int index) {
        int next = index + 1;
        return next < this.images.length ? next : 0;
    }
}
