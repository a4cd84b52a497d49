/*
 * Draws a vertical list of labelled rows, each with a value box between left and right arrow
 * triangles, plus up and down arrows above and below the list. setBounds derives the row pitch and
 * the number of visible rows. setItems supplies parallel label, option and selected-index arrays.
 * Key and pointer input both go through handleAction, which either scrolls through
 * GameUtil.advanceScrollWindow or cycles the selected row's option. paint and handlePointer each
 * shift top down by padding for the arrow strip and restore it on every exit.
 */
package ixrebex.control;

import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceList extends Widget {

   // [1] item count, [2] selected row, [3] first visible row, [4] visible rows
   private int scrollState[];
   private String labels[];
   private String options[][];
   /**
    * One entry per row, indexing into that row's options. The array is held by reference, so
    * changes made in handleAction show up in the caller's array and in getSelectedIndex.
    */
   private int selectedIndex[];
   
   private int selectionColor;
   private int choiceTextColor;
   private int rowColor;
   private int rowHeight;
   /**
    * Vertical distance from one row start to the next: the label line, the value box and an 8
    * pixel gap. It is set only in setBounds.
    */
   private int rowStep;
   private int padding;         // default=12

   public ChoiceList() {
      super();
      scrollState = new int[5];
      labels = null;
      selectedIndex = null;
      options = null;
      selectionColor = 0xFF33CC;
      choiceTextColor = 0xAA5522;
      rowColor = 0xFFDDCC;
      rowHeight = 22;
      padding = 12;
      backgroundColor = 0xFFEEEE;
   }

    public final void setBounds(int x, int y, int w, int h) {
        // Example: font height 16 and rowHeight 22 give rowStep 46; with h 200 and padding 12,
        // (200 - 24) / 46 yields 3 visible rows. The font in effect at this call is the one used.
        rowStep = this.font.getHeight() + this.rowHeight + 8;
        if (scrollState != null) {
            scrollState[4] = (h - this.padding * 2) / rowStep;
        }
        super.setBounds(x, y, w, h);
    }
   
   public final int[] getSelectedIndex() {
      return selectedIndex;
   }

   public final void setItems(String[] itemLabels, String[][] itemOptions,
         int selectedIndexes[]) {
      labels = itemLabels;
      options = itemOptions;
      // Only the item count is updated here; the selected row and the first visible row keep their
      // previous values.
      scrollState[1] = itemLabels.length;
      selectedIndex = selectedIndexes;
      invalidate();
   }

   private void handleAction(int action) {
      switch (action) {
      case Canvas.UP:
         scrollState = GameUtil.advanceScrollWindow(scrollState, false);
         break;
      case Canvas.DOWN:
         scrollState = GameUtil.advanceScrollWindow(scrollState, true);
         break;
      case Canvas.RIGHT:
         // Right wraps forward: with 3 options, index 2 becomes 3, which exceeds 2, so it resets
         // to 0.
         selectedIndex[scrollState[2]]++;
         if (selectedIndex[scrollState[2]] > options[scrollState[2]].length - 1) {
            selectedIndex[scrollState[2]] = 0;
         }
         break;
      case Canvas.LEFT:
         // Left wraps backward: index 0 becomes -1 and jumps to the last option.
         selectedIndex[scrollState[2]]--;
         if (selectedIndex[scrollState[2]] < 0) {
            selectedIndex[scrollState[2]] = options[scrollState[2]].length - 1;
         }
         break;
      }
      // Any other game action changes nothing but still requests a redraw.
      invalidate();
   }

   public final void handlePointer(int x, int y) {
      // Moves the origin past the up-arrow strip so that row positions match paint; each return
      // path below undoes this.
      top += padding;
      
      for (int row = 0; row < scrollState[4] && scrollState[3] + row < scrollState[1]; ++row) {
         int rowTop = top + rowStep * row
               + this.font.getHeight();
         
         // Left arrow hit box: a padding-sized square 13 pixels in, centred vertically in the
         // value box. With rowHeight 22 and padding 12 it starts 5 pixels below rowTop.
         if( GameUtil.isPointInRectSize(x, y, left + 13, rowTop
               + (rowHeight - padding) / 2, padding, padding))
         {
            // A tap on an arrow first makes that row the selected one, then cycles its value
            // through the LEFT (2) or RIGHT (5) game action.
            scrollState[2] = scrollState[3] + row;
            handleAction(2); // decrement
            top -= padding;
            return;
         } else if( GameUtil.isPointInRectSize(x, y, width - 7, rowTop
               + (rowHeight - padding) / 2, padding, padding)) {
            
            scrollState[2] = scrollState[3] + row;
            handleAction(5); // increment
            top -= padding;
            return;
         }
      }
      top -= padding;
      // The up arrow is tested at the top centre and the down arrow at y = height, matching where
      // paint draws them.
      if( GameUtil.isPointInRectSize(x, y, left + (width - padding) / 2,
            top, padding, padding)) {
         
         handleAction(1); // scroll up
      } else if( GameUtil.isPointInRectSize(x, y, left + (width - padding) / 2,
            height, padding, padding)) {
         handleAction(6); // scroll down
      }
   }

    public final void handleKey(int keyCode) {
        handleAction(BaseScreen.gameAction(keyCode));
    }

    protected final void paint(Graphics g) {
        g.setClip(this.left, this.top, this.width, this.height);
        g.setColor(this.backgroundColor);
        g.fillRect(this.left, this.top, this.width, this.height);
        g.setColor(0xEEBB88);
        for (int i = 0; i < 7; i++) {
            // Each pass draws one row of the two scroll arrows, from width 2 at i = 0 to width 14
            // at i = 6. The top arrow widens downward so it points up; the bottom arrow widens
            // upward so it points down.
            g.drawLine(((this.left + (this.width - this.padding) / 2) + 6) - i, this.top + i, ((this.left + (this.width - this.padding) / 2) + 7) + i, this.top + i);
            g.drawLine(((this.left + (this.width - this.padding) / 2) + 6) - i, (this.height + 7) - i, ((this.left + (this.width - this.padding) / 2) + 7) + i, (this.height + 7) - i);
        }
        // Rows start below the up-arrow strip, so the clip is reapplied at the shifted top.
        this.top += this.padding;
        g.setClip(this.left, this.top, this.width, this.height);
        // With no items, only the frame and the scroll arrows are drawn, and top is restored
        // before returning.
        if (this.labels == null) {
            this.top -= this.padding;
            return;
        }
        for (int row = 0; row < this.scrollState[4] && this.scrollState[3] + row < this.scrollState[1]; row++) {
            g.setColor(this.choiceTextColor);
            // Anchor 0x14 is TOP | LEFT.
            g.drawString(this.labels[this.scrollState[3] + row], this.left, this.top + (this.rowStep * row), 0x14);
            int rowTop = (this.top + (this.rowStep * row)) + this.font.getHeight();
            g.setColor(this.rowColor);
            g.fillRect(this.left, rowTop, this.width, this.rowHeight);
            g.setColor(this.choiceTextColor);
            // Draws the row's current option centred horizontally; with font height 16 and
            // rowHeight 22 it sits 3 pixels below the box top.
            g.drawString(this.options[this.scrollState[3] + row][this.selectedIndex[this.scrollState[3] + row]], this.left + ((this.width - this.font.stringWidth(this.options[this.scrollState[3] + row][this.selectedIndex[this.scrollState[3] + row]])) / 2), ((this.rowHeight - this.font.getHeight()) / 2) + rowTop, 0x14);
            
            g.setColor(0xEEBB88);
            for (int i = 0; i < 7; i++) {
               // Vertical lines that widen away from the tip form a left-pointing triangle at left
               // + 13 and a right-pointing one at width.
               g.drawLine(this.left + 13 + i, ((this.rowHeight - this.padding) / 2) + rowTop + 7 - i, this.left + 13 + i, ((this.rowHeight - this.padding) / 2) + rowTop + 8 + i);
               g.drawLine(this.width - i, ((this.rowHeight - this.padding) / 2) + rowTop + 7 - i, this.width - i, ((this.rowHeight - this.padding) / 2) + rowTop + 8 + i);
            }
            g.setClip(this.left, this.top, this.width, this.height);

            // The selected row gets a two-pixel outline made from two nested rectangles.
            if( (this.scrollState[3] + row) == this.scrollState[2]) {
                g.setColor(this.selectionColor);
                g.drawRect(this.left, rowTop, this.width - 1, this.rowHeight);
                g.drawRect(this.left + 1, rowTop + 1, this.width - 3, this.rowHeight - 2);
            }
        }
        this.top -= this.padding;
    }
}
