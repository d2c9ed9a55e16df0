/*
 * Draws one icon from the main canvas's icon arrays, switching to the large icon and its
 * dimensions while highlighted is set, and reports matching sizes for layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconItem implements Drawable {
  private final int iconIndex;
  public boolean highlighted;

  public IconItem(int index) {
    iconIndex = index;
  }

  public final int getWidth() {
    return highlighted ? MainCanvas.instance.largeIconWidth : MainCanvas.instance.iconWidth;
  }

  public final int getHeight() {
    return highlighted ? MainCanvas.instance.largeIconHeight : MainCanvas.instance.iconHeight;
  }

  /**
   * Integer division, so a width of 15 gives 7.
   */
  public final int getHalfWidth() {
    return (highlighted ? MainCanvas.instance.largeIconWidth : MainCanvas.instance.iconWidth) / 2;
  }

  /**
   * Returns the same value as getHeight.
   */
  public final int getBoundsHeight() {
    return highlighted ? MainCanvas.instance.largeIconHeight : MainCanvas.instance.iconHeight;
  }

  public final void paint(Graphics g, int x, int y) {
    // iconIndex must be valid in both icon arrays.
    g.drawImage(highlighted ? MainCanvas.instance.largeIcons[iconIndex] : MainCanvas.instance.icons[iconIndex], x, y, Graphics.TOP | Graphics.LEFT);
  }
}
