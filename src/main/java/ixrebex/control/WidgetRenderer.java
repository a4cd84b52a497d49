/*
 * Static paint and input routines draw a MultiStateControl on a MIDP Graphics context, and each
 * one reads the control's ints, bytes and items arrays in its own way. The paint methods use the
 * control's bounds (left, top, width, height) and draw card rows, selector lists, scrolling
 * wrapped text, gauges, cell grids, digit counters and small icons. The key and pointer handlers
 * change entries in bytes, such as a selection index or a scroll offset, and the matching paint
 * method reads them on the next repaint. Sprite sheets are shown one frame at a time: the clip is
 * set to a single frame's slot and the whole image is shifted by the frame index so that only that
 * frame lands inside the clip.
 */
package ixrebex.control;

import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no fields; the only state any routine keeps is written back into the control passed in, as
 * paintLoading does with its frame counter.
 */
public final class WidgetRenderer {
    /**
     * ints[0] picks the mode. A value of 1 decodes bytes as UTF-8 text and draws it in textColor
     * at the top-left corner. A value of 2 draws each byte as a card, with ints[2] cards per row
     * spaced ints[1] pixels apart and rows 9 pixels apart. Any other value draws nothing.
     */
    static void paintLabel(MultiStateControl control, Graphics graphics) {
        if (control.ints[0] == 1) {
            graphics.setColor(control.textColor);
            graphics.drawString(GameUtil.decodeUtf8(control.bytes), control.left, control.top, 20 /* Graphics.TOP | Graphics.LEFT */);
            return;
        } else if (control.ints[0] == 2) {
            // Row starts at -1 because index 0 passes the modulus test and raises it to 0. With
            // ints[2] = 4 and ints[1] = 10, index 5 gives row 1, x = left + (5 - 4) * 10 = left +
            // 10 and y = top + 9.
            int row = -1, x = 0, index = 0;
            while (index < control.bytes.length) {
                // ints[2] must not be zero, because index % 0 throws ArithmeticException.
                if (index % control.ints[2] == 0) ++row;
                x = control.left + (index - row * control.ints[2]) * control.ints[1];
                int y = control.top + row * 9;
                graphics.setColor(0XFFFFFF);
                // items[0] to items[3] are passed as the four card images, and top + height is
                // passed as the lower limit argument.
                GameUtil.drawCard((Image) control.items[0],
                        (Image) control.items[1],
                        (Image) control.items[2],
                        (Image) control.items[3],
                        control.bytes[index], x, y,
                        control.top + control.height, false, graphics);
                ++index;
            }
            // Sets the clip back to the control's bounds once the card loop has finished.
            graphics.setClip(control.left, control.top, control.width, control.height);
        }
    }

    /**
     * Draws one image per entry of bytes in a horizontal row. Nothing is drawn when ints[1] is 1,
     * when bytes is empty, or when items[0] is null. When ints[0] is 1 each byte is drawn as a
     * card using items[0] to items[3]; otherwise items[0] is drawn once per entry.
     */
    static void paintImageRow(MultiStateControl control, Graphics graphics) {
        if (control.bytes == null) return;
        if (control.ints[1] == 1 || control.bytes.length < 1 || control.items[0] == null) return;
        Image image = (Image) control.items[0];
        // The default step is the image width plus a 1-pixel gap.
        int step = image.getWidth() + 1;
        int startX = control.left;
        // When the images plus 1-pixel gaps would not fit, the step shrinks so that the first and
        // last images touch both edges. For example, width 100, image 20 and 5 entries give step
        // (100-20)/4 = 20. A single entry is drawn at the left edge.
        if (step * control.bytes.length >= control.width) {
            // The ternary avoids dividing by zero when there is only one entry.
            step = (control.width - image.getWidth()) / ((control.bytes.length - 1 == 0) ? 1 : control.bytes.length - 1);
        } else {
            // When the row fits, it is centred. With width 100, image 20 and 3 entries, the step
            // is 21, the total is 63, and startX = left + (100 - 63) / 2 = left + 18.
            startX = control.left + ((control.width - step * control.bytes.length) / 2);
        }
        int i;
        if (control.ints[0] == 1) {
            for (i = 0; i < control.bytes.length; ++i) {
                GameUtil.drawCard(image,
                        (Image) control.items[1],
                        (Image) control.items[2],
                        (Image) control.items[3], control.bytes[i],
                        startX + i * step, control.top, control.top + control.height, false, graphics);
            }
            // As in paintLabel, the card branch sets the clip back to the control's bounds before
            // returning.
            graphics.setClip(control.left, control.top, control.width, control.height);
            return;
        }
        // The plain image branch leaves the clip unchanged.
        for (i = 0; i < control.bytes.length; ++i) {
            graphics.drawImage(image, startX + i * step, control.top, 20 /* Graphics.TOP | Graphics.LEFT */);
        }
    }

    /**
     * The hit area is the control shrunk by ints[0] on every side and split into five equal rows.
     * A tap inside it stores the row index in bytes[0]. With height 110 and ints[0] = 5 the row
     * height is 20, so a tap at y = top + 5 + 45 selects row 2. Taps outside the area leave the
     * selection unchanged.
     */
    static void handlePointer(MultiStateControl control, int x, int y) {
        if (GameUtil.isPointInRectSize(x, y, control.left + control.ints[0],
                control.top + control.ints[0],
                control.width - control.ints[0] * 2,
                control.height - control.ints[0] * 2)) {
            int rowHeight = (control.height - control.ints[0] * 2) / 5;
            control.bytes[0] = (byte) ((y - control.top - control.ints[0]) / rowHeight);
        }
    }

    /**
     * Moves the selection in bytes[0] through 0 to bytes[1] - 1 and wraps at both ends. With
     * bytes[1] = 5, UP from 0 gives 4 and DOWN from 4 gives 0. Other game actions are ignored.
     */
    static void handleKey(MultiStateControl control, int keyCode) {
        switch (BaseScreen.gameAction(keyCode)) {
            case Canvas.UP:
                --control.bytes[0];
                // The early return keeps the stepped value while it is still in range; only an
                // underflow falls through to the wrap.
                if (control.bytes[0] >= 0) return;
                control.bytes[0] = (byte) (control.bytes[1] - 1);
                break;
            case Canvas.DOWN:
                ++control.bytes[0];
                if (control.bytes[0] <= control.bytes[1] - 1) return;
                control.bytes[0] = 0;
                break;
        }
    }

    /**
     * Draws a list of bytes[1] rows taken from two sprite strips, each holding five frames stacked
     * vertically: items[0] for normal rows and the larger items[1] for the row selected in
     * bytes[0]. When bytes[2] is 0, a rounded blue frame and two copies of the arrow image
     * items[2] are drawn first. Next a white border and a yellow panel inset by ints[0] are drawn,
     * then the rows.
     */
    static void paintSelector(MultiStateControl control, Graphics graphics) {
        Image arrowImage = null;
        if (control.bytes[2] == 0) {
            graphics.setColor(0X55BB);
            graphics.fillRoundRect(control.left, control.top, control.width, control.height, 28, 28);
            graphics.setColor(0X55DDFF);
            graphics.fillRoundRect(control.left + 1, control.top + 1, control.width - 4, control.height - 4, 26, 26);
            graphics.setColor(0X1199FF);
            graphics.fillRoundRect(control.left + 3, control.top + 2, control.width - 5, control.height - 3, 26, 26);
            // The clip reaches exactly to the arrow's right edge (left + width - 5 + arrow width)
            // so that the arrows at the right border can show. The arrow image is fetched inside
            // this call.
            graphics.setClip(control.left, control.top, control.width - 5 + (arrowImage = (Image) control.items[2]).getWidth(),
                    control.height);
            graphics.drawImage(arrowImage, control.left + control.width - 5, control.top + 23 + 12, 20);
            graphics.drawImage(arrowImage, control.left + control.width - 5, control.top + 23, 20);
        }
        graphics.setColor(0Xffffff);
        // This white rectangle is 2 pixels larger on every side than the yellow panel drawn next,
        // which leaves a 2-pixel white border.
        graphics.fillRoundRect(control.left + control.ints[0] - 2, control.top + control.ints[0] - 2, control.width - control.ints[0] * 2 + 4, control.height - control.ints[0] * 2 + 4, 16, 16);
        graphics.setColor(0XFFCC22);
        graphics.fillRoundRect(control.left + control.ints[0], control.top + control.ints[0], control.width - control.ints[0] * 2, control.height - control.ints[0] * 2, 16, 16);
        Image selectedImage = (Image) control.items[1];
        Image itemImage = (Image) control.items[0];
        // Centres the narrower normal frames within the width of the selected frame, measured from
        // the ints[0] inset.
        int itemX = control.ints[0] + (selectedImage.getWidth() - itemImage.getWidth()) / 2;
        // Each row slot is one frame height (image height / 5) plus the gap ints[1].
        int rowStep = control.ints[1] + itemImage.getHeight() / 5;
        for (int i = 0; i < control.bytes[1]; ++i) {
            // The selected row is skipped here and drawn afterwards with the larger image.
            if (control.bytes[0] != i) {
                graphics.setClip(control.left + itemX, control.top + control.ints[0] + control.ints[1] + rowStep * i, itemImage.getWidth(), itemImage.getHeight() / 5);
                // The image is drawn so that frame i falls inside slot i. With ints[1] = 4 and a
                // frame height of 16, rowStep is 20. For i = 2 the clip starts at base + 40 and
                // the image at base + 8, so frame 2 starts at base + 8 + 32 = base + 40.
                graphics.drawImage(itemImage, control.left + itemX, control.top + control.ints[0] + control.ints[1] + (rowStep - itemImage.getHeight() / 5) * i, 0);
            }
        }
        // Half the height difference between the selected and normal frames, used to centre the
        // taller selected frame vertically on its slot.
        int selectedOffset = (selectedImage.getHeight() / 5 - itemImage.getHeight() / 5) / 2;
        graphics.setClip(control.left + control.ints[0], control.top + control.ints[0] + control.ints[1] + rowStep * control.bytes[0] - selectedOffset, selectedImage.getWidth(), selectedImage.getHeight() / 5);
        // Uses the same frame-shift method as the normal rows, so frame bytes[0] of the selected
        // strip lands in its clip.
        graphics.drawImage(selectedImage, control.left + control.ints[0], control.top + control.ints[0] + control.ints[1] + rowStep * control.bytes[0] - selectedOffset - selectedImage.getHeight() / 5 * control.bytes[0], 0);
        graphics.setClip(control.left, control.top, control.width, control.height);
    }

    /**
     * Scrolling only works when bytes[0] is nonzero. UP and DOWN move the first visible line in
     * bytes[2] within 0 to bytes[3] - 1 and clamp at the ends instead of wrapping. bytes[3] is
     * written by paintWrappedText, so the text must be painted at least once before key input
     * gives meaningful limits.
     */
    static void handleWrappedTextKey(MultiStateControl control, int keyCode) {
        if (control.bytes[0] == 0) return;
        switch (BaseScreen.gameAction(keyCode)) {
            case Canvas.UP:
                --control.bytes[2];
                if (control.bytes[2] >= 0) return;
                control.bytes[2] = 0;
                break;
            case Canvas.DOWN:
                ++control.bytes[2];
                // Masking with 255 reads both bytes as unsigned, so offsets and counts up to 255
                // compare correctly. With bytes[3] = 10, DOWN from 9 gives 10, which fails the
                // test and is clamped back to 9.
                if ((control.bytes[2] & 255) <= (control.bytes[3] & 255) - 1) return;
                control.bytes[2] = (byte) ((control.bytes[3] & 255) - 1);
                break;
        }
    }

    /**
     * Wraps the string in items[0] to the control width using the shared font. When bytes[1] is 0,
     * a rounded background is drawn in backgroundColor first. The lines are then drawn in
     * textColor at left + 12, starting at top + 11 and spaced the font height plus 3 pixels apart.
     * Nothing is drawn when items[0] is null or wrapping returns null.
     */
    static void paintWrappedText(MultiStateControl control, Graphics graphics) {
        if (control.items[0] == null) return;
        int lineHeight = MultiStateControl.font.getHeight();
        String[] lines = GameUtil.wrapText((String) control.items[0], MultiStateControl.font, control.width);
        if (lines == null) return;
        // The line count is saved for handleWrappedTextKey; counts above 255 wrap when cast to byte.
        control.bytes[3] = (byte) lines.length;
        if (control.bytes[1] == 0) {
            graphics.setColor(control.backgroundColor);
            graphics.fillRoundRect(control.left, control.top, control.width, control.height, 8, 8);
            graphics.fillRoundRect(control.left + 7, control.top + 8, control.width - 14, control.height - 14, 8, 8);
            graphics.drawRoundRect(control.left, control.top, control.width, control.height, 8, 8);
            graphics.fillRect(control.left + 5, control.top + 3, control.width - 10, 1);
        }
        int firstLine = 0;
        if (control.bytes[0] != 0) {
            firstLine = control.bytes[2] & 255;
        }
        graphics.setColor(control.textColor);
        for (int i = firstLine; i < lines.length; ++i) {
            // Lines are placed from firstLine on, so scrolling moves the later lines up into view.
            graphics.drawString(lines[i], control.left + 12, control.top + 11 + (lineHeight + 3) * (i - firstLine), 20);
        }
    }

    /**
     * items holds one or more images followed by a String label in the last slot. The images are
     * placed left to right starting at left + ints[0], each inside a 1-pixel frame, and the label
     * follows them. ints[1] is the vertical offset of the whole row, and ints[2] = 1 selects
     * outlined text.
     */
    static void paintImageLabels(MultiStateControl control, Graphics graphics) {
        // With items {16-pixel image, 20-pixel image, "Hi"} and ints[0] = 2, the frames sit at
        // left + 2 and left + 24 and the label at left + 50, because each image advances x by its
        // width plus 6.
        Image[] images = new Image[control.items.length - 1];
        int x = control.ints[0] + control.left;
        for (int i = 0; i < images.length; ++i) {
            images[i] = (Image) control.items[i];
        }
        graphics.setClip(control.left, control.top, control.width, control.height);
        String label = (String) control.items[control.items.length - 1];
        // 0xFFFFFFFF is the int -1, and it is used here as "no background". The same value means
        // "no frame" for borderColor.
        if (control.backgroundColor != 0Xffffffff) {
            graphics.setColor(control.backgroundColor);
            graphics.fillRect(control.left, control.top, control.width, control.height);
            graphics.setColor(control.highlightColor);
            graphics.drawRect(control.left, control.top, control.width - 1, control.height - 1);
        }
        // The loop runs one past the last image, so the final pass, j == images.length, draws the
        // label exactly once.
        for (int j = 0; j < control.items.length; ++j) {
            if (j < images.length) {
                if (control.borderColor != 0Xffffffff) {
                    graphics.setColor(control.borderColor);
                    graphics.drawRect(x, control.top + control.ints[1], images[j].getWidth() + 1, images[j].getHeight() + 1);
                }
                graphics.drawImage(images[j], x + 1, control.top + control.ints[1] + 1, 20);
                x += images[j].getWidth() + 6;
            } else {
                if (control.ints[2] == 1) {
                    GameUtil.drawOutlinedString(graphics, x, control.top + control.ints[1], label, 0X66AA, control.textColor);
                } else {
                    graphics.setColor(control.textColor);
                    graphics.drawString(label, x, control.top + control.ints[1], 20);
                }
            }
        }
    }

    /**
     * Fills the background with ints[4], draws the icon items[0] at the top-left corner, then
     * draws a bar from items[2] (six frames stacked vertically) along the bottom to the right of
     * the icon. A face from items[1], a grid of 4 columns by 3 rows, is drawn above the bar.
     * ints[0] picks the face column and ints[1] picks the bar and face rows. When ints[2] is 1 the
     * mark items[3] is centred on the icon; when it is 2 the top bar layer is cut to ints[5] / 120
     * of its width. When ints[3] is 1 the overlay items[4] is drawn. Any exception is printed, and
     * the drawing steps after it are skipped.
     */
    static void paintGauge(MultiStateControl control, Graphics graphics) {
        try {
            graphics.setClip(control.left, control.top, control.width, control.height);
            graphics.setColor(control.ints[4]);
            graphics.fillRect(control.left, control.top, control.width, control.height);
            Image iconImage = (Image) control.items[0];
            Image barImage = (Image) control.items[2];
            Image faceImage = (Image) control.items[1];
            Image overlayImage = (Image) control.items[4];
            Image markImage = (Image) control.items[3];
            graphics.setClip(control.left, control.top, control.width, control.height);
            graphics.drawImage(iconImage, control.left, control.top, 20);
            graphics.setClip(control.left + iconImage.getHeight() + 2, control.top + control.height - barImage.getHeight() / 6, control.width, barImage.getHeight() / 6);
            // Shows bar frame ints[1] in the bottom slot. With a bar image 60 pixels high (frame
            // height 10) and ints[1] = 2, the image is drawn at bottom - 30, so frame 2 lands in
            // the last 10 pixels.
            graphics.drawImage(barImage, control.left + iconImage.getHeight() + 2, control.top + control.height - barImage.getHeight() / 6 * (1 + control.ints[1]), 20);
            if (control.ints[2] == 1) {
                graphics.setClip(control.left, control.top, control.width, control.height);
                graphics.drawImage(markImage, control.left + (iconImage.getWidth() - markImage.getWidth()) / 2, control.top + (iconImage.getHeight() - markImage.getHeight()) / 2, 20);
            }
            if (control.ints[2] == 2) {
                // The width is bar width * ints[5] / 120. With a bar 96 pixels wide and ints[5] =
                // 45, the clip is 36 pixels wide.
                graphics.setClip(control.left + iconImage.getHeight() + 2, control.top + control.height - barImage.getHeight() / 6, barImage.getWidth() * control.ints[5] / 120, barImage.getHeight() / 6);
            } else {
                graphics.setClip(control.left + iconImage.getHeight() + 2, control.top + control.height - barImage.getHeight() / 6, barImage.getWidth(), barImage.getHeight() / 6);
            }
            // This second layer shows frame 3 + ints[1]. Within a six-frame strip that keeps
            // ints[1] in 0 to 2.
            graphics.drawImage(barImage, control.left + iconImage.getHeight() + 2, control.top + control.height - barImage.getHeight() / 6 * (4 + control.ints[1]), 20);
            // The face has only three rows, so row values above 2 fall back to row 0. The bar
            // still uses the unclamped ints[1].
            int faceRow = control.ints[1];
            if (faceRow > 2) {
                faceRow = 0;
            }
            graphics.setClip(control.left + iconImage.getHeight() + 9, control.top + control.height - barImage.getHeight() / 6 - 1 - faceImage.getHeight() / 3, faceImage.getWidth() / 4, faceImage.getHeight() / 3);
            // The image is shifted left by ints[0] quarter widths and up by faceRow thirds, so one
            // face frame sits 1 pixel above the bar.
            graphics.drawImage(faceImage, control.left + iconImage.getHeight() + 9 - faceImage.getWidth() / 4 * control.ints[0], control.top + control.height - barImage.getHeight() / 6 - 1 - faceImage.getHeight() / 3 - faceImage.getHeight() / 3 * faceRow, 20);
            graphics.setClip(control.left, control.top, control.width, control.height);
            if (control.ints[3] == 1) {
                graphics.drawImage(overlayImage, control.left, control.top, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same items and ints as paintGauge but lays them out vertically. The face is centred
     * at the top, the bar sits below it, and the icon, or a coloured dot when items[0] is null,
     * sits below the bar. The overlay and the top bar layer are drawn last. Here the face row is
     * ints[1] without clamping. Exceptions are printed and stop the drawing.
     */
    static void paintMeter(MultiStateControl control, Graphics graphics) {
        try {
            graphics.setClip(control.left, control.top, control.width, control.height);
            graphics.setColor(control.ints[4]);
            graphics.fillRect(control.left, control.top, control.width, control.height);
            Image iconImage = (Image) control.items[0];
            Image barImage = (Image) control.items[2];
            Image faceImage = (Image) control.items[1];
            Image markImage = (Image) control.items[3];
            Image overlayImage = (Image) control.items[4];
            int faceX = control.left + (control.width - faceImage.getWidth() / 4) / 2;
            int y = control.top + faceImage.getHeight() / 3 + 1;
            graphics.setClip(faceX, control.top, faceImage.getWidth() / 4, faceImage.getHeight() / 3);
            graphics.drawImage(faceImage, faceX - faceImage.getWidth() / 4 * control.ints[0], control.top - faceImage.getHeight() / 3 * control.ints[1], 20);
            graphics.setClip(control.left, y, barImage.getWidth(), barImage.getHeight() / 6);
            graphics.drawImage(barImage, control.left, y - barImage.getHeight() / 6 * control.ints[1], 20);
            // Moves y below the bar: one face frame height, plus 2, plus one bar frame height.
            y = control.top + faceImage.getHeight() / 3 + 2 + barImage.getHeight() / 6;
            if (iconImage != null) {
                graphics.setClip(control.left, y, iconImage.getWidth(), iconImage.getHeight());
                graphics.drawImage(iconImage, control.left, y, 20);
                if (control.ints[2] == 1) {
                    graphics.setClip(control.left, control.top, control.width, control.height);
                    graphics.drawImage(markImage, control.left + (iconImage.getWidth() - markImage.getWidth()) / 2, y + (iconImage.getWidth() - markImage.getHeight()) / 2, 20);
                }
            } else {
                graphics.setClip(control.left, control.top, control.width, control.height);
                // An 18-pixel dot is centred horizontally in place of the missing icon. Its colour
                // switches when the background ints[4] equals the one value checked.
                int dotColor = 30000 + 668;
                if (control.ints[4] == 48000 + 93) {
                    dotColor = 39000 + 355;
                }
                graphics.setColor(dotColor);
                graphics.fillArc(control.left + (control.width - 18) / 2, y + 1, 18, 18, 0, 360);
            }
            if (control.ints[3] == 1) {
                graphics.setClip(control.left, control.top, control.width, control.height);
                graphics.drawImage(overlayImage, control.left, y, 20);
            }
            // y returns to the bar row so that the second bar layer is drawn over the first, after
            // the icon and overlay.
            y = control.top + faceImage.getHeight() / 3 + 1;
            if (control.ints[2] == 2) {
                // As in paintGauge, ints[2] = 2 reveals ints[5] / 120 of the top layer, which
                // shows frame 3 + ints[1].
                graphics.setClip(control.left, y, barImage.getWidth() * control.ints[5] / 120, barImage.getHeight() / 6);
            } else {
                graphics.setClip(control.left, y, barImage.getWidth(), barImage.getHeight() / 6);
            }
            graphics.drawImage(barImage, control.left, y - barImage.getHeight() / 6 * (3 + control.ints[1]), 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the background items[0], then the decimal digits of ints[0] from the strip items[1],
     * whose frames are bytes[0] wide, bytes[1] tall and stacked in digit order. The digits have
     * 1-pixel gaps and are centred on the background. ints[0] must be non-negative, because each
     * character is parsed as a single digit.
     */
    static void paintCounter(MultiStateControl control, Graphics graphics) {
        Image background = (Image) control.getItem(0);
        graphics.setClip(control.left, control.top, control.width, control.height);
        graphics.drawImage(background, control.left, control.top, 20);
        String digits = String.valueOf(control.ints[0]);
        int length = digits.length();
        int offsetX = (background.getWidth() - length * control.bytes[0]) / 2;
        int offsetY = (background.getHeight() - control.bytes[1]) / 2 + 1;
        // For values of two or more digits the run moves one pixel left to offset the gaps. With a
        // 40 by 20 background, 8 by 12 digits and the value 37, offsetX is (40 - 16) / 2 - 1 = 11
        // and offsetY is (20 - 12) / 2 + 1 = 5.
        if (control.ints[0] > 9) --offsetX;
        for (int i = 0; i < length; ++i) {
            graphics.setClip(control.left + offsetX + i * control.bytes[0] + i, control.top + offsetY, control.bytes[0], control.bytes[1]);
            // Digit d shifts the strip up by d frame heights, so '3' draws at top + offsetY - 36
            // and frame 3 fills the clip.
            graphics.drawImage((Image) control.getItem(1), control.left + offsetX + i * control.bytes[0] + i, control.top + offsetY - Integer.parseInt(digits.substring(i, i + 1)) * control.bytes[1], 20);
        }
    }

    /**
     * Fills the control with a dark colour. When ints[2] is 1 it draws items[1] centred and stops.
     * Otherwise bytes is read as a row-major cell array with ints[0] columns and ints[1] rows of
     * square cells ints[3] pixels in size. Cell i sits in column i % columns and row i / columns,
     * counting up from the bottom. A value of 0 is empty; other values pick a colour triple from
     * the int[][] palette in items[0].
     */
    static void paintGrid(MultiStateControl control, Graphics graphics) {
        graphics.setClip(control.left, control.top, control.width, control.height);
        graphics.setColor(0X33555);
        graphics.fillRect(control.getLeft(), control.getTop(), control.getWidth(), control.getHeight());
        if (control.ints[2] == 1) {
            Image image = (Image) control.getItem(1);
            graphics.drawImage(image, control.getLeft() + (control.getWidth() - image.getWidth()) / 2, control.getTop() + (control.getHeight() - image.getHeight()) / 2, 20);
            return;
        }
        if (control.bytes == null) return;
        try {
            int[][] colors = (int[][]) control.getItem(0);
            int cellCount = control.ints[0] * control.ints[1];
            // Rows fill upward from one cell above the bottom edge.
            int bottom = control.getTop() + control.getHeight() - control.ints[3];
            for (int i = 0; i < control.bytes.length; ++i) {
                // Entries beyond columns * rows are ignored.
                if (i >= cellCount) break;
                if (control.bytes[i] != 0) {
                    // Values above 9 all use palette row 2, with its second and third colours
                    // swapped compared with the normal order.
                    if (control.bytes[i] > 9) {
                        graphics.setColor(colors[2][0]);
                        graphics.fillRect(control.getLeft() + i % control.ints[0] * control.ints[3], bottom - i / control.ints[0] * control.ints[3], control.ints[3], control.ints[3]);
                        graphics.setColor(colors[2][2]);
                        graphics.fillRect(control.getLeft() + i % control.ints[0] * control.ints[3] + 1, bottom - i / control.ints[0] * control.ints[3] + 1, control.ints[3] - 1, control.ints[3] - 1);
                        graphics.setColor(colors[2][1]);
                    } else {
                        // Values 1 to 9 use palette row value - 1, so the palette needs at least
                        // that many rows.
                        graphics.setColor(colors[control.bytes[i] - 1][0]);
                        graphics.fillRect(control.getLeft() + i % control.ints[0] * control.ints[3], bottom - i / control.ints[0] * control.ints[3], control.ints[3], control.ints[3]);
                        graphics.setColor(colors[control.bytes[i] - 1][1]);
                        graphics.fillRect(control.getLeft() + i % control.ints[0] * control.ints[3] + 1, bottom - i / control.ints[0] * control.ints[3] + 1, control.ints[3] - 1, control.ints[3] - 1);
                        graphics.setColor(colors[control.bytes[i] - 1][2]);
                    }
                    // Three layered fills make a bevel. The first colour stays on the top and left
                    // edges, the second on the bottom and right edges, and the third fills the
                    // inner (size - 2) square.
                    graphics.fillRect(control.getLeft() + i % control.ints[0] * control.ints[3] + 1, bottom - i / control.ints[0] * control.ints[3] + 1, control.ints[3] - 2, control.ints[3] - 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * items[0] is the cell image, used only for its size; items[1] is a marker image; items[2] is
     * a byte[][] whose row 0 is shared configuration and whose rows 1 to 3 hold the cells of three
     * boards. Board r is drawn only when board[0][r] is 1.
     */
    static void paintBoard(MultiStateControl control, Graphics graphics) {
        Image[] images = new Image[]{(Image) control.items[0], (Image) control.items[1]};
        byte[][] board = (byte[][]) control.items[2];
        for (int row = 0; row < 3; ++row) {
            if (board[0][row] == 1) paintBoardRow(row, board[0], board[row + 1], images, graphics);
        }
    }

    /**
     * Draws one board at x 147 and y 7 + row * 55. Config entries: [6] is how many cells span the
     * image width, [7] is the row count, [8] the column count, [9] the number of rows in the first
     * fill colour, and [3 + row] this board's row parity. Nonzero cells are drawn as red circles.
     */
    private static void paintBoardRow(int row, byte[] config, byte[] cells, Image[] images, Graphics graphics) {
        int cellWidth = images[0].getWidth() / config[6];
        int cellHeight = images[0].getHeight();
        int y = 7 + row * 55;
        graphics.setClip(147, y, cellWidth * config[8], cellHeight * config[7]);
        graphics.setColor(0X262CA4);
        // The first config[9] rows get one colour and the remaining config[7] - config[9] rows get
        // the second.
        graphics.fillRect(147, y, cellWidth * config[8], cellHeight * config[9]);
        graphics.setColor(0XB127C);
        graphics.fillRect(147, y + cellHeight * config[9], cellWidth * config[8], cellHeight * (config[7] - config[9]));
        for (int r = config[7] - 1; r >= 0; r--) {
            // alternate rows are shifted by half a cell
            int c = r & 1;
            // Rows whose parity bit is 1 are shifted half a cell right and draw one cell fewer.
            // With 8 columns and a parity of 0, row 1 draws 7 cells starting at 147 + cellWidth /
            // 2.
            c ^= config[row + 3];
            for (int i = config[8] - c - 1; i >= 0; i--) {
                int cell = cells[r * config[8] + i];
                if (cell != 0) {
                    graphics.setColor(0xff0000);
                    graphics.fillArc(147 + i * cellWidth + c * (cellWidth >> 1), y + r * cellHeight, cellWidth, cellHeight, 0, 360);
                }
            }
        }
        // Anchor 33 is HCENTER | BOTTOM, so the marker is centred on the board and its bottom
        // rests on the board's lower edge, inside the clip that is still set.
        graphics.drawImage(images[1], 147 + (cellWidth * config[8] >> 1), y + cellHeight * config[7], 33);
    }

    /**
     * Fills the background with ints[4] and draws a 6-pixel bar at the top whose three colours
     * depend on ints[1]. Below it, the face frame at column ints[0] and row faceRow from items[1]
     * is centred, followed by the icon items[0] with an optional mark and overlay, or a round dot
     * when there is no icon.
     */
    static void paintHeader(MultiStateControl control, Graphics graphics) {
        Image faceImage = (Image) control.items[1];
        Image markImage = (Image) control.items[2];
        Image iconImage = (Image) control.items[0];
        Image overlayImage = (Image) control.items[3];
        graphics.setClip(control.left, control.top, control.width, control.height);
        graphics.setColor(control.ints[4]);
        graphics.fillRect(control.left, control.top, control.width, control.height);
        int frameColor = 0;
        int lightColor = 0;
        int fillColor = 0;
        int barY = control.top + 1;
        // Values 0 and 3 share one colour set. Values outside 0 to 3 leave all three colours at 0,
        // which is black.
        switch (control.ints[1]) {
            case 0:
            case 3:
                frameColor = 1153280;
                lightColor = 11206553;
                fillColor = 5631556;
                break;
            case 1:
                frameColor = 10048768;
                lightColor = 16777113;
                fillColor = 16768324;
                break;
            case 2:
                frameColor = 30600;
                lightColor = 7864319;
                fillColor = 52462;
                break;
        }
        graphics.setColor(lightColor);
        graphics.fillRect(control.left, barY, control.width, 6);
        graphics.setColor(frameColor);
        graphics.drawRect(control.left, barY, control.width - 1, 6);
        graphics.setColor(fillColor);
        graphics.fillRect(control.left + 1, barY + 2, control.width - 2, 3);
        int faceRow = control.ints[1];
        if (faceRow > 2) {
            faceRow = 0;
        }
        graphics.setClip(control.left + (control.width - faceImage.getWidth() / 4) / 2, control.top, faceImage.getWidth() / 4, faceImage.getHeight() / 3);
        graphics.drawImage(faceImage, control.left + (control.width - faceImage.getWidth() / 4) / 2 - control.ints[0] * faceImage.getWidth() / 4, control.top - faceImage.getHeight() / 3 * faceRow, 20);
        int iconY = control.top + faceImage.getHeight() / 3 + 2;
        graphics.setClip(control.left, iconY, control.width, control.height);
        if (iconImage != null) {
            graphics.drawImage(iconImage, control.left, iconY, 20);
            if (control.ints[2] == 1) {
                graphics.drawImage(markImage, control.left + (iconImage.getWidth() - markImage.getWidth()) / 2, iconY + (iconImage.getWidth() - markImage.getHeight()) / 2, 20);
            }
            if (control.ints[3] == 1) {
                graphics.drawImage(overlayImage, control.left + (iconImage.getWidth() - overlayImage.getWidth()) / 2, iconY + (iconImage.getWidth() - overlayImage.getHeight()) / 2, 20);
                // Both icon branches return here; the code below runs only when items[0] is null.
                return;
            }
            return;
        }
        graphics.setClip(control.left, iconY, control.width, control.height);
        int dotColor = 39355;
        if (control.ints[4] == 15831570) {
            dotColor = 13404177;
        }
        graphics.setColor(dotColor);
        // The dot's diameter is width - 2, so it fits the control width with a 1-pixel margin and
        // sits just below the face.
        graphics.fillArc(control.left + 1, iconY + 1, control.getWidth() - 2, control.getWidth() - 2, 0, 360);
    }

    /**
     * Draws the header image items[0], then fills a dark grid area below it. The low 16 bits of
     * ints[0] light cells of a 4 by 4 grid: bit i is column i % 4 and row i / 4. Each cell is
     * ints[2] pixels square and uses palette row ints[1] from items[1], with the same three-layer
     * bevel as paintGrid. For example, a mask of 0x0033 (bits 0, 1, 4 and 5) lights a 2 by 2 block
     * in the top-left corner.
     */
    static void paintBitmap(MultiStateControl control, Graphics graphics) {
        graphics.setClip(control.left, control.top, control.width, control.height);
        Image header = (Image) control.getItem(0);
        graphics.drawImage(header, control.left, control.top, 20);
        int gridTop = control.top + header.getHeight();
        graphics.setColor(0X3355);
        graphics.fillRect(control.left, gridTop, control.width, control.height - header.getHeight());
        // A zero mask leaves only the empty grid background.
        if (control.ints[0] == 0) return;
        int mask = control.ints[0];
        int[][] colors = (int[][]) control.getItem(1);
        // each of the 16 bits marks one cell of a 4x4 grid
        for (int i = 15; i >= 0; --i) {
            if ((mask >> i & 1) == 1) {
                int gx = control.left + 1 + i % 4 * control.ints[2];
                int gy = gridTop + 1 + i / 4 * control.ints[2];
                graphics.setColor(colors[control.ints[1]][0]);
                graphics.fillRect(gx, gy, control.ints[2], control.ints[2]);
                graphics.setColor(colors[control.ints[1]][1]);
                graphics.fillRect(gx + 1, gy + 1, control.ints[2] - 1, control.ints[2] - 1);
                graphics.setColor(colors[control.ints[1]][2]);
                graphics.fillRect(gx + 1, gy + 1, control.ints[2] - 2, control.ints[2] - 2);
            }
        }
    }

    /**
     * Draws a layered rounded box with the message from items[0] followed by 0 to 5 dots. ints[0]
     * counts frames and rises by one on each paint, and the dot count is (ints[0] / 2) % 6. The
     * count therefore changes every second paint; at ints[0] = 9 there are 4 dots.
     */
    public static void paintLoading(MultiStateControl control, Graphics graphics) {
        String message = (String) control.getItem(0);
        graphics.setColor(0X116699);
        graphics.fillRoundRect(control.left, control.top, control.width, control.height, 12, 12);
        graphics.setColor(0X22AAFF);
        graphics.fillRoundRect(control.left + 1, control.top + 1, control.width - 2, control.height - 2, 10, 10);
        graphics.setColor(0Xffffff);
        graphics.fillRoundRect(control.left + 4, control.top + 5, control.width - 8, control.height - 10, 8, 8);
        graphics.setColor(0XDDEEFF);
        graphics.fillRoundRect(control.left + 6, control.top + 7, control.width - 12, control.height - 14, 6, 6);
        graphics.setColor(0X77CCFF);
        graphics.fillRect(control.left + 5, control.top + 2, control.width - 10, 2);
        graphics.setColor(0X77aa);
        graphics.drawString(message, control.left + 14, control.top + 10, 20);
        for (int i = 0; i < (control.ints[0] / 2 % 6); ++i) {
            // The dots start 2 pixels after the message's width in the shared font and are spaced
            // 4 pixels apart.
            graphics.drawString(".", control.left + 16 + MultiStateControl.font.stringWidth(message) + i * 4, control.top + 10, 20);
        }
        ++control.ints[0];
        // Resetting past 60000 keeps the counter bounded; the dot pattern simply starts again from
        // zero dots.
        if (control.ints[0] > 60000) control.ints[0] = 0;
    }

    /**
     * Fills with ints[1], draws the icon items[0], then draws the digits of ints[0] from a
     * horizontal digit strip items[1] whose frames are ints[2] pixels wide. The digits start 2
     * pixels right of the icon, overlap by 1 pixel, and are bottom-aligned with the icon.
     */
    public static void paintNumber(MultiStateControl control, Graphics graphics) {
        Image icon = (Image) control.getItem(0);
        Image digitsImage = (Image) control.getItem(1);
        graphics.setClip(control.left, control.top, control.width, control.height);
        graphics.setColor(control.ints[1]);
        graphics.fillRect(control.left, control.top, control.width, control.height);
        graphics.drawImage(icon, control.left, control.top, 20);
        String digits = String.valueOf(control.ints[0]);
        for (int i = 0; i < digits.length(); ++i) {
            graphics.setClip(control.left + 2 + icon.getWidth() + i * (control.ints[2] - 1), control.top + (icon.getHeight() - digitsImage.getHeight()), control.ints[2], digitsImage.getHeight());
            // Digit d shifts the strip left by d frame widths. With ints[2] = 7 and the value 42,
            // '4' shifts the strip 28 pixels, and '2' is placed 6 pixels further right.
            graphics.drawImage(digitsImage, control.left + 2 + icon.getWidth() + i * (control.ints[2] - 1) - (digits.charAt(i) - '0') * control.ints[2], control.top + (icon.getHeight() - digitsImage.getHeight()), 20);
        }
    }

    /**
     * With no items, getByte(0) picks a primitive: 0 is a red fill, 1 an up arrow in colour
     * ints[0], 2 a blue fill, and 3 a down arrow; other values draw nothing. With items, four
     * copies of the frame image items[1] are drawn 2 pixels apart, and the strip items[0] is
     * placed in each at offset ints[0], ints[1].
     */
    public static void paintIcon(MultiStateControl control, Graphics graphics) {
        if (control.getItems() == null) {
            switch (control.getByte(0)) {
                case 0:
                    graphics.setColor(0xff, 0, 0);
                    graphics.fillRect(control.left, control.top, control.width, control.height);
                    return;
                case 1: // up arrow
                    graphics.setColor(control.ints[0]);
                    graphics.drawLine(control.left, control.top + 4, control.left + 8, control.top + 4);
                    graphics.drawLine(control.left + 1, control.top + 3, control.left + 7, control.top + 3);
                    graphics.drawLine(control.left + 2, control.top + 2, control.left + 6, control.top + 2);
                    graphics.drawLine(control.left + 3, control.top + 1, control.left + 5, control.top + 1);
                    graphics.drawLine(control.left + 4, control.top, control.left + 4, control.top);
                    graphics.fillRect(control.left + 2, control.top + 5, 5, 4);
                    return;
                case 2:
                    graphics.setColor(0, 0, 0xff);
                    graphics.fillRect(control.left, control.top, control.width, control.height);
                    return;
                case 3: // down arrow
                    graphics.setColor(control.ints[0]);
                    graphics.fillRect(control.left + 2, control.top, 5, 4);
                    graphics.drawLine(control.left, control.top + 4, control.left + 8, control.top + 4);
                    graphics.drawLine(control.left + 1, control.top + 5, control.left + 7, control.top + 5);
                    graphics.drawLine(control.left + 2, control.top + 6, control.left + 6, control.top + 6);
                    graphics.drawLine(control.left + 3, control.top + 7, control.left + 5, control.top + 7);
                    graphics.drawLine(control.left + 4, control.top + 8, control.left + 4, control.top + 8);
                    return;
            }
            return;
        }
        Image stripImage = (Image) control.getItem(0);
        Image frameImage = (Image) control.getItem(1);
        graphics.setClip(control.left, control.top, control.width, control.height);
        for (int i = 0; i < 4; ++i) {
            graphics.drawImage(frameImage, control.left + (frameImage.getWidth() + 2) * i, control.top, 20);
        }
        for (int i = 0; i < 4; ++i) {
            graphics.setClip(control.left + control.ints[0] + (frameImage.getWidth() + 2) * i, control.top + control.ints[1], stripImage.getWidth(), stripImage.getHeight() / 4);
            // Slot i shows frame i of the strip's four vertically stacked frames, because the
            // strip is shifted up by i quarter heights.
            graphics.drawImage(stripImage, control.left + control.ints[0] + (frameImage.getWidth() + 2) * i, control.top + control.ints[1] - i * (stripImage.getHeight() / 4), 20);
        }
    }
}
