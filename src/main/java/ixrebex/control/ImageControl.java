/*
 * Draws one image at the widget's left and top corner; the filename constructor loads it and sizes
 * the bounds to match, while setImage swaps it without resizing.
 */
package ixrebex.control;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageControl extends Widget {

   private Image image = null;

   public  ImageControl (String filename) {
      super();
      try { image = Image.createImage(filename);
         this.setBounds(left, top, image.getWidth(), image.getHeight());
      } catch (IOException e) {
         // On a failed load the image stays null and paint draws nothing.
         return;
      }
   }

   public  ImageControl () {
      super();
   }

   public final void setImage (Image image) {
      this.image = image;
      invalidate();
   }

   protected final void paint (Graphics g) {
      if (image!=null) g.drawImage(image, left, top, Graphics.TOP|Graphics.LEFT);
   }
}
