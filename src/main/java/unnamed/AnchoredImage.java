package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image drawer that assumes the middle of the image as the anchor point.
 */
public final class AnchoredImage implements Drawable {
	public final Image image;
	private final int anchorX;
	private final int anchorY;

	/**
	 * Constructs the anchored image with the center anchor.
	 * 
	 * @param image The image to draw.
	 */
	public AnchoredImage(Image image) {
		// Integer halves: a 15x10 image gets anchor (7, 5).
		this(image, image.getWidth() / 2, image.getHeight() / 2);
	}

	/**
	 * Constructs the anchored image with the specified location for the anchor.
	 * 
	 * @param image The image to draw.
	 * @param x The x location of the anchor.
	 * @param y The y location of the anchor.
	 */
	public AnchoredImage(Image image, int x, int y) {
		this.image = image;
		this.anchorX = x;
		this.anchorY = y;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public final int getAnchorX() {
		return anchorX;
	}

	public final int getAnchorY() {
		return anchorY;
	}

	/**
	 * The anchor is not applied here. Callers offset by getAnchorX/getAnchorY before drawing.
	 */
	public final void paint(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
