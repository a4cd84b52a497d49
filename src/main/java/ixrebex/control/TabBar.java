/*
 * A row of image tabs above a bordered panel. The constructor derives the number of tabs from a
 * vertical strip of tab frames. tabState holds the frame count, the selected tab, the first
 * visible tab and the number of visible slots, and it is moved by LEFT/RIGHT keys or taps on the
 * two arrows through GameUtil.advanceScrollWindow. A tap directly on a visible tab selects it.
 * setFrameIndices must run before painting, because paint looks up each visible tab's frame there.
 */
package ixrebex.control;

import ixrebex.util.GameUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends Widget
{
    private Image tabImage = null;
    private int tabWidth;
    private int tabHeight;
    // tab state: [1] frame count, [2] selected, [3] first visible, [4] visible slot count
    private int[] tabState = new int[5];
    private int slotWidth;
    private int slotHeight;
    private int paddingY = 4;
    private int paddingX = 8;
    private int[] frameIndices; // index of each tab's image

    public TabBar(Image image, int tabWidth, int tabHeight) {
        tabImage = image;
        this.tabWidth = tabWidth;
        this.tabHeight = tabHeight;
        // Tab frames are stacked vertically in the image, so a 96-pixel-high image with a
        // tabHeight of 24 yields 4 tabs.
        tabState[1] = image.getHeight() / this.tabHeight;
        slotWidth = this.tabWidth + paddingX * 2;
        slotHeight = this.tabHeight + paddingY * 2;
    }

    public final int getSlotHeight() {
        return slotHeight;
    }

    public final void setFrameIndices(int[] frameIndices) {
        this.frameIndices = frameIndices;
        // Caps the tab count at the number of frame indices, so paint never reads past the array.
        if (frameIndices.length < tabState[1]) {
            tabState[1] = frameIndices.length;
        }
    }

    public final int getSelectedIndex() {
        return tabState[2];
    }

    public final void setBounds(int x, int y, int width, int height) {
        if (tabState != null) {
            // Each slot takes slotWidth + 1 pixels, and 15 pixels are kept for the arrows. With
            // slotWidth 40 and width 176, that is (176 − 15) / 41 = 3 visible tabs.
            tabState[4] = (width - 15) / (slotWidth + 1);
        }
        super.setBounds(x, y, width, height);
    }

    public final void handleKey(int key) {
        switch (BaseScreen.gameAction(key)) {
            // UP and DOWN return before invalidate, so the tabs are not redrawn for them.
            case Canvas.UP:
            case Canvas.DOWN:
                return;
            case Canvas.LEFT:
                tabState = GameUtil.advanceScrollWindow(tabState, false);
                break;
            case Canvas.RIGHT:
                tabState = GameUtil.advanceScrollWindow(tabState, true);
                break;
        }
        invalidate();
    }

    public final void handlePointer(int x, int y) {
        if (GameUtil.isPointInRectSize(x, y, left, top, (slotWidth + 1) * tabState[4], slotHeight)) {
            // Walks only the visible slots that map to an existing tab, and selects the tapped
            // one.
            for (int i = 0; tabState[3] + i < tabState[1] && i < tabState[4]; i++) {
                if (GameUtil.isPointInRectSize(x, y, left + (slotWidth + 1) * i, top, slotWidth, slotHeight)) {
                    tabState[2] = tabState[3] + i;
                    invalidate();
                    return;
                }
            }
        }
        // The two 6-pixel arrow zones at the right edge scroll back and forward; any other miss
        // returns without redrawing.
        if (GameUtil.isPointInRectSize(x, y, width - 12, top + 3, 6, 12)) {
            tabState = GameUtil.advanceScrollWindow(tabState, false);
        } else if (GameUtil.isPointInRectSize(x, y, width - 6, top + 3, 6, 12)) {
            tabState = GameUtil.advanceScrollWindow(tabState, true);
        } else {
            return;
        }
        invalidate();
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(left, top, width, height);
        graphics.setColor(textColor);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0xaaeeff);
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(width - 12 + i, top + 9 - i, width - 12 + i, top + 10 + i);
            graphics.drawLine(width - i, top + 9 - i, width - i, top + 10 + i);
        }
        int selectedSlot = 0;
        // The selected tab uses the border and accent colours, while the others use the background
        // and highlight colours. selectedSlot remembers the selected tab's on-screen position for
        // the join drawn below.
        for (int i = 0; tabState[3] + i < tabState[1] && i < tabState[4]; i++) {
            if (tabState[3] + i == tabState[2]) {
                graphics.setColor(borderColor);
                graphics.fillRect(left + (slotWidth + 1) * i, top, slotWidth, slotHeight);
                graphics.setColor(accentColor);
                graphics.fillRect(left + (slotWidth + 1) * i + 2, top + 2, slotWidth - 4, slotHeight - 4);
                selectedSlot = i;
            } else {
                graphics.setColor(backgroundColor);
                graphics.fillRect(left + (slotWidth + 1) * i, top, slotWidth, slotHeight);
                graphics.setColor(highlightColor);
                graphics.fillRect(left + (slotWidth + 1) * i + 2, top + 2, slotWidth - 4, slotHeight - 4);
            }
            graphics.setClip(left + (slotWidth + 1) * i + paddingX, top + paddingY, tabWidth, tabHeight);
            // Shifting the image up by tabHeight × frame index brings that tab's frame into the
            // clipped slot.
            graphics.drawImage(tabImage, left + (slotWidth + 1) * i + paddingX, top + paddingY - tabHeight * frameIndices[tabState[3] + i], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(left, top, width, height);
        }
        graphics.setColor(borderColor);
        graphics.fillRect(left, top + slotHeight - 2, width, height - slotHeight);
        graphics.setColor(accentColor);
        graphics.fillRect(left + 2, top + slotHeight - 2 + 2, width - 4, height - slotHeight - 4);
        graphics.setColor(accentColor);
        // Paints over the panel's top border under the selected tab, so that tab looks joined to
        // the panel.
        graphics.fillRect(left + (slotWidth + 1) * selectedSlot + 2, top + slotHeight - 2, slotWidth - 4, 4);
    }
}
