package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An image drawn on the map at its top-left corner (x, y).
 */
public interface Drawable {
  public abstract int getHeight();
  public abstract void paint(Graphics g, int x, int y);
}
