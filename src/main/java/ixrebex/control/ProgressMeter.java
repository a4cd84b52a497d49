/*
 * A horizontal strip of image slots built on OptionList: its size follows the item image size and
 * the slot count, and it draws its own frame, arrows and slots. Image indices are added or removed
 * through the list helpers, and each change resets the item total and layout. A tap inside the
 * frame sets the pressed state and passes the tap to OptionList for selection. getSelectedValue
 * then returns the image index under the selection.
 */
package ixrebex.control;

import javax.microedition.lcdui.Graphics;

public final class ProgressMeter extends OptionList
{
    private boolean pressed = false;
    private int size;
    private int slotColor;
    private int selectedColor;
    private int topBarColor;

    public ProgressMeter(int mode) {
        super(mode);
        horizontal = true;
        enableScrollbar();
    }

    public final boolean isActive() {
        return pressed;
    }

    /**
     * With item images set, the given width and height are replaced. Width works out to (s + 7) ×
     * n + 15, and height to s + 10, where s is itemImageSize[1] and n is the slot count. For s =
     * 16 and n = 4, that gives 107 by 26 pixels.
     */
    public final void setBounds(int x, int y, int width, int height) {
        if (itemImageSize != null) {
            width = (itemImageSize[1] + 2) * size + 20 + 5 * (size - 1);
            height = itemImageSize[1] + 10;
        }
        super.setBounds(x, y, width, height);
    }

    /**
     * visibleCount comes from the slot count, so setScrollThreshold should run before indices are
     * set. Without an item image, both counts stay zero.
     */
    public final void setImageIndices(int[] imageIndices) {
        itemTotal = 0;
        visibleCount = 0;
        if (itemImage != null) {
            itemImageIndices = imageIndices;
            if (imageIndices == null) {
                resetLayout();
                invalidate();
                return;
            }
            itemTotal = imageIndices.length;
            visibleCount = size;
        }
        if (itemImage != null) resetLayout();
        invalidate();
    }

    private void resetLayout() {
        rowHeight = itemImageSize[0] + 5;
        arrowMargin = 6;
        computeMargins();
    }

    /**
     * Stores the slot count and recomputes the bounds from it, keeping the current position.
     */
    public final void setScrollThreshold(int n) {
        size = n;
        setBounds(left, top, width, height);
    }

    /**
     * Needs at least seven colours, read in a fixed order: frame, fill, empty slot, selection
     * edge, selection fill, selected slot, top bar.
     */
    public final void setPalette(int[] colors) {
        highlightColor = colors[0];
        backgroundColor = colors[1];
        slotColor = colors[2];
        accentColor = colors[3];
        selectedColor = colors[4];
        textColor = colors[5];
        topBarColor = colors[6];
    }

    public final void addImageIndex(int imageIndex) {
        if (itemImageIndices == null) {
            itemImageIndices = new int[1];
            itemImageIndices[0] = imageIndex;
        } else {
            int[] tmp = itemImageIndices;
            itemImageIndices = new int[tmp.length + 1];
            System.arraycopy(tmp, 0, itemImageIndices, 0, tmp.length);
            itemImageIndices[tmp.length] = imageIndex;
        }
        setImageIndices(itemImageIndices);
    }

    public final void removeImageIndex(int index) {
        if (itemImageIndices.length == 1) {
            itemImageIndices = null;
        } else {
            int[] tmp = new int[itemImageIndices.length - 1];
            System.arraycopy(itemImageIndices, 0, tmp, 0, index);
            System.arraycopy(itemImageIndices, index + 1, tmp, index, tmp.length - index);
            itemImageIndices = tmp;
        }
        setImageIndices(itemImageIndices);
        selectedIndex = 0;
        topIndex = 0;
        pressed = false;
    }

    /**
     * Refused and returns false while there are no indices. Releasing also rewinds the selection
     * and scroll position to the start.
     */
    public final boolean setPressed(boolean pressed) {
        if (itemImageIndices == null)
            return false;
        this.pressed = pressed;
        if (!this.pressed) {
            selectedIndex = 0;
            topIndex = 0;
        }
        invalidate();
        return true;
    }

    public final int getSelectedValue() {
        return itemImageIndices[selectedIndex];
    }

    /**
     * The item image is a horizontal strip of square cells, and values are 1-based. A value of 3
     * with s = 16 shifts the image 32 pixels left, so the third cell shows through the clip. Slot
     * i starts at left + 6 + (s + 7) × i. The highlight is drawn only for the selected slot while
     * pressed.
     */
    private void drawMeter(Graphics graphics) {
        graphics.setColor(highlightColor);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(backgroundColor);
        graphics.fillRect(left + 1, top + 1, width - 2, height - 2);
        graphics.setColor(topBarColor);
        graphics.fillRect(left + 2, top + 2, width - 4, 5);
        graphics.setColor(slotColor);
        graphics.setClip(left, top, width, height);
        // Draws two small triangles, growing one pixel per step, at the left and right ends.
        for (int i = 1; i < 4; i++) {
            graphics.drawLine(left + 2 + i, top + height / 2 - i, left + 2 + i, top + height / 2 + i);
            graphics.drawLine(left + width - 7 + (4 - i), top + height / 2 + i, left + width - 7 + (4 - i), top + height / 2 - i);
        }
        for (int i = 0; i < size; i++) {
            if (selectedIndex - topIndex == i && pressed) {
                graphics.setColor(accentColor);
                graphics.fillRect(left + 6 + (itemImageSize[1] + 7) * i, top, itemImageSize[1] + 10, itemImageSize[1] + 10);
                graphics.setColor(selectedColor);
                graphics.fillRect(left + 7 + (itemImageSize[1] + 7) * i, top + 1, itemImageSize[1] + 8, itemImageSize[1] + 8);
                graphics.setColor(textColor);
            } else {
                graphics.setColor(slotColor);
            }
            graphics.fillRect(left + 10 + (itemImageSize[1] + 7) * i, top + 5, itemImageSize[1] + 2, itemImageSize[1]);
            if (itemImageIndices != null && itemImageIndices.length != 0 && i + topIndex < itemImageIndices.length) {
                graphics.setClip(left + 11 + (itemImageSize[1] + 7) * i, top + 5, itemImageSize[1], itemImageSize[1]);
                graphics.drawImage(itemImage, left + 11 + (itemImageSize[1] + 7) * i - itemImageSize[1] * (itemImageIndices[topIndex + i] - 1), top + 5, 20);
                graphics.setClip(left, top, width, height);
            }
        }
    }

    public final void handlePointer(int x, int y) {
        // Only the area inside the 2-pixel frame counts as a hit; a tap anywhere else clears the
        // pressed state.
        if (x > left + 2 && x < left + width - 2 && y > top + 2 && y < top + height - 2) {
            pressed = true;
            super.handlePointer(x, y);
        } else {
            pressed = false;
        }
    }

    public final void paint(Graphics graphics) {
        drawMeter(graphics);
    }
}
