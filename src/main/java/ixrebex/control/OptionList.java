/*
 * Keeps a list of text rows and/or image-sheet cells, lays them out vertically or horizontally
 * inside the widget bounds, paints them with a selection cursor and scroll arrows, and moves the
 * selection from keys and pointer input. The content setters (setItems, setText, setImageIndices)
 * reset the selection and call updateLayout, or layoutForCount for vertical mode-1 popups. Both
 * layout paths compute rowHeight, visibleCount, scrollable and centerOffset, then computeMargins
 * turns them into contentLeft and contentTop. paint reads those values and recomputes itemTotal,
 * which moveSelection, pageScroll and handlePointer then rely on, so input before the first paint
 * sees itemTotal as 0. setItemImage must come before setImageIndices, and setText wraps to the
 * current width, so bounds should be set first.
 */
package ixrebex.control;

import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class representing widget consisting of a list of items.
 */
public class OptionList extends Widget {

    /**
     * Variant switch: 1, 2 and 6 force the framed style, mode-1 vertical lists use the popup
     * layout, 3 marquee-scrolls the selected text, 4 animates image cells, 5 draws tab-like cells,
     * and 0 and 6 snap the selection to the visible edge before moving.
     */
    private int mode = 0;

    //Whether items are oriented horizontally instead of vertically.
    protected boolean horizontal = false;
    /**
     * Pixels reserved at each end of the scroll axis for the arrows while scrollable is 1.
     */
    protected int arrowMargin = 7;

    private boolean hideBackground = false;

    /**
     * When text is set, updateLayout rewraps it into items; setItems clears it again.
     */
    private String text = null;
    private String[] items = null;

    //Items can be rendered as menu image parts consisting of rectangles in a grid.
    protected Image itemImage = null;
    /**
     * Width and height of one cell of the item image sheet.
     */
    protected int[] itemImageSize = null;
    /**
     * One sheet cell index per item, counted row by row across the sheet.
     */
    protected int[] itemImageIndices = null;
    /**
     * Second sheet, drawn bottom-aligned over each item's image cell.
     */
    private Image overlayImage = null;
    private int overlaySize[] = null;
    private int overlayIndices[] = null;

    /**
     * In a horizontal list this is the column width along the scroll axis rather than a height;
     * rowGap is included in both layouts.
     */
    protected int rowHeight = 16;
    protected int padding = 6;
    protected int visibleCount = 0; //Number of items visible at the same time
    protected int topIndex = 0; //Top visible item
    /**
     * Recomputed on every paint, and read by the selection and pointer code.
     */
    protected int itemTotal;
    protected int selectedIndex = 0;
    /**
     * Moves each arrow inward by twice this value.
     */
    private int arrowOffset = 0;
    /**
     * Used as a 0 or 1 multiplier: at 1, padding is added on each side and the framed background
     * is drawn.
     */
    private int frameStyle = 0;
    /**
     * 0 or 1, multiplied by 4 to shorten the framed inner backdrop.
     */
    private int bottomInset = 0;
    /**
     * 0 or 1, used as a multiplier for arrowMargin in the layout and margin arithmetic.
     */
    private int scrollable = 0;
    /**
     * Half of the pixels left over after fitting whole rows, used to centre the rows along the
     * scroll axis.
     */
    private int centerOffset = 0;
    /**
     * Offset of the first row from the widget's left edge; set only by computeMargins.
     */
    protected int contentLeft;
    protected int contentTop;
    private boolean centered = true;
    /**
     * Maximum number of rows a layoutForCount popup shows before it turns on scroll arrows.
     */
    private int scrollThreshold = 5;
    private int rowGap = 2; //Additional vertical space between rows
    /**
     * Extra horizontal offset for text, applied after any image width.
     */
    private int textShift = 0;

    /**
     * Per-item animation settings for mode 4, allocated by setImageIndices: 0 keeps the cell
     * still, -1 alternates between two frames, and a positive limit cycles through limit+1 frames.
     */
    private int[] repeatLimits = null;
    private int[] repeatCounts = null;
    /**
     * Marquee offset in pixels for the selected text in mode 3.
     */
    private int textScrollPos;
    public String label = null;

    /**
     * Set by handlePointer: true after a press inside the bounds, false after one outside.
     */
    private boolean pressed = false;

    /**
     * Only the mode is set here; bounds and content come from later calls.
     */
    public OptionList(int mode) {
        setMode(mode);
    }

    /**
     * Modes 1, 2 and 6 turn the frame on, and nothing here turns it back off.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (mode == 1 || mode == 2 || mode == 6) {
            frameStyle = 1;
        }
    }

    public final int getMode() {
        return mode;
    }

    /**
     * The fields are assigned before updateLayout because it reads width and height. Mode 1 skips
     * it so that the row metrics from layoutForCount, which calls this method itself, are kept.
     */
    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        if (mode != 1)
        {
            updateLayout();
        }
        super.setBounds(x, y, w, h);
    }

    /**
     * The values are stored as given, with no clamping to the item count.
     */
    public final void setScrollPosition(int topIndex, int selectedIndex) {
        this.topIndex = topIndex;
        this.selectedIndex = selectedIndex;
        invalidate();
    }

    // Lays the list out as a popup above the message bar, sized for the given number of items
    public final void layoutForCount(int itemCount) {
        // A 2px border plus padding at both top and bottom; with padding 6 this is 16.
        int paddingHeight = (2 + padding) * 2;

        int rowCount = itemCount;
        // For example, 8 items with threshold 5 show 5 rows with arrows, and paddingHeight grows
        // by 2×7 to 30.
        if (itemCount > scrollThreshold) {
            enableScrollbar();
            rowCount = scrollThreshold;

            paddingHeight += arrowMargin * 2;
        } else {
            scrollable = 0;
        }
        // Each row is as tall as the font or the image cell, whichever is larger.
        rowHeight = itemImage == null ? font.getHeight() : Math.max(font.getHeight(), itemImageSize[1]);

        rowHeight += rowGap;

        visibleCount = rowCount;

        // For example, font height 14 plus gap 2 gives 16; 5 rows × 16 + 30 = 110.
        height = rowCount * rowHeight + paddingHeight;

        // Bottom-aligned so the popup sits just above the message bar and spans the full screen
        // width.
        top = getOwner().getScreenHeight() - MessageBar.barHeight - height;
        left = 0;
        width = getOwner().getScreenWidth();

        // Margins are computed here because setBounds skips updateLayout in mode 1; centerOffset
        // keeps whatever an earlier layout left in it.
        computeMargins();

        setBounds(left, top, width, height);
    }

    /**
     * Resets the selection. Vertical mode-1 lists are resized to fit the items; all other lists
     * fit rows into the current bounds.
     */
    public final void setItems(String[] items) {
        selectedIndex = 0;
        topIndex = 0;
        this.items = items;
        text = null;
        if (mode != 1 || horizontal) {
            updateLayout();
        } else {
            layoutForCount(items.length);
        }
        invalidate();
    }

    public final void enableFrame() {
        frameStyle = 1;
    }

    /**
     * Any value other than -1 is used as given and takes effect at the next layout.
     */
    public final void setRowGap(int gap) {
        rowGap = gap;
        if (rowGap == -1) {
            rowGap = 2;
            textShift = 0;
        } // -1 restores the defaults
    }

    /**
     * The text is wrapped into items by updateLayout using the current width, so the bounds should
     * already be set.
     */
    public final void setText(String text) {
        selectedIndex = 0;
        topIndex = 0;
        this.text = text;
        items = null;
        updateLayout();
        invalidate();
    }

    /**
     * Returns -1 when there are no text items at all, so that case differs from an empty array.
     */
    public final int getItemCount() {
        return items == null ? -1 : items.length;
    }

    public final String[] getItems() {
        return items;
    }

    /**
     * Valid only in mode 4 after setImageIndices has allocated the arrays; index is the item
     * position.
     */
    public final void setRepeatLimit(int index, int limit) {
        repeatLimits[index] = limit;
    }

    public final void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        invalidate();
    }

    /**
     * The image is treated as a sheet of width×height cells; passing null clears the size too.
     */
    public final void setItemImage(Image image, int width, int height) {
        itemImage = image;
        itemImageSize = image == null ? null : new int[]{width, height};
        invalidate();
    }

    /**
     * The indices are kept only if an item image is already set; otherwise they are discarded and
     * the list lays out as empty of images. Mode 4 reallocates the animation counters, which
     * restarts every item's animation.
     */
    public void setImageIndices(int[] indices) {
        selectedIndex = 0;
        topIndex = 0;
        if (itemImage == null) {
            indices = null;
        } else {
            itemImageIndices = indices;
        }
        if (mode == 4 && indices != null) {
            repeatLimits = new int[indices.length];
            repeatCounts = new int[indices.length];
        }

        // A null array never takes the popup path, since that path needs its length.
        if (mode != 1 || horizontal || indices == null) {
            updateLayout();
        } else {
            layoutForCount(indices.length);
        }
        invalidate();
    }

    public final void setOverlayImage(Image image, int width, int height) {
        overlayImage = image;
        overlaySize = image == null ? null : new int[]{width, height};
        invalidate();
    }

    /**
     * Ignored when no overlay image is set; in paint, a -1 in the first entry turns overlays off
     * for every item.
     */
    public final void setOverlayIndices(int[] indices) {
        if (overlayImage != null) {
            overlayIndices = indices;
        }
        invalidate();
    }

    public final int getRowHeight() {
        return rowHeight;
    }

    /**
     * Picks the top or bottom visible row; the bottom can exceed the last item when fewer items
     * than visibleCount exist.
     */
    public final void setSelectToEdge(boolean selectTop) {
        selectedIndex = selectTop ? topIndex : topIndex + visibleCount - 1;
        invalidate();
    }

    public final void enableScrollbar() {
        scrollable = 1;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final void setTextShift(int shift) {
        textShift = shift;
    }

    /**
     * Read only by layoutForCount.
     */
    public void setScrollThreshold(int threshold) {
        scrollThreshold = threshold;
    }

    /**
     * Fits rows into the current bounds. It resets topIndex but not selectedIndex, and must run
     * after width and height are known.
     */
    private void updateLayout() {
        topIndex = 0;
        int localWidth = width;
        int localHeight = height;
        int textWidth = 0;
        // A 2px border on each side plus padding on each side when framed; for example, framed
        // with padding 6 gives 16.
        int itemBounds = 4 + frameStyle * padding * 2;

        // 1 when an image is present, so the image width is subtracted from the text wrap width.
        int imagePad = itemImage == null ? 0 : 1;

        // Popup and framed lists reserve space at the bottom and have no scroll arrows
        if (mode == 2 || mode == 6) {
            // Six pixels are reserved at the bottom, and these modes never show arrows.
            localHeight -= 6;
            scrollable = 0;
            bottomInset = 1;
        } else if (mode == 7) {
            bottomInset = 0;
            scrollable = 0;
        }

        if (text != null && itemImage != null) {
            // textShift narrows the wrap width only when text and an image share the row.
            localWidth -= textShift;
        }
        if (text != null) {
            // For example, width 176, itemBounds 16 and an image cell 16 wide wrap text at 144
            // pixels.
            items = GameUtil.wrapText(
                    text,
                    font,
                    itemImageSize == null ? localWidth - itemBounds : localWidth - itemBounds - (itemImageSize[0] * imagePad));
        }
        // A horizontal list uses a column width of the widest string + 2, plus the image width,
        // plus textShift when both text and an image are present.
        if (horizontal) {
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    int itemWidth = font.stringWidth(items[i]) + 2;
                    if (textWidth < itemWidth) {
                        textWidth = itemWidth;
                    }
                }
            }

            textWidth += itemImage == null ? 0 : itemImageSize[0];
            if (items != null && itemImage != null) {
                textWidth += textShift;
            }

            rowHeight = textWidth;
        } else {
            rowHeight = itemImage == null ? font.getHeight() : Math.max(font.getHeight(), itemImageSize[1]);
        }

        rowHeight += rowGap;

        // For example, localHeight 120, itemBounds 16 and rowHeight 16 give 6 visible rows.
        visibleCount = ((horizontal ? width : localHeight) - itemBounds) / rowHeight;

        // Make sure scrolling still works OK
        if (scrollable == 1
                && ((items != null && visibleCount >= items.length)
                || (itemImageIndices != null && visibleCount >= itemImageIndices.length))) {
            // Arrows are dropped when every item already fits.
            scrollable = 0;
        }
        // Mode 4 turns arrows on whenever the items overflow, even if they were not enabled.
        if (mode == 4 && ((items != null && visibleCount < items.length)
                || (itemImageIndices != null && visibleCount < itemImageIndices.length))) {
            scrollable = 1;
        }

        if ((visibleCount < (items == null ? 0 : items.length)
                || visibleCount < (itemImageIndices == null ? 0 : itemImageIndices.length)) && scrollable == 1) {
            // Once arrows are shown, room for both arrows is taken first; for example, (120 − 14 −
            // 16) / 16 = 5 rows.
            visibleCount = ((horizontal ? width : localHeight) - arrowMargin * 2 - itemBounds) / rowHeight;
        }
        if (visibleCount > 0) // at least 1/line
        {
            if (centered) {
                // For example, 90 usable pixels % 16 = 10, halved to 5. When centered is false,
                // the previous offset is kept.
                centerOffset = ((horizontal ? width : localHeight) - arrowMargin * 2 * scrollable - itemBounds) % rowHeight / 2;
            }
        }

        // Got nothing?  Cabbage out, brotha!
        if (items == null && itemImageIndices == null) {
            // An empty list never shows arrows.
            scrollable = 0;
        }

        computeMargins();
    }

    // Offsets of the content area inside the widget bounds
    protected final void computeMargins() {
        // The offsets apply only along the scroll axis. For example, a vertical framed list with
        // padding 6, centerOffset 5 and arrows gets contentTop 2+6+5+7 = 20 and contentLeft 8.
        contentLeft = 2 + padding * frameStyle + (horizontal ? 1 : 0) * centerOffset + (horizontal ? 1 : 0) * arrowMargin * scrollable;
        contentTop = 2 + padding * frameStyle + (horizontal ? 0 : 1) * centerOffset + (horizontal ? 0 : 1) * arrowMargin * scrollable;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getTopIndex() {
        return topIndex;
    }

    /**
     * Needs text items and a selectedIndex within range.
     */
    public final String getSelectedItem() {
        return items[selectedIndex];
    }

    /** UTF-8 bytes of the selected item, as the protocol sends text. */
    public final byte[] getContentBytes() {
        return GameUtil.encodeUtf8(getSelectedItem());
    }

    public final void requestRedraw() {
        invalidate();
    }

    /**
     * The background and arrows are drawn first, then each visible row: cursor, image, overlay and
     * text.
     */
    protected void paint(Graphics g) {
        if (!hideBackground) {
            drawBackground(g);
            drawScrollArrows(g);
        }
        int textTop = 0;
        int fontHeight = font.getHeight();

        // Vertical text centering
        textTop = horizontal ? 0 : (rowHeight - fontHeight) / 2;

        // Initialize image rendering
        int imageHShift = 0;
        int imageVShift = 0;
        int imageHPad = 0;
        // In horizontal mode the image is centred across the column; in vertical mode it is
        // centred down the row.
        if (itemImage != null && itemImageIndices != null) {
            imageHPad = itemImageSize[0];

            imageHShift = horizontal ? (rowHeight - itemImageSize[0]) / 2 : 0;
            imageVShift = horizontal ? 0 : (rowHeight - itemImageSize[1]) / 2;
        }

        // Without items or images nothing is drawn
        itemTotal = items == null ? (itemImageIndices == null || itemImage == null ? topIndex : itemImageIndices.length) : items.length;

        // Renderer loop
        int leftOffset = left + contentLeft;
        // These are absolute screen coordinates that advance by one rowHeight for each row after
        // the first.
        int topOffset = top + contentTop;
        for (int z = topIndex; z < itemTotal; z++) {
            int selectorWidth;
            int selectorHeight;

            // Horizontal
            if (horizontal) {
                if (z > topIndex) {
                    leftOffset += rowHeight;
                }
                selectorWidth = rowHeight;
                selectorHeight = (mode == 5 ? height : height - 4) - (2 * padding * frameStyle);

                // Drawing stops at the first column that would cross into the far margin.
                if (leftOffset + rowHeight > left + width - contentLeft) {
                    break;
                }
            } // Vertical
            else {
                if (z > topIndex) {
                    topOffset += rowHeight;
                }
                selectorWidth = width - 4 - (2 * padding * frameStyle);
                selectorHeight = rowHeight;

                // Drawing stops at the first row that would cross into the bottom margin.
                if (topOffset + rowHeight > top + height - contentTop) {
                    break;
                }
            }

            if (mode == 3) {
                // The clip is reset to the whole widget on each row because the mode-3 marquee
                // narrows it.
                g.setClip(left, top, width, height);
            }

            // Selection cursor
            if (isActive() && z == selectedIndex) {
                if (mode == 1) {
                    g.setColor(borderColor);
                    // The mode-1 cursor is 14 pixels narrower than the row.
                    g.fillRect(leftOffset, topOffset, selectorWidth - 14, selectorHeight);
                } else if (mode == 5) {
                    g.setColor(highlightColor);
                    // The mode-5 selected cell spans the widget height from its top edge, with a
                    // text-coloured inner bar.
                    g.fillRect(leftOffset, top, selectorWidth, selectorHeight);
                    g.setColor(textColor);
                    g.drawRect(leftOffset, top, selectorWidth, selectorHeight - 1);

                    // bar
                    g.setColor(textColor);
                    g.fillRect(leftOffset + 3, top + 3, selectorWidth - 5, selectorHeight - 6);
                } else {
                    g.setColor(borderColor);
                    // The cursor is extended left by contentLeft so that it also covers the
                    // margin.
                    g.fillRect(leftOffset - contentLeft, topOffset, selectorWidth + contentLeft, selectorHeight);
                    g.setColor(borderColor);
                    g.drawRect(leftOffset - contentLeft, topOffset, selectorWidth + contentLeft, selectorHeight);
                }
            }

            if (itemImage != null && itemImageIndices != null) {
                drawItemImage(g, z, leftOffset + imageHShift, topOffset + imageVShift);

                // Custom overlay
                if (overlayImage != null && overlayIndices != null && overlayIndices[0] != -1) {
                    // The overlay is aligned to the bottom of the image cell.
                    drawOverlay(g, z, leftOffset + imageHShift, topOffset + imageVShift + itemImageSize[1] - overlaySize[1]);
                }
            }

            // Finally, text
            if (items != null) {
                // Unselected mode-5 cells get the accent-coloured bar; the selected one was drawn
                // by the cursor code.
                if (mode == 5 && z != selectedIndex) {
                    // bg
                    g.setColor(highlightColor);
                    g.fillRect(leftOffset, top, selectorWidth, selectorHeight - 1);

                    // frame
                    g.setColor(textColor);
                    g.drawRect(leftOffset, top, selectorWidth, selectorHeight - 1);

                    // bar
                    g.setColor(accentColor);
                    g.fillRect(leftOffset + 3, top + 3, selectorWidth - 5, selectorHeight - 6);
                }

                // Font colors
                g.setColor(textColor);
                if (isActive() && z == selectedIndex) {
                    g.setColor(focusColor);
                }
                // In mode 0, bracketed items get a fixed colour that overrides the focus colour.
                if (mode == 0 && (items[z].startsWith("[") && items[z].endsWith("]"))) {
                    g.setColor(1131758);
                }

                // Horizontal text is centred in its column after the image; vertical text starts
                // just after the image width.
                int textLeft = horizontal ? (rowHeight - font.stringWidth(items[z]) - imageHPad) / 2 : imageHPad;
                if (mode == 3 && z == selectedIndex) {
                    // The marquee clips to the row and draws the text shifted left by
                    // textScrollPos.
                    g.setClip(leftOffset + textLeft + textShift, topOffset + textTop, width, rowHeight);
                    g.drawString(items[z], leftOffset + textLeft + textShift - textScrollPos, topOffset + textTop, Graphics.LEFT | Graphics.TOP);
                    // The available width is width − 2×leftOffset − textLeft, with leftOffset
                    // absolute. Overflowing text advances 6px per paint and wraps back to 0 once
                    // its end has passed.
                    if (width - (leftOffset * 2) - textLeft < font.stringWidth(items[z])) {
                        textScrollPos += 1 + 5;
                        if (textScrollPos + (width - (leftOffset * 2) - textLeft) > font.stringWidth(items[z])) {
                            textScrollPos = 0;
                        }
                    } else {
                        textScrollPos = 0;
                    }
                } else {
                    g.drawString(items[z], leftOffset + textLeft + textShift, topOffset + textTop, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Mode 5 outlines the selected column, placed selectedIndex − topIndex columns from the
        // content edge.
        if (mode == 5) {
            g.setClip(left + contentLeft - 1, top + contentTop - 3, width - contentLeft + 2, height - contentTop + 5);
            g.setColor(16770848);
            g.drawRect(left + (rowHeight * (selectedIndex - topIndex)) + contentLeft - 1, top - 1, rowHeight + 2, height - (2 * padding * frameStyle) + 1);
        }
    }

    /**
     * Clips to the cell and shifts the whole sheet so the wanted cell lands at drawX,drawY. For
     * example, a sheet 64 wide with 16px cells has 4 columns, so index 6 is column 2, row 1 and
     * the sheet is drawn at drawX−32, drawY−16.
     */
    private void drawItemImage(Graphics g, int index, int drawX, int drawY) {
        int imagecols = itemImage.getWidth() / itemImageSize[0];
        g.setClip(drawX, drawY, itemImageSize[0], itemImageSize[1]);

        // y: index of the image grid (starts from 0)
        // x: index in that row (starts from 0)
        // width and height: widths and heights in pixels per image grid cell

        // Special modifiers
        if (mode == 4) {
            // Advances once per paint. Limit 2 gives counts 1, 2, 0, 1, 2, 0…; limit -1 alternates
            // between -1 and 0.
            if (repeatLimits[index] != 0) {
                repeatCounts[index]++;
                if (repeatLimits[index] == -1 && repeatCounts[index] == 1) {
                    repeatCounts[index] = -1;
                } else if (repeatLimits[index] > 0) {
                    if (repeatCounts[index] > repeatLimits[index]) {
                        repeatCounts[index] = 0;
                    }
                }
            }
            // The frame count shifts the sheet further up by count × cell width, showing cells
            // lower on the sheet.
            g.drawImage(itemImage,
                    drawX - (itemImageIndices[index] % imagecols) * itemImageSize[0],
                    drawY - (itemImageIndices[index] / imagecols) * itemImageSize[1] - (repeatCounts[index]) * itemImageSize[0],
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(itemImage,
                    drawX - (itemImageIndices[index] % imagecols) * itemImageSize[0],
                    drawY - (itemImageIndices[index] / imagecols) * itemImageSize[1],
                    Graphics.TOP | Graphics.LEFT);
        }
        // The clip is restored to the widget so later drawing is not confined to the cell.
        g.setClip(left, top, width, height);
    }

    private void drawOverlay(Graphics g, int index, int drawX, int drawY) {
        // Uses the same cell-grid arithmetic as drawItemImage, applied to the overlay sheet.
        int ovlcolumns = overlayImage.getWidth() / overlaySize[0];
        g.setClip(drawX, drawY, overlaySize[0], overlaySize[1]);
        g.drawImage(overlayImage,
                drawX - (overlayIndices[index] % ovlcolumns) * overlaySize[0],
                drawY - (overlayIndices[index] / ovlcolumns) * overlaySize[1],
                Graphics.TOP | Graphics.LEFT);
        g.setClip(left, top, width, height);
    }

    /**
     * The framed style draws an outer border, a top bar and an inset backdrop; otherwise the
     * widget is filled plainly, and in mode 5 only the content area is clipped and filled.
     */
    private void drawBackground(Graphics g) {
        if (frameStyle == 1) {
            //Frame + bar
            g.setColor(borderColor);
            g.fillRect(left, top, width, height);
            g.setColor(highlightColor);
            g.fillRect(left + 1, top + 1, width - 2, height - 2);
            g.setColor(accentColor);
            g.fillRect(left + 5, top + 2, width - 10, 2);

            // Focused backdrop
            g.setColor(focusColor);
            // The backdrop is inset by padding, and bottomInset shortens it by 4 pixels.
            g.fillRect(left + (frameStyle * padding), top + (frameStyle * padding),
                    width - ((padding * frameStyle) * 2), height - ((padding * frameStyle) * 2) - bottomInset * 4);
            g.setColor(accentColor);
            g.fillRect(left + 2 + (frameStyle * padding), top + 2 + (frameStyle * padding),
                    width - 4 - (padding * 2 * frameStyle), height - 4 - (padding * 2 * frameStyle) - (bottomInset * 4));
        } else {
            if (mode != 5) {
                g.setColor(backgroundColor);
                g.fillRect(left, top, width, height);
            } else {
                g.setClip(left + contentLeft - 1, top + contentTop - 3, width - contentLeft + 2, height - contentTop + 5);
                g.setColor(backgroundColor);
                g.fillRect(left + contentLeft - 1, top + contentTop - 3, width - contentLeft + 2, height - contentTop + 5);
            }
        }
    }

    /**
     * Draws two 7-line triangles at the ends of the scroll axis, inside the frame padding, only
     * while scrollable is 1.
     */
    private void drawScrollArrows(Graphics g) {
        if (scrollable == 0) {
            return;
        }
        g.setColor(frameStyle == 0 ? 14522743 : textColor);
        int length = 7;
        if (horizontal) {
            for (int z = 0; z < length; z++) {
                // Line z is 2z long and sits z pixels in from each end, so the two triangles point
                // outward.
                g.drawLine(left + 1 + (2 * arrowOffset) + (frameStyle * padding) + z, top + (height / 2) - z, left + 1 + (2 * arrowOffset) + (frameStyle * padding) + z, top + (height / 2) + z);
                g.drawLine(left + width - 1 - (2 * arrowOffset) - (frameStyle * padding) - z, top + (height / 2) + z, left + width - 1 - (2 * arrowOffset) - (frameStyle * padding) - z, top + (height / 2) - z);
            }
        } else {
            for (int z = 0; z < length; z++) {
                g.drawLine(left + (width / 2) - z, top + 1 + (2 * arrowOffset) + (frameStyle * padding) + z, left + (width / 2) + z, top + 1 + (2 * arrowOffset) + (frameStyle * padding) + z);
                g.drawLine(left + (width / 2) - z, top + height - 1 - (2 * arrowOffset) - (frameStyle * padding) - z, left + (width / 2) + z, top + height - 1 - (2 * arrowOffset) - (frameStyle * padding) - z);
            }
        }
    }

    public final boolean isPressed() {
        return pressed;
    }

    /**
     * Edge pixels count as outside because the bounds test is strict. A tap in a margin strip of
     * width contentLeft or contentTop scrolls; any other tap selects the row under it.
     */
    public void handlePointer(int x, int y) {
        boolean inside = false;
        if (x > left && x < left + width && y > top && y < top + height) {
            inside = true;
            pressed = false;
            // Scroll arrows
            if (scrollable == 1) {
                if (horizontal) {
                    if (GameUtil.isPointInRectSize(x, y, left, top, contentLeft, height)) {
                        moveSelection(true);
                        return;
                    }
                    if (GameUtil.isPointInRectSize(x, y, left + width - contentLeft, top, contentLeft, height)) {
                        moveSelection(false);
                        return;
                    }
                } else {
                    if (GameUtil.isPointInRectSize(x, y, left, top, width, contentTop)) {
                        moveSelection(true);
                        return;
                    }
                    if (GameUtil.isPointInRectSize(x, y, left, top + height - contentTop, width, contentTop)) {
                        moveSelection(false);
                        return;
                    }
                }
            }

            // Text items
            int offset = horizontal ? x - left : y - top;
            int contentMargin = horizontal ? contentLeft : contentTop;
            // For example, y−top = 45, contentTop 20 and rowHeight 16 give 25/16 = 1, the second
            // visible row; small negative offsets round to 0.
            int selector = (offset - contentMargin) / rowHeight;

            // Limit scroll to item total
            if (selector >= visibleCount - 1) {
                // Taps beyond the last visible row select that row.
                selector = visibleCount - 1;
            }
            selectedIndex = selector + topIndex;

            if (selectedIndex > itemTotal - 1) //Clamp to the last item
            {
                // itemTotal here comes from the last paint.
                selectedIndex = itemTotal - 1;
            }
        }
        // A press outside clears pressed; one inside sets it after any selection change.
        pressed = inside;
        invalidate(); // Invalidating still necessary for updating the pressed state
    }

    public final void handleKey(int keyCode) {
        // Keys are ignored only when the list neither scrolls nor is active.
        if (scrollable == 0 && !isActive()) {
            return;
        }
        // 1 means up or left, 0 means down or right; any other key returns without calling
        // super.handleKey.
        int direction = -1;
        int action = BaseScreen.gameAction(keyCode);
        if (horizontal) {
            if (action == Canvas.LEFT) {
                direction = 1;
            } else if (action == Canvas.RIGHT) {
                direction = 0;
            }
        } else {
            if (action == Canvas.UP) {
                direction = 1;
            } else if (action == Canvas.DOWN) {
                direction = 0;
            }
        }
        if (direction == -1) {
            return;
        }
        moveSelection(direction == 1);
        super.handleKey(keyCode);
    }

    /**
     * Wraps at both ends and keeps the selection visible by shifting topIndex one row. For
     * example, with 8 items and 5 visible, moving up from 0 selects 7 with topIndex 3.
     */
    public final void moveSelection(boolean up) {
        if (mode == 0 || mode == 6) {
            setSelectToEdge(up);
        }
        if (mode == 3) {
            textScrollPos = 0;
        }
        if (up) {
            // Move selector up
            if (selectedIndex > 0) {
                selectedIndex--;
                if (selectedIndex < topIndex) {
                    topIndex--;
                }
            } else {
                // Wrapping to the last item scrolls so the last page is shown, clamped at 0 when
                // everything fits.
                selectedIndex = itemTotal - 1;
                topIndex = itemTotal - visibleCount;
                if (topIndex < 0) {
                    topIndex = 0;
                }
            }
        } // Move selector down
        else if (selectedIndex < itemTotal - 1) {
            selectedIndex++;
            if (selectedIndex >= topIndex + visibleCount) {
                topIndex++;
            }
        } else {
            selectedIndex = 0;
            topIndex = 0;
        }
        invalidate();
        // The owner is asked to repaint as well, so the change shows at once.
        getOwner().requestRepaint();
    }

    /**
     * Moves topIndex by a page without changing selectedIndex, wrapping at both ends. With 12
     * items and 5 visible, down goes 0→5→10→0 and up goes 0→7→2→0.
     */
    public final void pageScroll(boolean up) {
        if (up) {
            if (topIndex - visibleCount > 0) {
                topIndex -= visibleCount;
            } else if (topIndex > 0) {
                topIndex = 0;
            } else {
                topIndex = itemTotal - visibleCount;
                if (topIndex < 0) {
                    topIndex = 0;
                }
            }
        } // Page down
        else {
            topIndex = topIndex + visibleCount >= itemTotal ? 0 : topIndex + visibleCount;
        }
        invalidate();
        getOwner().requestRepaint();
    }
}
