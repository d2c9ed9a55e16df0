package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHitMap {

    public int[][] regions;
    public Image[] icons;
    private int offsetX, offsetY;

    public final int regionAt(int x, int y) {
        int index = 0;
        while (index < regions.length) {
            if (MiscUtil.intersects(regions[index][0], regions[index][1], icons[index].getWidth(), icons[index].getHeight(), x, y, 1, 1)) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
