/*
 * Draws one frame of the point icons from images shared through MapScreen.instance, using the
 * large or normal set by the public large flag, and reports sizes from that same set so layout
 * matches what is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PointIcon implements Drawable {
   private final int frame;
   public boolean large;

   public PointIcon(int frame) {
      this.frame = frame;
   }

   public final int getWidth() {
      return this.large ? MapScreen.instance.iconLargeWidth : MapScreen.instance.iconWidth;
   }

   public final int getHeight() {
      return this.large ? MapScreen.instance.iconLargeHeight : MapScreen.instance.iconHeight;
   }

   public final int getHalfWidth() {
      // Integer division, so an odd width of 15 gives 7.
      return this.large ? MapScreen.instance.iconLargeWidth / 2 : MapScreen.instance.iconWidth / 2;
   }

   public final int getScaledHeight() {
      return this.large ? MapScreen.instance.iconLargeHeight : MapScreen.instance.iconHeight;
   }

   public final void paint(Graphics graphics, int x, int y) {
      // (x, y) is the icon's top-left corner.
      graphics.drawImage(this.large ? MapScreen.instance.iconsLarge[this.frame] : MapScreen.instance.icons[this.frame], x, y, Graphics.TOP | Graphics.LEFT);
   }
}
