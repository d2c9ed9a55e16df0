/*
 * Maps a point to the index of the first icon whose rectangle, placed at rects[i][0], rects[i][1]
 * and sized by icons[i], contains it, or returns -1 when none does.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHitMap {

    /**
     * rects[i] holds the left and top of icons[i]; the arrays are walked together, so icons needs
     * at least rects.length entries.
     */
    public int[][] rects;
    public Image[] icons;
    private int offsetX, offsetY;

    public final int indexAt(int x, int y) {
        int index = 0;
        while (index < rects.length) {
            // The point is tested as a 1x1 rectangle at (x, y).
            if (MiscUtil.intersects(rects[index][0], rects[index][1], icons[index].getWidth(), icons[index].getHeight(), x, y, 1, 1)) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
