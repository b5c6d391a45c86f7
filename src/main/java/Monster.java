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
      switch(data[2]) {
      case 0:
         altHitBottom = 0;
         altHitLeft = 10000;
         altHitRight = -10000;
         altHitTop = 0;
         boundBottom = 0;
         boundRight = -12;
         boundLeft = 12;
         boundTop = -24;
         break;
      case 1:
         altHitBottom = 0;
         altHitLeft = -7;
         altHitRight = 7;
         altHitTop = -7;
         boundBottom = 0;
         boundRight = -12;
         boundLeft = 12;
         boundTop = -24;
         break;
      case 2:
         altHitBottom = 0;
         altHitLeft = -13;
         altHitRight = 13;
         altHitTop = -15;
         boundBottom = 0;
         boundRight = -23;
         boundLeft = 23;
         boundTop = -70;
         break;
      case 3:
      default:
         altHitBottom = 0;
         altHitLeft = 0;
         altHitRight = 0;
         altHitTop = 0;
         boundBottom = 0;
         boundRight = -12;
         boundLeft = 12;
         boundTop = -24;
         break;
      case 4:
         altHitBottom = 0;
         altHitLeft = -14;
         altHitRight = 14;
         altHitTop = -30;
         boundBottom = 0;
         boundRight = -23;
         boundLeft = 23;
         boundTop = -72;
      }

      group = data[3];
      type = 8;
      if (data.length < 6) {
         return;
      }

      if (data[4] == 0 && data[5] == 0) {
         boundBottom = 0;
         boundRight = -12;
         boundLeft = 12;
         boundTop = -24;
      } else {
         boundBottom = 0;
         boundRight = (short)(-data[4]);
         boundLeft = (short)data[4];
         boundTop = (short)data[5];
      }

   }

   public final void updateState() {
   }

   public final void onStart() {
      updateAnimation();
   }
}
