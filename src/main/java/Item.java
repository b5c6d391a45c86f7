import javax.microedition.lcdui.Image;

public final class Item extends Sprite {
   public byte variant;
   public byte phase;
   public short delay;
   public boolean looping = false;

   public Item(Image image, byte[][] frames, byte[][][] sequences, byte[][] boxes) {
      super(image, frames, sequences, boxes);
      ticksPerFrame = 5;
   }

   public final void loadData(byte[] data) {
      group = data[2];
      variant = data[3];
      phase = data[4];
      delay = (short)(data[5] & 255);
      if (GameData.eventFlags[group]) {
         sequence = 1;
      } else {
         sequence = 0;
      }

      super.hitBottom = 5;
      super.hitLeft = -12;
      hitRight = 12;
      hitTop = -12;
      altHitBottom = 0;
      altHitLeft = -7;
      altHitRight = 7;
      altHitTop = -7;
      boundBottom = 5;
      boundRight = -12;
      boundLeft = 12;
      boundTop = -12;
      type = 128;
      if (data.length < 7) {
         return;
      }

      looping = data[6] == 1;
   }

   public final void updateState() {
      if (GameData.eventFlags[group]) {
         setAnimation(1);
      } else {
         setAnimation(0);
      }

   }

   public final void onStart() {
      updateAnimation();
   }
}
