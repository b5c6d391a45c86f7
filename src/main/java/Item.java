/*
 * Map object of type 128, which Walker treats both as a pickup and as a blocker, whose animation
 * follows a story flag: sequence 1 while GameData.eventFlags[group] is set, 0 otherwise. loadData
 * reads a level record and sets fixed boxes, and updateState re-syncs the sequence when the flag
 * changes.
 */
import javax.microedition.lcdui.Image;

public final class Item extends Sprite {
   public byte itemType;
   public byte itemId;
   public short amount;
   public boolean looping = false;

   public Item(Image image, byte[][] frames, byte[][][] sequences, byte[][] boxes) {
      super(image, frames, sequences, boxes);
      ticksPerFrame = 5;
   }

   public final void loadData(byte[] data) {
      group = data[2];
      itemType = data[3];
      itemId = data[4];
      // Masked so the byte reads as 0 to 255.
      amount = (short)(data[5] & 255);
      if (GameData.eventFlags[group]) {
         sequence = 1;
      } else {
         sequence = 0;
      }

      super.hitBottom = 5;
      super.hitLeft = -12;
      hitRight = 12;
      hitTop = -12;
      footBottom = 0;
      footLeft = -7;
      footRight = 7;
      footTop = -7;
      boundBottom = 5;
      boundLeft = -12;
      boundRight = 12;
      boundTop = -12;
      type = 128;
      // Byte 6 is optional; without it looping stays false.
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
