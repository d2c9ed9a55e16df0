package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws black text over a white copy offset one pixel up and left.
 */
public final class OutlinedText {
	private final Font font;
	private final String text;

	public OutlinedText(String text) {
		this(text, Font.SIZE_SMALL);
	}

	private OutlinedText(String text, int size) {
		this.text = text;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	}

	/**
	 * Renders the outlined text to the screen using the specified graphics
	 * context, anchored at its bottom-right corner.
	 * @param g The graphics context to render into.
	 * @param x The x coordinate of the text.
	 * @param y The y coordinate of the text.
	 */
	public final void paint(Graphics g, int x, int y) {
		// The anchor is pulled in by one pixel. paint(g, 100, 50) draws white at (98, 48) and
		// black at (99, 49).
		x--;
		y--;
		g.setFont(font);
		g.setColor(0xffffffff);
		g.drawString(text, x - 1, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0xff000000);
		g.drawString(text, x, y, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
