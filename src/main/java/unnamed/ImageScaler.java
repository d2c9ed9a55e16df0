package unnamed;

import javax.microedition.lcdui.Image;

/** Pixel-replicating scaling by powers of two, for the zoom preview. */
public final class ImageScaler {
    /** The centre 1/2^steps of the image, enlarged 2^steps times to the full size. */
    public static Image scaleUp(Image src, int steps) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        src.getRGB(in, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        int x0 = (w - (w >> steps)) / 2;
        int y0 = (h - (h >> steps)) / 2;
        for (int y = 0; y < h; y++) {
            int row = (y0 + (y >> steps)) * w + x0;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + (x >> steps)];
            }
        }
        return Image.createRGBImage(out, w, h, false);
    }

    /** The image shrunk 2^steps times, or null when nothing is left of it. */
    public static Image scaleDown(Image src, int steps) {
        int w = src.getWidth();
        int h = src.getHeight();
        int ow = w >> steps;
        int oh = h >> steps;
        if (ow <= 0 || oh <= 0) {
            return null;
        }
        int[] in = new int[w * h];
        src.getRGB(in, 0, w, 0, 0, w, h);
        int[] out = new int[ow * oh];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                out[y * ow + x] = in[(y << steps) * w + (x << steps)];
            }
        }
        return Image.createRGBImage(out, ow, oh, false);
    }
}
