/*
 * Static drawing helpers for a MIDP Graphics: fills, plain and outlined text, images with an
 * optional Nokia DirectGraphics transform, sheet regions cut out by clipping, and numbers built
 * from digit strips in GameData.uiImages. drawFrame and drawNumber reset the clip before
 * returning, so any clip the caller had set is lost.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
   /**
    * Per style, matching the index into GameData.uiImages: glyph width in the strip, glyph height,
    * and horizontal advance between digits.
    */
   private static final byte[][] digitSizes = {{11, 14, 10}, {7, 8, 7}, {6, 7, 5}};

   /**
    * Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the two labels sit in the bottom corners with
    * their tops Layout.charHeight above y 314.
    */
   public static void drawYesNo(Graphics graphics) {
      drawText(graphics, "是", 0, 314 - Layout.charHeight, 20, 65280);
      drawText(graphics, "否", 240, 314 - Layout.charHeight, 24, 65280);
   }

   public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * Transform 0 takes the plain MIDP path; any other value goes to the DirectGraphics call as its
    * manipulation flags.
    */
   public static void drawImage(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
      if (transform == 0) {
         graphics.drawImage(image, x, y, anchor);
      } else {
         DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, transform);
      }
   }

   /**
    * Clips to the destination and draws the whole sheet shifted so the source region lands at (x,
    * y); zero or negative sizes draw nothing.
    */
   public static void drawFrame(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      if (width > 0 && height > 0) {
         graphics.setClip(x, y, width, height);
         if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
         } else {
            // Flipping mirrors where the region lies in the sheet, so the source offset is
            // mirrored too: sheet width 100, srcX 10 and region width 20 give srcX 70.
            if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
               srcX = image.getWidth() - srcX - width;
            }

            if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
               srcY = image.getHeight() - srcY - height;
            }

            DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
         }

         graphics.setClip(0, 0, 1000, 1000);
      }
   }

   /**
    * Digits are drawn right to left, so x first moves to the number's right edge for the MIDP
    * anchor: a full advance per digit for anchors 0, 20, 6 and 36, half for HCENTER ones, none for
    * RIGHT ones; VCENTER and BOTTOM raise y by half or all of the glyph height.
    */
   public static void drawNumber(Graphics graphics, int value, int x, int y, int style, int anchor) {
      int rest;
      switch(anchor) {
      case 0:
      case 20:
         rest = value;

         do {
            x += digitSizes[style][2];
            rest /= 10;
         } while(rest != 0);
         break;
      case 3:
         rest = value;

         do {
            x += digitSizes[style][2] >> 1;
            rest /= 10;
         } while(rest != 0);

         y -= digitSizes[style][1] >> 1;
         break;
      case 6:
         rest = value;

         do {
            x += digitSizes[style][2];
            rest /= 10;
         } while(rest != 0);

         y -= digitSizes[style][1] >> 1;
         break;
      case 10:
         y -= digitSizes[style][1] >> 1;
         break;
      case 17:
         rest = value;

         do {
            x += digitSizes[style][2] >> 1;
            rest /= 10;
         } while(rest != 0);
         break;
      case 33:
         rest = value;

         do {
            x += digitSizes[style][2] >> 1;
            rest /= 10;
         } while(rest != 0);

         y -= digitSizes[style][1];
         break;
      case 36:
         rest = value;

         do {
            x += digitSizes[style][2];
            rest /= 10;
         } while(rest != 0);

         y -= digitSizes[style][1];
         break;
      case 40:
         y -= digitSizes[style][1];
      }

      // Each pass steps left one advance, clips to one cell and shifts the strip so glyph value %
      // 10 shows. Style 0, value 305, anchor 20 at x 0: x becomes 30, then 5 is drawn at 20, 0 at
      // 10 and 3 at 0; a value of 0 still draws one digit.
      do {
         x -= digitSizes[style][2];
         graphics.setClip(x, y, digitSizes[style][0], digitSizes[style][1]);
         graphics.drawImage(GameData.uiImages[style], x - value % 10 * digitSizes[style][0], y, 20);
         value /= 10;
      } while(value != 0);

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Same as fillRect with the colour given first.
    */
   public static void fillArea(Graphics graphics, int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Eight one-pixel offset copies in outlineColor form a border under the final copy drawn in
    * color.
    */
   public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
      graphics.setFont(Layout.font);
      graphics.setColor(outlineColor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }
}
