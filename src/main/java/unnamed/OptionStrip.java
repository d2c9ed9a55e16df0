package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A horizontal or vertical strip of selectable options, each drawn from an
 * icon {@link Image} plus an optional text label. Three layout modes
 * are supported: a single horizontal row (icons + labels laid out
 * left-to-right), a vertical stack, and a vertical scrolling list (icon +
 * label on each row). Item drawn with a box around the selected option.
 */
public final class OptionStrip {

    /** Layout hint: icons and labels laid out horizontally in one row. */
    public static final int HORIZONTAL = 0;
    /** Layout hint: items stacked vertically; height may exceed the view. */
    public static final int VERTICAL   = 1;
    /** Layout hint: vertical list that scrolls via {@link #scrollBy(int)}. */
    public static final int SCROLLING  = 2;

    // Selected
    public int             selected;

    // Caller-defined identifier
    public final int       kind;

    // Display metadata
    private final int      layout;
    /**
     * Taken from images; labels, when given, needs at least this many entries.
     */
    private final int      count;
    private final String[] labels;
    private final Image[]  images;
    private final int      imageWidth;
    private final int      imageHeight;
    private final int[]    labelWidths;
    private final Font     font;
    private final int      labelHeight;
    private final int      totalWidth;
    private final int      totalHeight;
    private int            viewWidth;
    private int            viewHeight;
    private int            scrollOffset;

    /**
     * Builds a strip drawing from {@code images} with optional {@code labels}.
     *
     * @param kind caller-defined identifier
     * @param layout one of {@link #HORIZONTAL}, {@link #VERTICAL},
     * {@link #SCROLLING}
     * @param images icon image per option; the first image's size is used
     * for the layout
     * @param labels optional text labels, or {@code null}
     * @param areaWidth the width of the area the strip is drawn into
     * @param areaHeight the height of the area the strip is drawn into
     */
    public OptionStrip(int kind, int layout, Image[] images, String[] labels, int areaWidth, int areaHeight) {
        this.kind = kind;
        this.layout = layout;

        this.images = images;
        this.labels = labels;
        count = images.length;
        selected = 0;

        // The first image's size is used for all layout widths and spacing. An empty images array
        // throws here.
        imageWidth = images[0].getWidth();
        imageHeight = images[0].getHeight();

        // View size
        viewWidth = areaWidth;
        viewHeight = areaHeight;

        // Measure block sizes
        int labelWidthSum = 0;
        if (labels != null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            labelWidths = new int[count];
            for (int i = 0; i < count; i++) {
                // The 4 extra pixels pad each label; drawing starts 2 pixels past the icon.
                labelWidths[i] = font.stringWidth(labels[i]) + 4;
                labelWidthSum += labelWidths[i];
            }
            labelHeight = font.getHeight();
        } else {
            font = null;
            // Zero widths let the sums below work without labels.
            labelWidths = new int[count];
            for (int i = 0; i < count; i++)
                labelWidths[i] = 0;
            labelHeight = 0;
        }
        if (layout == HORIZONTAL) {
            // Items are separated by 10-pixel gaps. For example, 3 items with 16-pixel icons and
            // 20-pixel labels give 20 + 48 + 60 = 128.
            totalWidth = 10 * (count - 1) + imageWidth * count + labelWidthSum;
        } else if (layout == VERTICAL || layout == SCROLLING) {
            int largestImageLabelWidth = 0;
            for (int i = 0; i < count; i++) {
                if ((imageWidth + labelWidths[i]) > largestImageLabelWidth)
                    largestImageLabelWidth = imageWidth + labelWidths[i];
            }
            totalWidth = largestImageLabelWidth;
        } else {
            totalWidth = 0;
        }
        if (layout == HORIZONTAL) {
            totalHeight = Math.max(imageHeight, labelHeight);
        } else if (layout == VERTICAL) {
            // Rows are separated by 2-pixel gaps.
            totalHeight = (2 * (count - 1)) + (count * Math.max(imageHeight, labelHeight));
        } else if (layout == SCROLLING) {
            // The scrolling layout uses each image's own height, not the first image's.
            int vsum = 0;
            for (int i = 0; i < count; i++)
                vsum += Math.max(images[i].getHeight(), labelHeight);
            totalHeight = vsum;
            scrollOffset = 0;
            // Content shorter than the view starts half the spare height down (a negative offset).
            // scrollBy leaves this offset unchanged afterwards.
            if (totalHeight < viewHeight)
                scrollOffset = -((viewHeight - totalHeight) >> 1);
        } else {
            totalHeight = 0;
        }
    }

    /**
     * Moves the selection to the previous option. If the selected item moves
     * out of view, adjusts the scroll offset to keep it visible.
     */
    public final void selectPrevious() {
        // Stops at the first option; there is no wrap-around.
        if (selected > 0) {
            selected--;
            if (layout == SCROLLING)
                ensureSelectedVisible();
        }
    }

    /**
     * Moves the selection to the next option. If the selected item moves
     * out of view, adjusts the scroll offset to keep it visible.
     */
    public final void selectNext() {
        if (selected < (count - 1)) {
            selected++;
            if (layout == SCROLLING)
                ensureSelectedVisible();
        }
    }

    /**
     * Returns the index of the option at the given coordinates, or -1 if none.
     */
    public final int indexAt(int x, int y) {
        if (layout == HORIZONTAL)
            return indexAtHorizontal(x, y);
        else if (layout == VERTICAL)
            return indexAtVertical(x, y);
        else if (layout == SCROLLING)
            return indexAtScroll(x, y);
        else
            return 0;
    }

    private int indexAtHorizontal(int x, int y) {
        // Hits outside the vertically centred band miss. Points in the 10-pixel gaps fall through
        // the loop and also give -1.
        if ((y < ((viewHeight - totalHeight) >> 1)) || (y >= (((viewHeight - totalHeight) >> 1) + totalHeight)))
            return -1;
        int X = (viewWidth - totalWidth) >> 1;
        if (x < X)
            return -1;
        for (int i = 0; i < count; i++) {
            if (x >= X && x < (X + imageWidth + labelWidths[i]))
                return i;
            X += 10 + imageWidth + labelWidths[i];
        }
        return -1;
    }

    private int indexAtVertical(int x, int y) {
        if ((x < ((viewWidth - totalWidth) >> 1)) || (x >= (((viewWidth - totalWidth) >> 1) + totalWidth)))
            return -1;
        int Y = (viewHeight - totalHeight) >> 1;
        if (y < Y)
            return -1;
        int h = Math.max(imageHeight, labelHeight);
        for (int i = 0; i < count; i++) {
            if (y >= Y && y < (Y + h))
                return i;
            Y += 2 + h;
        }
        return -1;
    }

    private int indexAtScroll(int x, int y) {
        if ((x < ((viewWidth - totalWidth) >> 1)) || (x >= (((viewWidth - totalWidth) >> 1) + totalWidth)))
            return -1;
        int Y = 0 - scrollOffset;
        int h;
        if (y < Y)
            return -1;
        for (int i = 0; i < count; i++) {
            h = Math.max(images[i].getHeight(), labelHeight);
            if (y >= Y && y < (Y + h)) {
                // Unlike the other layouts, a hit here also changes the selection.
                selected = i;
                return i;
            }
            Y += h;
        }
        return -1;
    }

    /**
     * Draws the options onto {@code g} according to the configured layout.
     */
    public final void paint(Graphics g) {
        if (layout == HORIZONTAL)
            paintHorizontal(g);
        else if (layout == VERTICAL)
            paintVertical(g);
        else if (layout == SCROLLING)
            paintScrolling(g);
    }

    private void paintHorizontal(Graphics g) {
        int X = (viewWidth - totalWidth) >> 1;
        int Y = (viewHeight - totalHeight) >> 1;
        if (labels != null) {
            g.setFont(font);
            g.setColor(0x000000);
        }
        for (int i = 0; i < count; i++) {
            // A per-item clip keeps a long label inside its item. The clip is not restored
            // afterwards.
            g.setClip(X, Y, imageWidth + labelWidths[i], totalHeight);
            g.drawImage(images[i], X, Y + ((totalHeight - imageHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            if (labels != null) {
                g.drawString(labels[i], X + imageWidth + 2, Y + ((totalHeight - labelHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (i == selected) {
                g.setColor(0x000000);
                // Three nested rectangles form a 3-pixel border inside the item bounds.
                g.drawRect(X, Y, imageWidth + labelWidths[i] - 1, totalHeight - 1);
                g.drawRect(X + 1, Y + 1, imageWidth + labelWidths[i] - 3, totalHeight - 3);
                g.drawRect(X + 2, Y + 2, imageWidth + labelWidths[i] - 5, totalHeight - 5);
            }
            X += 10 + imageWidth + labelWidths[i];
        }
    }

    private void paintVertical(Graphics g) {
        int X = (viewWidth - totalWidth) >> 1;
        int Y = (viewHeight - totalHeight) >> 1;
        int h = Math.max(imageHeight, labelHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(X, Y, totalWidth, totalHeight);
        if (labels != null) {
            g.setFont(font);
            g.setColor(0x000000);
        }
        for (int i = 0; i < count; i++) {
            g.setClip(X, Y, totalWidth, h);
            g.drawImage(images[i], X, Y + ((h - imageHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            if (labels != null) {
                g.drawString(labels[i], X + imageWidth + 2, Y + ((h - labelHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (i == selected) {
                g.setColor(0x000000);
                g.drawRect(X, Y, totalWidth - 1, h - 1);
                g.drawRect(X + 1, Y + 1, totalWidth - 3, h - 3);
                g.drawRect(X + 2, Y + 2, totalWidth - 5, h - 5);
            }
            Y += 2 + h;
        }
    }

    private void paintScrolling(Graphics g) {
        int X = (viewWidth - totalWidth) >> 1;
        int Y = 0 - scrollOffset;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (labels != null) {
            g.setFont(font);
            g.setColor(0x000000);
        }
        for (int i = 0; i < count; i++) {
            // Rows starting below the view end the loop; rows fully above it are skipped below.
            if (Y > viewHeight) {
                return;
            }
            int rowImageHeight = images[i].getHeight();
            int h = Math.max(rowImageHeight, labelHeight);
            if ((Y + h) >= 0) {
                g.drawImage(images[i], X, Y + ((h - rowImageHeight) >> 1), Graphics.TOP | Graphics.LEFT);
                if (labels != null) {
                    g.drawString(labels[i], X + imageWidth + 2, Y + ((h - labelHeight) >> 1), Graphics.TOP | Graphics.LEFT);
                }
                if (i == selected) {
                    g.setColor(0x000000);
                    g.drawRect(X, Y, totalWidth - 1, h - 1);
                    g.drawRect(X + 1, Y + 1, totalWidth - 3, h - 3);
                    g.drawRect(X + 2, Y + 2, totalWidth - 5, h - 5);
                }
            }
            Y += h;
        }
    }

    /**
     * Updates the view dimensions (e.g. on screen resize).
     */
    public final void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The scrolling layout is centred again for the new height, or starts at its top.
        if (layout == SCROLLING)
            scrollOffset = totalHeight < viewHeight ? -((viewHeight - totalHeight) >> 1) : 0;
    }

    /**
     * Returns true if this strip uses the horizontal layout.
     */
    public final boolean isHorizontal() {
        return layout == HORIZONTAL;
    }

    /**
     * Returns true if this strip uses one of the vertical layouts.
     */
    public final boolean isStacked() {
        return (layout == VERTICAL) || (layout == SCROLLING);
    }

    /**
     * Finds the selected row's top in view coordinates. It scrolls down if the row's bottom passes
     * the view, then up if its top is above it.
     */
    private void ensureSelectedVisible() {
        int visibleY = 0 - scrollOffset;
        for (int i = 0; i < selected; i++) {
            visibleY += Math.max(images[i].getHeight(), labelHeight);
        }
        int h = Math.max(images[selected].getHeight(), labelHeight);
        if ((visibleY + h) > viewHeight) {
            int ex = (visibleY + h) - viewHeight;
            scrollOffset += ex;
            visibleY -= ex;
        }
        if (visibleY < 0) {
            scrollOffset += visibleY;
        }
    }

    /**
     * Scrolls the content by the given number of pixel rows.
     * @param y the number of pixels to scroll
     */
    public final void scrollBy(int y) {
        // Nothing scrolls when all content fits.
        if (totalHeight < viewHeight)
            return;
        scrollOffset += y;
        if (scrollOffset < 0) scrollOffset = 0;
        // The offset is capped at totalHeight - viewHeight. For example, total 300 and view 200
        // allow at most 100.
        if (scrollOffset > (totalHeight - viewHeight)) scrollOffset = totalHeight - viewHeight;
    }

}
