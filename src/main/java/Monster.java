/*
 * Map obstacle of type 8, which Walker.findBlocker treats as solid, whose foot and bound boxes
 * come from a preset chosen by the kind in byte 2. Byte 3 gives the group, and the hit box is
 * always zero.
 */
import javax.microedition.lcdui.Image;

public final class Monster extends Sprite {
   public byte kind;

   public Monster(Image image, byte[][] frames, byte[][][] sequences, byte[][] boxes) {
      super(image, frames, sequences, boxes);
      ticksPerFrame = 3;
   }

   public final void loadData(byte[] data) {
      super.hitBottom = 0;
      hitLeft = 0;
      hitRight = 0;
      hitTop = 0;
      kind = data[2];
      // Kinds 2 and 4 get larger feet and taller bounds; kind 3 and any unlisted kind get an empty
      // foot box.
      switch(data[2]) {
      case 0:
         footBottom = 0;
         footLeft = 10000;
         footRight = -10000;
         footTop = 0;
         boundBottom = 0;
         boundLeft = -12;
         boundRight = 12;
         boundTop = -24;
         break;
      case 1:
         footBottom = 0;
         footLeft = -7;
         footRight = 7;
         footTop = -7;
         boundBottom = 0;
         boundLeft = -12;
         boundRight = 12;
         boundTop = -24;
         break;
      case 2:
         footBottom = 0;
         footLeft = -13;
         footRight = 13;
         footTop = -15;
         boundBottom = 0;
         boundLeft = -23;
         boundRight = 23;
         boundTop = -70;
         break;
      case 3:
      default:
         footBottom = 0;
         footLeft = 0;
         footRight = 0;
         footTop = 0;
         boundBottom = 0;
         boundLeft = -12;
         boundRight = 12;
         boundTop = -24;
         break;
      case 4:
         footBottom = 0;
         footLeft = -14;
         footRight = 14;
         footTop = -30;
         boundBottom = 0;
         boundLeft = -23;
         boundRight = 23;
         boundTop = -72;
      }

      group = data[3];
      type = 8;
      // Optional bytes 4 and 5 override the bound box: both zero restore the default 24 by 24 box,
      // otherwise byte 4 is the half-width, so 15 gives -15 to 15, and byte 5 is used as the top
      // as given.
      if (data.length < 6) {
         return;
      }

      if (data[4] == 0 && data[5] == 0) {
         boundBottom = 0;
         boundLeft = -12;
         boundRight = 12;
         boundTop = -24;
      } else {
         boundBottom = 0;
         boundLeft = (short)(-data[4]);
         boundRight = data[4];
         boundTop = data[5];
      }

   }

   public final void updateState() {
   }

   public final void onStart() {
      updateAnimation();
   }
}
