/*
 * A widget whose constructor mode picks which WidgetRenderer routine paints it and handles its
 * input. Three package-visible arrays, items, bytes and ints, hold per-mode state that the
 * renderer reads; setters replace or patch them and invalidate. On paint, most modes fill in
 * default arrays and, while width is still 0, derive bounds from the supplied images, so those
 * images must be set before the first paint. Input events update state through the renderer, then
 * invalidate and ask the owner to repaint.
 */
package ixrebex.control;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MultiStateControl extends Widget {

   private int mode = 0;

   /**
    * Package-visible so WidgetRenderer can read and replace these; their layout depends on the
    * mode.
    */
   Object[] items = null;
   byte[] bytes = null;
   int[] ints = null;

   public MultiStateControl (int mode) {
      this.mode = mode;
   }

   public final void setBytes(byte[] nbytes) {
      bytes = nbytes;
      invalidate();
   }

   public final void setByte(int index, byte value) {
      // An out-of-range index or null array is ignored, yet the widget is still invalidated.
      if (bytes!=null && index>-1 && index<bytes.length) bytes[index]=value;
      invalidate();
   }

   public final void setInt(int index, int value) {
      if (ints!=null && index>-1 && index<ints.length) ints[index]=value;
      invalidate();
   }

   public final int getInt(int index) {
      if (ints!=null && index>-1 && index<ints.length) return ints[index];
      // Unlike getItem, which returns null, a bad index or null array throws here.
      throw new ArrayIndexOutOfBoundsException();
   }

   /** A counter (mode 6) is finished once its value ints[0] has counted down to 0. */
   public final boolean isFinished() {
      return ints != null && ints[0] <= 0;
   }

   public final byte[] getBytes() {
      return bytes;
   }

   public final byte getByte(int index) {
      if (bytes!=null && index>-1 && index<bytes.length) return bytes[index];
      throw new ArrayIndexOutOfBoundsException();
   }

   public final void setItems(Object[] nitems) {
      items = nitems;
      invalidate();
   }

   public final void setInts(int[] nints) {
      ints = nints;
      invalidate();
   }

   public final void setItem(int index, Object o) {
      if (items!=null && index>-1 && index<items.length) items[index] = o;
      invalidate();
   }

   public final Object[] getItems(){
      return items;
   }

   public final Object getItem(int index){
      if (items!=null && index>-1 && index<items.length) return items[index];
      return null;
   }

   protected final void paint (Graphics g) {
      // nothing to draw when items, bytes and ints are all missing
      if (items==null && bytes==null && ints==null) return;

      if (mode == 1) {
         if (ints==null) ints = new int[2];
         // -1 in ints[0] asks for centring, with all items but the last being images and the last
         // being text; e.g. width 100, images 20 and 30 and text 10 give (100-60)/2 = 20. A 0
         // becomes 2.
         if (ints[0]==-1) {
            int totalwidth = 0;
            for (int i = 0; i<items.length-1; i++) {
               totalwidth += ((Image)items[i]).getWidth();
            }
            totalwidth += font.stringWidth((String)items[items.length-1]);
            ints[0] = (width-totalwidth)/2;
         } else if (ints[0]==0) {
            ints[0] = 2;
         }
         // The renderer for this mode gets at least three ints; a longer array is kept as is.
         if (ints.length<3) {
            int[] temp = new int[3];
            temp[0] = ints[0];
            temp[1] = ints[1];
            temp[2] = 0;
            ints = temp;
         }
         WidgetRenderer.paintImageLabels(this, g);
         return;
      } else if (mode == 2) {
         if (bytes==null) {
            bytes = new byte[4];
         }
         WidgetRenderer.paintWrappedText(this, g);
         return;
      } else if (mode == 3) {
         if (bytes==null) {
            bytes = new byte[3];
            bytes[1] = 5;
         }
         WidgetRenderer.paintSelector(this, g);
         return;
      } else if (mode == 4) {
         if (ints==null) ints = new int[6];
         if (width==0) {
            Image icon = ((Image)items[0]);
            Image bar = ((Image)items[2]);
            height = icon.getHeight();
            // Width is a square the height of the icon image, a 2-pixel gap, then the bar image.
            width = height+2+bar.getWidth();
            super.setBounds(left, top, width, height);
         }
         WidgetRenderer.paintGauge(this, g);
         return;
      } else if (mode == 5) {
         if (ints==null) ints = new int[6];
         if (width==0){
            Image face = ((Image)items[1]);
            Image bar = ((Image)items[2]);
            Image overlay = ((Image)items[4]);
            width = bar.getWidth();
            // Height stacks the overlay, a sixth of the bar height, a 2-pixel gap and a third of
            // the face height; width is the bar width.
            height = overlay.getHeight()+bar.getHeight()/6+2+face.getHeight()/3;
            super.setBounds(left, top, width, height);
         }
         WidgetRenderer.paintMeter(this, g);
         return;
      } else if (mode == 6) {
         if (bytes==null) bytes = new byte[2];
         if (ints==null) ints = new int[1];
         WidgetRenderer.paintCounter(this, g);
         return;
      } else if (mode == 7) {
         if (width==0) {
            // Bounds are ints[0] by ints[1] cells of ints[3] pixels each, so 10, 8 and 12 give 120
            // by 96; ints must already be set for this mode.
            width = ints[0]*ints[3];
            height = ints[1]*ints[3];
            super.setBounds(left, top, width, height);
         }
         WidgetRenderer.paintGrid(this, g);
         return;
      } else if (mode == 21) {
         WidgetRenderer.paintImageRow(this, g);
         return;
      } else if (mode == 22) {
         WidgetRenderer.paintLabel(this, g);
         return;
      } else if (mode == 8) {
         if (ints==null) ints = new int[3];
         if (width==0) {
            Image header = ((Image)items[0]);
            width = header.getWidth();
            // Header height, a 2-pixel gap, then 4 pixels per unit of ints[2].
            height = header.getHeight()+2+4*ints[2];
            super.setBounds(left, top, width, height);
         }
         WidgetRenderer.paintBitmap(this, g);
         return;
      } else if (mode == 9) {
         if (ints==null) ints = new int[6];
         if (width==0) {
            Image overlay = ((Image)items[3]);
            Image face = ((Image)items[1]);
            int size = overlay.getWidth();
            // A square of the overlay width, with a 2-pixel gap and a third of the face height
            // added below.
            super.setBounds(left, top, size, size+2+face.getHeight()/3);
         }
         WidgetRenderer.paintHeader(this, g);
         return;
      } else if (mode == 10) {
         WidgetRenderer.paintBoard(this, g);
         return;
      } else if (mode == 11) {
         // loading screen
         if (left==0){
            String txt = ((String)getItem(0));
            int boxwidth = font.stringWidth(txt)+font.stringWidth(".......");
            boxwidth += 20+8;
            // center the box inside the current bounds, above the message bar
            left = (width-boxwidth)/2;
            top = (height-MessageBar.barHeight-(font.getHeight()+20))/2;
            width = boxwidth;
            height = font.getHeight()+20;
            ints = new int[1];
            ints[0] = 0;
            super.setBounds(left, top, width, height);
         }
         WidgetRenderer.paintLoading(this, g);
      } else if (mode == 12) {
         // number
         if (width==0) {
            Image icon = ((Image)items[0]);
            Image digitStrip = ((Image)items[1]);
            int number = ints[0];
            int color = ints[1];
            // Rebuilds ints to three slots, keeping the first two and storing a tenth of the digit
            // strip width in ints[2].
            ints = new int[3];
            ints[0] = number; ints[1] = color;
            ints[2] = digitStrip.getWidth()/10;
            String content = String.valueOf(ints[0]);
            // A 100-pixel strip gives 10 per digit, so with a 16-pixel icon the number 345 needs
            // 16+2+9*3 = 45 pixels.
            width = icon.getWidth()+2+(ints[2]-1)*content.length();
            height = icon.getHeight();
            super.setBounds(left, top, width, height);
         }

         WidgetRenderer.paintNumber(this, g);

      } else if (mode == 23) {
         // icons
         if (width==0 && items!=null) {
            Image choice = ((Image)items[1]);
            Image icons = ((Image)items[0]);
            width = choice.getWidth()*4+6;
            height = choice.getHeight();
            // These offsets centre one icon inside a choice image, the icon sheet being four icons
            // tall; choice 30 by 30 and sheet 20 by 80 give 5 and 5. ints must already exist here.
            ints[0] = (choice.getWidth()-icons.getWidth())/2;
            ints[1] = (choice.getHeight()-icons.getHeight()/4)/2;
            super.setBounds(left, top, width, height);
         }
         WidgetRenderer.paintIcon(this, g);
      }
   }

   public final void handleKey (int key) {
      // Only modes 2 and 3 react to keys, but every call invalidates and requests a repaint.
      if (mode == 2) {
         WidgetRenderer.handleWrappedTextKey(this, key);
      } else if (mode == 3) {
         WidgetRenderer.handleKey(this, key);
      }

      invalidate();
      getOwner().requestRepaint();
   }

   public final void handlePointer (int x, int y) {
      if (mode == 3) {
         WidgetRenderer.handlePointer(this, x, y);
      } else if (mode == 23) {
         // iconrow
         if (items==null){
            // Without items the whole widget acts as one button: a press strictly inside sets
            // bytes[1] to 1.
            if (x>left && x<left+width && y>top && y<top+height) {
               bytes[1] = 1;
            }
         } else {
            if (x>left && x<left+width && y>top && y<top+height) {
               Image choice = ((Image)items[1]);
               // Each slot is the choice width plus a 2-pixel gap; with width 30, offset 65 gives
               // 65%32 = 1 and slot 2, while offset 31 falls in a gap and gives -1.
               if ((x-left)%(choice.getWidth()+2)<=choice.getWidth()){
                  bytes[1] = (byte)((x-left)/(choice.getWidth()+2));
               } else {
                  bytes[1] = -1;
               }
            } else {
               bytes[1] = -1;
            }
         }
      }

      invalidate();
      getOwner().requestRepaint();
   }

}
