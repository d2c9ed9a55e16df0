/*
 * Draws a text box on a Graphics context in one of four styles. Style 0 draws nothing, 1 draws a
 * bordered box above an anchor point, 2 a full-width strip at the bottom and 3 a strip at the top.
 * Text is wrapped to three quarters of the given width. The public constructor always picks style
 * 1, and equals compares text and style only.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Tooltip- a text box drawn on the map in one of several styles.
 */
public final class Tooltip
{
    private final String text;
    private final int style;
    /**
     * When set, its height replaces the default 8-pixel gap between the anchor point and the box.
     */
    public Drawable icon;
    public int offset;

    private Tooltip(String text, int style) {
        this.text = text;
        this.style = style;
    }

    /**
     * A tooltip box drawn above its anchor point.
     */
    public Tooltip(String text) {
        this(text, 1);
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        switch (style) {
        // Unknown styles fall through to case 0 and draw nothing, though the font has already been
        // set.
        default:
        case 0:
            return;
        case 1:
            {
                Drawable icon;

                icon = this.icon;
                // Integer division comes first: a width of 100 gives a wrap width of 75, and 101
                // also gives 75.
                String[] lines = LineReader.splitLines(text, font, 3 * (width / 4), 0);
                int halfBoxWidth = 0;
                for (int i = 0; i < lines.length; ++i) {
                    // Each half-width includes 2 pixels of padding, so a 40-pixel line gives 22
                    // and a 44-pixel box.
                    int halfLineWidth = font.stringWidth(lines[i]) / 2 + 2;
                    if (halfBoxWidth < halfLineWidth)
                        halfBoxWidth = halfLineWidth;
                }

                int offsetY = 8;
                if (icon != null)
                    offsetY = icon.getHeight();

                // Example: font height 12, two lines, no icon gives tipHeight 8+3+24 = 35 and box
                // height 26. The box ends at y-9, just below the last line's bottom at y-10.
                int tipHeight = offsetY + 3 + font.getHeight() * lines.length;

                int boxX = x - halfBoxWidth;
                int boxY = y - tipHeight;
                int boxWidth = halfBoxWidth * 2;
                int boxHeight = font.getHeight() * lines.length + 2;
                g.setColor(0xFFFFFF);
                // drawRect covers one pixel more than its size in each direction, so the outline
                // at boxWidth+1 by boxHeight-1 covers the same area as the fill.
                g.fillRect(boxX, boxY, boxWidth + 2, boxHeight);
                g.setColor(0);
                g.drawRect(boxX, boxY, boxWidth + 1, boxHeight - 1);
                g.setColor(0);
                int lineCount = lines.length;
                // Lines are drawn bottom-up, anchored at their bottom centre, so the last line's
                // bottom sits at y-offsetY-2.
                for (int i = lineCount - 1; i >= 0; --i)
                    g.drawString(lines[i], x, y - offsetY - 2 - (lineCount - i - 1) * font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
        case 2:
            {
                String[] lines = LineReader.splitLines(text, font, 3 * (width / 4), 0);
                int boxHeight = font.getHeight() * lines.length;
                // Styles 2 and 3 ignore x and y; this box sits flush with the bottom of the given
                // height.
                int boxY = height - boxHeight;
                g.setColor(0xFFFFFF);
                g.fillRect(0, boxY, width, boxHeight);
                g.setColor(0);
                for (int i = 0; i < lines.length; i++) {
                    int stringWidth = font.stringWidth(lines[i]);
                    int stringX = (width - stringWidth) / 2;
                    int stringY = boxY + i * font.getHeight();
                    // Anchored top left, with lines centred by hand through stringX.
                    g.drawString(lines[i], stringX, stringY, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
        case 3:
            {
                String[] lines = LineReader.splitLines(text, font, 3 * (width / 4), 0);
                int boxHeight = font.getHeight() * lines.length;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, boxHeight);
                g.setColor(0);
                for (int i = 0; i < lines.length; i++) {
                    int stringWidth = font.stringWidth(lines[i]);
                    int stringX = (width - stringWidth) / 2;
                    int stringY = i * font.getHeight();
                    g.drawString(lines[i], stringX, stringY, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
        }
    }

    /**
     * icon and offset are not compared, so tooltips differing only in those are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Tooltip))
            return false;        
        Tooltip i = (Tooltip)obj;
        if (!text.equals(i.text) || style != i.style)
            return false;
        return true;
    }

    public int hashCode() {
        throw new RuntimeException("hasCode() not implemented!");
    }

    /**
     * Always (0,0), whatever point the tooltip was painted at.
     */
    public MicroDegreesPoint getAnchor() {
        return new MicroDegreesPoint(0, 0);
    }

    public boolean isClickable()
    {
        return false;
    }

}
