/*
 * Lays out, paints and hit-tests a row or column of image-and-label items centred in an area of
 * areaWidth by areaHeight, tracking one selected item. The constructor, setArea and setImages call
 * recalculateLayout, which fixes the label widths and the content size that every painting and
 * hit-testing method reads. Keys move the selection through selectPrevious and selectNext; indexAt
 * reports a tapped item and also selects it. Only the scrolling layout uses scrollOffset, which
 * ensureSelectedVisible adjusts on key moves and scroll adjusts on request.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageListBox {

    // Each item is composed of an image and a text label, in that order.
    // - Horizontal: items are laid out in one row, each image followed by its label.
    // - Vertical: items are stacked in one column; item height is the max of image height
    //      and label height, items are separated by the spacing, all images' left are aligned.
    // - Scrolling: like vertical but without spacing; the view follows the selected item
    //      and can also be scrolled by the user.
    private static final int HORIZONTAL_LAYOUT = 0;
    private static final int VERTICAL_LAYOUT = 1;
    private static final int SCROLLING_LAYOUT = 2;
    /**
     * Identifier supplied by the caller; nothing in this class reads it.
     */
    public final int widgetId;
    private final int layoutMode;
    private final int itemCount;
    private final Image[] images;
    /**
     * Variants per item: selectedImages for the selected item while highlighted, and
     * disabledImages for the selected item when not highlighted on devices without pointer events.
     */
    private final Image[] selectedImages, disabledImages;
    /**
     * Size of the first image. itemWidth is used as every item's image slot width, and itemHeight
     * centres images in the horizontal layout; the vertical layouts take each image's own height.
     */
    private int itemWidth;
    private int itemHeight;
    private String[] labels;
    private Font labelFont;
    // Width of each label.
    private int[] labelWidths;
    private int labelHeight;
    /**
     * Size of the whole laid-out block, recomputed by recalculateLayout; painting and hit tests
     * centre this block in the area.
     */
    private int contentWidth, contentHeight;
    /**
     * Hit tests assign this directly, so a tap both selects and reports an item.
     */
    public int selectedIndex;
    private int spacing;
    private boolean drawBackground;
    private int borderStyle;
    /**
     * Set by the caller; while true, the selected item is drawn with its selected image.
     */
    public boolean highlighted;
    private int areaWidth, areaHeight;
	private int scrollOffset; // vertical scroll position of the scrolling layout
    private final boolean hasPointerEvents;	// Use PointerEvent or KeyEvent to move

    /**
     * images[0] holds the normal images, images[1] the selected ones and images[2] the disabled
     * ones.
     */
    public ImageListBox(int widgetId, int layoutMode, Image[][] images, String[] labels, int width, int height, int spacing, boolean drawBackground, int selectionBorderStyle) {
        this(widgetId, layoutMode, images[0], labels, width, height, spacing, drawBackground, selectionBorderStyle, images[1], images[2]);
    }

    public ImageListBox(int widgetId, int layoutMode, Image[] images, String[] labels, int width, int height, int spacing, boolean drawBackground, int selectionBorderStyle, Image[] selectedImages, Image[] disabledImages) {
        this.widgetId = widgetId;
        this.layoutMode = layoutMode;
        this.images = images;
        this.labels = labels;
        this.itemCount = images.length;
        selectedIndex = 0;
        // Every item slot takes the first image's size, so an empty images array fails here.
        this.itemWidth = images[0].getWidth();
        this.itemHeight = images[0].getHeight();
        this.areaWidth = width;
        this.areaHeight = height;
        this.drawBackground = drawBackground;
        this.borderStyle = selectionBorderStyle;
        this.selectedImages = selectedImages;
        this.disabledImages = disabledImages;

        // Read once from the map screen canvas; without pointer events, the selection is shown by
        // a dotted frame and the disabled image.
        this.hasPointerEvents = ((Canvas)MapScreen.instance).hasPointerEvents();

        // A negative spacing asks for the default: 10 pixels between horizontal items and 2 in the
        // vertical layouts. For any other layout mode the spacing stays 0.
        if (spacing < 0) {
            if (layoutMode == HORIZONTAL_LAYOUT) {
                this.spacing = 10;
            } else if (layoutMode == VERTICAL_LAYOUT || layoutMode == SCROLLING_LAYOUT) {
                this.spacing = 2;
            }
        } else {
            this.spacing = spacing;
        }

        recalculateLayout();
    }

    /**
     * Derives the label widths, label height and content size from the current images, labels and
     * spacing. Example for the horizontal layout: three 20-pixel images with labels 30, 40 and 50
     * wide become label widths 34, 44 and 54 (sum 132), so with spacing 10, contentWidth = 10*2 +
     * 20*3 + 132 = 212.
     */
    private void recalculateLayout() {
        final int itemCount_ = this.itemCount;
        int labelWidthsSum = 0;
        if (labels != null) {
            labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            final int[] labelWidths = new int[itemCount_];
            for (int i = 0; i < itemCount_; i++) {
                // Each label gets 4 extra pixels: it is drawn 2 pixels after the image, leaving 2
                // pixels after the text.
                labelWidthsSum += (labelWidths[i] = labelFont.stringWidth(labels[i]) + 4);
            }
            this.labelWidths = labelWidths;
            labelHeight = labelFont.getHeight();

        } else {
            // Without labels every width is zero, so the content size depends only on the images
            // and spacing.
            labelFont = null;
            final int[] labelWidths = new int[itemCount_];
            for (int i = 0; i < itemCount_; i++) {
                labelWidthsSum += (labelWidths[i] = 0);
            }
            this.labelWidths = labelWidths;
            labelHeight = 0;
        }
        // Recalculate the content size.
        if (layoutMode == HORIZONTAL_LAYOUT) {
            this.contentWidth = spacing * (itemCount_ - 1) + itemWidth * itemCount_ + labelWidthsSum;
        } else if (layoutMode == VERTICAL_LAYOUT || layoutMode == SCROLLING_LAYOUT) {
            // Vertical content is as wide as the widest image-plus-label row.
            int max = 0;
            for (int i = 0; i < itemCount_; i++) {
                if (itemWidth + labelWidths[i] > max) {
                    max = itemWidth + labelWidths[i];
                }
            }
            this.contentWidth = max;
        } else {
            contentWidth = 0;
        }
        if (layoutMode == HORIZONTAL_LAYOUT) {
            // The horizontal height uses the first image's height, not each image's own height.
            contentHeight = Math.max(itemHeight, labelHeight);
        } else if (layoutMode == VERTICAL_LAYOUT) {
            int totalHeight = 0;
            for (int i = 0; i < itemCount_; i++) {
                totalHeight += Math.max(images[i].getHeight(), labelHeight);
            }
            // Example: cells of 24, 30 and 24 with spacing 2 give 78 + 2*2 = 82.
            contentHeight = totalHeight + spacing * (itemCount_ - 1);
        } else if (layoutMode == SCROLLING_LAYOUT) {
            int totalHeight = 0;
            for (int i = 0; i < itemCount_; i++) {
                totalHeight += Math.max(images[i].getHeight(), labelHeight);
            }
            contentHeight = totalHeight;
			// Recalculating resets scrolling to the top. A list shorter than the area gets a
			// negative offset of half the gap so it is centred: area 200 and content 120 give
			// offset -40, and the first item is drawn at y 40.
			scrollOffset = 0;
			if (contentHeight < areaHeight)
				scrollOffset = -((areaHeight - contentHeight) >> 1);
        } else {
            contentHeight = 0;
        }
    }

    /**
     * There is no wrap-around, so this does nothing at the first item. In the scrolling layout the
     * view follows the new selection.
     */
    public final void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            if (layoutMode == SCROLLING_LAYOUT) ensureSelectedVisible();
        }
    }

    public final void selectNext() {
        if (selectedIndex < itemCount - 1) {
            selectedIndex++;
            if (layoutMode == SCROLLING_LAYOUT) ensureSelectedVisible();
        }
    }

    /**
     * imageSets must hold at least three arrays: normal, selected and disabled.
     */
    public final void setImages(Image[][] imageSets) {
        replaceImages(imageSets[0], imageSets[1], imageSets[2]);
    }

    /**
     * Writes into the arrays held since construction, so images must be no longer than those
     * arrays. The layout is then recomputed because the image sizes may differ.
     */
    private void replaceImages(Image[] images, Image[] selectedImages, Image[] disabledImages) {
        for (int i = 0; i < images.length; i++) {
            this.images[i] = images[i];
            this.selectedImages[i] = selectedImages[i];
            this.disabledImages[i] = disabledImages[i];
        }
        itemWidth = this.images[0].getWidth();
        itemHeight = this.images[0].getHeight();

        recalculateLayout();
    }

    /**
     * Returns the item under (x, y) in area coordinates and selects it, or -1 when nothing is hit;
     * an unknown layout mode returns 0.
     */
    public final int indexAt(int x, int y) {
        if (layoutMode == HORIZONTAL_LAYOUT) {
            return horizontalIndexAt(x, y);
        } else if (layoutMode == VERTICAL_LAYOUT) {
            return verticalIndexAt(x, y);
        } else if (layoutMode == SCROLLING_LAYOUT) {
			return scrolledIndexAt(x, y);
        }
        return 0;
    }

    private int horizontalIndexAt(int x, int y) {
        final int itemCount_ = itemCount;
        final int itemWidth = this.itemWidth;
        final int[] labelWidths = this.labelWidths;
        final int spacing = this.spacing;
        final int contentWidth_ = contentWidth;
        final int contentHeight_ = contentHeight;
        final int areaWidth = this.areaWidth;
        final int areaHeight = this.areaHeight;

        // Check y range
        int paintYOffset = (areaHeight - contentHeight_) >> 1;
        if (y < paintYOffset || y >= paintYOffset + contentHeight_) {
            return -1;
        }
        // Check x range
        int ix = (areaWidth - contentWidth_) >> 1;
        if (x < ix) {
            return -1;
        }
        // Each cell spans its image plus its label; the spacing gap after a cell belongs to no
        // item, so taps there return -1. Example: with ix starting at 10, itemWidth 20 and a
        // 34-pixel label, item 0 covers x 10 to 63, and item 1 starts at 74 with spacing 10.
        for (int i = 0; i < itemCount_; i++) {
            if (x >= ix && x < ix + itemWidth + labelWidths[i]) {
                selectedIndex = i;
                return i;
            }
            ix += itemWidth + spacing + labelWidths[i];
        }
        return -1;
    }

    private int verticalIndexAt(int x, int y) {
        final int itemCount_ = itemCount;
        final int labelHeight = this.labelHeight;
        final int spacing = this.spacing;
        final int contentWidth_ = contentWidth;
        final int contentHeight_ = contentHeight;
        final int areaWidth = this.areaWidth;
        final int areaHeight = this.areaHeight;
        final Image[] images = this.images;

        // Check x range
        int paintXOffset = (areaWidth - contentWidth_) >> 1;
        if (x < paintXOffset || x >= paintXOffset + contentWidth_) {
            return -1;
        }
        // Check y range
        int iy = (areaHeight - contentHeight_) >> 1;
        if (y < iy) {
            return -1;
        }
        for (int i = 0; i < itemCount_; i++) {
            int cellHeight = Math.max(images[i].getHeight(), labelHeight);
            if (y >= iy && y < iy + cellHeight) {
                selectedIndex = i;
                return i;
            }
            iy += cellHeight + spacing;
        }
        return -1;
    }

    private int scrolledIndexAt(int x, int y) {
        final int itemCount_ = itemCount;
        final int labelHeight = this.labelHeight;
        final int contentWidth_ = contentWidth;
        final int areaWidth = this.areaWidth;
        final Image[] images = this.images;

        // Check x range
        int paintXOffset = (areaWidth - contentWidth_) >> 1;
        if (x < paintXOffset || x >= paintXOffset + contentWidth_) {
            return -1;
        }
        // Check y range
        int iy = -scrollOffset;
        if (y < iy) {
            return -1;
        }
        for (int i = 0; i < itemCount_; i++) {
            int cellHeight = Math.max(images[i].getHeight(), labelHeight);
            if (y >= iy && y < iy + cellHeight) {
                selectedIndex = i;
                return i;
            }
            iy += cellHeight;
        }
        return -1;
    }

    public final void paint(Graphics g) {
        if (layoutMode == HORIZONTAL_LAYOUT) {
            paintHorizontal(g);
        } else if (layoutMode == VERTICAL_LAYOUT) {
            paintVertical(g);
        } else if (layoutMode == SCROLLING_LAYOUT) {
            paintScrolling(g);
        }
    }

    /**
     * Picks the variant to draw: the selected image when highlighted, the disabled image for the
     * selected item on key-only devices, otherwise the normal image.
     */
    private void drawItemImage(Graphics g, int itemIndex, int x, int y) {
        final Image img;
        if (itemIndex == selectedIndex) {
            if (highlighted) {
                img = selectedImages[itemIndex];
            } else if (!hasPointerEvents) {
                img = disabledImages[itemIndex];
            } else {
                img = images[itemIndex];
            }
        } else {
            img = images[itemIndex];
        }
        g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void paintHorizontal(Graphics g) {
        final int itemCount_ = itemCount;
        final int contentWidth_ = contentWidth;
        final int contentHeight_ = contentHeight;
        final int itemWidth = this.itemWidth;
        final int labelHeight = this.labelHeight;
        final int borderStyle = this.borderStyle;
        final int areaWidth = this.areaWidth;
        final int areaHeight = this.areaHeight;
        final int spacing = this.spacing;
        final int[] labelWidths = this.labelWidths;

        // Top-left corner of the centred content; it is negative when the content is larger than
        // the area, which pushes items past the left or top edge.
        int x = (areaWidth - contentWidth_) >> 1;
        int y = (areaHeight - contentHeight_) >> 1;

        if (drawBackground) {
            g.setColor(0xffffff);
            g.fillRect(x, y, contentWidth_, contentHeight_);
        }

        final boolean hasLabels = labels != null;
        if (hasLabels) {
            g.setFont(labelFont);
            g.setColor(0);
        }

        for (int i = 0; i < itemCount_; i++) {
            final int cellWidth = itemWidth + labelWidths[i];
            // Clipping each cell keeps a long label from drawing into the next item; the last
            // cell's clip is still set on g when this returns.
            g.setClip(x, y, cellWidth, contentHeight_);
            drawItemImage(g, i, x, y + ((contentHeight_ - itemHeight) >> 1));
            if (hasLabels) {
                g.drawString(labels[i], x + itemWidth + 2, y + ((contentHeight_ - labelHeight) >> 1), Graphics.LEFT | Graphics.TOP);
            }
            // The selection frame is three nested 1-pixel rectangles, drawn only on devices
            // without pointer events. borderStyle decides only whether the frame appears; the
            // stroke style of g is not changed.
            if (i == selectedIndex && borderStyle == Graphics.DOTTED && !hasPointerEvents) {
                // Needed when there are no labels, since the colour may still be white from the
                // background fill.
                g.setColor(0);
                g.drawRect(x, y, cellWidth - 1, contentHeight_ - 1);
                g.drawRect(x + 1, y + 1, cellWidth - 3, contentHeight_ - 3);
                g.drawRect(x + 2, y + 2, cellWidth - 5, contentHeight_ - 5);
            }
            x += cellWidth + spacing;
        }
    }

    private void paintVertical(Graphics g) {
        final int itemCount_ = itemCount;
        final int contentWidth_ = contentWidth;
        final int contentHeight_ = contentHeight;
        final int labelHeight = this.labelHeight;
        final int borderStyle = this.borderStyle;
        final int areaWidth = this.areaWidth;
        final int areaHeight = this.areaHeight;
        final int spacing = this.spacing;
        final Image[] images = this.images;

        int x = (areaWidth - contentWidth_) >> 1;
        int y = (areaHeight - contentHeight_) >> 1;

        if (drawBackground) {
            g.setColor(0xffffff);
            g.fillRect(x, y, contentWidth_, contentHeight_);
        }

        final boolean hasLabels = labels != null;
        if (hasLabels) {
            g.setFont(labelFont);
            g.setColor(0);
        }

        for (int i = 0; i < itemCount_; i++) {
            int cellHeight = Math.max(images[i].getHeight(), labelHeight);
            g.setClip(x, y, contentWidth_, cellHeight);
            // Images are left-aligned at x and centred vertically in their cells; labels start
            // itemWidth + 2 to the right.
            drawItemImage(g, i, x, y + ((cellHeight - images[i].getHeight()) >> 1));
            if (hasLabels) {
                g.drawString(labels[i], x + itemWidth + 2, y + ((cellHeight - labelHeight) >> 1), Graphics.LEFT | Graphics.TOP);
            }
            if (i == selectedIndex && borderStyle == Graphics.DOTTED && !hasPointerEvents) {
                g.setColor(0);
                g.drawRect(x, y, contentWidth_ - 1, cellHeight - 1);
                g.drawRect(x + 1, y + 1, contentWidth_ - 3, cellHeight - 3);
                g.drawRect(x + 2, y + 2, contentWidth_ - 5, cellHeight - 5);
            }
            y += cellHeight + spacing;
        }
    }

    private void paintScrolling(Graphics g) {
        final int itemCount_ = itemCount;
        final int contentWidth_ = contentWidth;
        final int labelHeight = this.labelHeight;
        final int borderStyle = this.borderStyle;
        final int areaWidth = this.areaWidth;
        final int areaHeight = this.areaHeight;
        final Image[] images = this.images;

        int x = (areaWidth - contentWidth_) >> 1;
        // Drawing starts at -scrollOffset, so a negative offset shifts a short list down to centre
        // it.
        int y = -scrollOffset;

        if (drawBackground) {
            g.setColor(0xffffff);
            // The scrolling layout fills the whole area rather than the content box, because the
            // content moves under it.
            g.fillRect(0, 0, areaWidth, areaHeight);
        }

        final boolean hasLabels = labels != null;
        if (hasLabels) {
            g.setFont(labelFont);
            g.setColor(0);
        }

        for (int i = 0; i < itemCount_; i++) {
			// Drawing stops once a cell starts below the area. Cells wholly above the top are
			// skipped by the check below but still advance y. This layout sets no clip.
			if (y > areaHeight)
				return; // draw no more
            int imageHeight = images[i].getHeight();
            int cellHeight = Math.max(imageHeight, labelHeight);
			if (y + cellHeight >= 0) {
				drawItemImage(g, i, x, y + ((cellHeight - imageHeight) >> 1));
				if (hasLabels) {
					g.drawString(labels[i], x + itemWidth + 2, y + ((cellHeight - labelHeight) >> 1), Graphics.LEFT | Graphics.TOP);
				}
				if (i == selectedIndex && borderStyle == Graphics.DOTTED && !hasPointerEvents) {
					g.setColor(0);
					g.drawRect(x, y, contentWidth_ - 1, cellHeight - 1);
					g.drawRect(x + 1, y + 1, contentWidth_ - 3, cellHeight - 3);
					g.drawRect(x + 2, y + 2, contentWidth_ - 5, cellHeight - 5);
				}
			}
            y += cellHeight;
        }
    }

    public final void setArea(int width, int height) {
        areaWidth = width; areaHeight = height;
        recalculateLayout();
    }

    public final boolean isHorizontal() {
        return layoutMode == HORIZONTAL_LAYOUT;
    }

    /**
     * The scrolling layout also counts as vertical.
     */
    public final boolean isVertical() {
        return layoutMode == VERTICAL_LAYOUT || layoutMode == SCROLLING_LAYOUT;
    }

	// Scroll the view so that the selected item is fully visible.
	private void ensureSelectedVisible()
	{
		final Image[] images = this.images;
		final int selectedIndex = this.selectedIndex;
		final int labelHeight = this.labelHeight;
		final int areaHeight = this.areaHeight;
		// y is the selected cell's top in view coordinates, found by summing the heights of the
		// cells above it starting from -scrollOffset.
		int y = -scrollOffset;
		// Add up the height of all items above the current one
		for (int i = 0; i < selectedIndex; i++) {
			y += Math.max(images[i].getHeight(), labelHeight);
		}
		int imageHeight = Math.max(images[selectedIndex].getHeight(), labelHeight);
		// If the cell's bottom passes the area, scroll down by the excess. Example: area 100,
		// offset 0 and 30-pixel cells; selecting index 3 gives y 90 and bottom 120, so the excess
		// is 20 and the offset becomes 20.
		if (y + imageHeight > areaHeight) {
			int excess = y + imageHeight - areaHeight;
			y -= excess;
			scrollOffset += excess;
		}
		// If the top is above the view, scroll up by that amount. Because y was already moved by
		// the excess, a cell taller than the area ends up top-aligned.
		if (y < 0) {
			scrollOffset += y;
		}
	}

	// User driven scrolling
	public final void scroll(int d)
	{
		// A list that fits never scrolls, which keeps the centring offset set by
		// recalculateLayout.
		if (contentHeight < areaHeight) // contents fit on one page
			return;
		// d is in pixels, and a positive d moves the content up. The result is clamped to
		// 0..contentHeight - areaHeight: with content 300, area 200, offset 90 and d 30, the
		// offset becomes 120 and is clamped to 100.
		scrollOffset += d;
		if (scrollOffset < 0)
			scrollOffset = 0;
		if (scrollOffset > contentHeight - areaHeight)
			scrollOffset = contentHeight - areaHeight;
	}
}
