package unnamed;

import javax.microedition.lcdui.Image;

public final class HotSpotMap {

    public int[][] rects;

    public Image[] icons;

    private int offsetX;

    private int offsetY;

    /** Returns the index of the first rect hit by the point, or -1. */
    public final int indexAt(int x, int y) {
      for(int index = 0; index < this.rects.length; ++index) {
         if(MiscUtil.intersects(this.rects[index][0], this.rects[index][1], this.icons[index].getWidth(), this.icons[index].getHeight(), x, y, 1, 1)) {
            return index;
         }
      }

      return -1;
   }
}
