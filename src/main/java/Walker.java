/*
 * Party member sprite that walks on a 16-pixel tile grid among scene objects. move splits a step
 * into tile-sized sub-steps, tests each against tile flags in blockedAt and solid objects in
 * findBlocker, snaps back against what it hit and then calls slide to edge around corners;
 * moveSpeed holds the sub-step meanwhile and is restored afterwards. checkContacts and hitsHazard
 * are separate queries for doors, pickups and exit tiles, and paint overlays an emote from
 * GameData.faceSprite. Directions are 0 up, 1 down, 2 left, 3 right.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker extends Sprite {
   public byte unitIndex;
   /**
    * How far slide searches sideways for a gap, in pixels.
    */
   private short probeLength = 20;
   private byte faceSequence = 0;
   private byte faceFrame = 0;
   private boolean faceShown = false;
   private byte faceTick = 0;
   /**
    * Results of the last scans; solidHit keeps its old value when findBlocker finds nothing, while
    * checkContacts resets the other two first.
    */
   public Sprite solidHit;
   public Sprite pickupHit;
   public Sprite doorHit;
   /**
    * Set when a sub-step of move was snapped back, telling move to call slide.
    */
   private boolean adjusted = false;
   private byte remaining;
   private byte savedStep;

   public Walker(Image image, byte[][] frames, byte[][][] sequences, byte[][] boxes) {
      super(image, frames, sequences, boxes);
      super.type = 64;
      ticksPerFrame = 3;
   }

   public final void loadData(byte[] data) {
      group = data[2];
      // The unit slot is -group - 1, so group -1 fills slot 0 and -2 slot 1; the registration
      // below replaces whatever walker held that slot.
      unitIndex = (byte)(-data[2] - 1);
      hitWidth = 6;
      hitHeight = 6;
      moveSpeed = 4;
      super.hitBottom = 1;
      super.hitLeft = -5;
      hitRight = 5;
      super.hitTop = -6;
      footBottom = 0;
      super.footLeft = -3;
      footRight = 3;
      footTop = -6;
      boundBottom = 0;
      boundLeft = -10;
      boundRight = 10;
      boundTop = -35;
      super.type = 64;
      PartyManager.units[unitIndex] = this;
   }

   public final void showFace(int sequence, int frame) {
      faceSequence = (byte)sequence;
      faceFrame = (byte)frame;
      faceTick = 0;
      faceShown = true;
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      if (faceShown) {
         // faceTick counts up to ticksPerFrame and wraps to 0, so with 3 the first frame lasts 3
         // paints and later ones 4; after the last frame the emote is hidden, and it advances only
         // when paint runs.
         if (faceFrame < GameData.faceSprite.getSequenceLength(faceSequence)) {
            GameData.faceSprite.drawFrameAt(graphics, faceSequence, faceFrame, super.posX - 10, super.posY - 27);
            ++faceTick;
            faceTick = faceTick > GameData.faceSprite.ticksPerFrame ? 0 : faceTick;
            if (faceTick == GameData.faceSprite.ticksPerFrame) {
               ++faceFrame;
            }
         } else {
            faceShown = false;
         }
      }
   }

   public final void updateState() {
   }

   public final void onStart() {
      updateAnimation();
   }

   /**
    * Tests collidesWith at (x, y) against every drawn object: type 2 objects, hidden or not, go to
    * doorHit and visible type 32 or 128 objects to pickupHit; a later match in draw order replaces
    * an earlier one.
    */
   public final boolean checkContacts(int x, int y) {
      GameScene scene = GameScene.getInstance();
      GameData data = GameData.getInstance();
      pickupHit = null;
      doorHit = null;
      boolean found = false;

      for(int index = 0; index < scene.drawCount; ++index) {
         switch(data.objects[scene.drawOrder[index]].type) {
         case 2:
            if (collidesWith(x, y, data.objects[scene.drawOrder[index]])) {
               doorHit = data.objects[scene.drawOrder[index]];
               found = true;
            }
            break;
         case 32:
         case 128:
            if (!data.objects[scene.drawOrder[index]].hidden && collidesWith(x, y, data.objects[scene.drawOrder[index]])) {
               pickupHit = data.objects[scene.drawOrder[index]];
               found = true;
            }
         }
      }

      return found;
   }

   /**
    * Returns at the first visible object of type 8, 32 or 128 whose foot box overlaps the walker's
    * at (x, y), recording it in solidHit.
    */
   private boolean findBlocker(int x, int y) {
      GameScene scene = GameScene.getInstance();
      GameData data = GameData.getInstance();

      for(int index = 0; index < scene.drawCount; ++index) {
         if (!data.objects[scene.drawOrder[index]].hidden) {
            switch(data.objects[scene.drawOrder[index]].type) {
            case 8:
            case 32:
            case 128:
               if (collidesWithFoot(x, y, data.objects[scene.drawOrder[index]])) {
                  solidHit = data.objects[scene.drawOrder[index]];
                  return true;
               }
            }
         }
      }

      return false;
   }

   public final boolean isBlocked(int x, int y) {
      return blockedAt(x, y) || findBlocker(x, y);
   }

   /**
    * Scans every tile under the foot box; flag -2 only reports a hit, while exit flags 9 to 17
    * also clear keys and run ScriptRunner.takeExit. At x 40 the foot spans 37 to 43, which covers
    * column 2 alone.
    */
   public final boolean hitsHazard(int x, int y) {
      int firstCol = x + super.footLeft >> 4;
      int lastCol = x + footRight >> 4;
      int firstRow = y + footTop >> 4;
      int lastRow = y + footBottom >> 4;

      for(int col = firstCol; col <= lastCol; ++col) {
         for(int row = firstRow; row <= lastRow; ++row) {
            byte flag;
            switch(flag = TileMap.getInstance().getFlag(col, row)) {
            case -2:
               return true;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
               GameView.keyState = 0;
               ScriptRunner.getInstance().takeExit(flag);
               return true;
            }
         }
      }

      return false;
   }

   // Flags 1-4 block one edge of a tile, 5-8 two edges; 9-17 push the walker back and run a script.
   private boolean blockedAt(int x, int y) {
      int firstCol = x + super.footLeft >> 4;
      int lastCol = x + footRight >> 4;
      int firstRow = y + footTop >> 4;
      int lastRow = y + footBottom >> 4;

      for(int col = firstCol; col <= lastCol; ++col) {
         for(int row = firstRow; row <= lastRow; ++row) {
            byte flag;
            switch(flag = TileMap.getInstance().getFlag(col, row)) {
            // Flags -2 and 0 block the whole tile.
            case -2:
            case 0:
               return true;
            case 1:
               if (row * 16 > y + footTop) {
                  return true;
               }
               break;
            case 2:
               if (col * 16 > x + super.footLeft) {
                  return true;
               }
               break;
            case 3:
               if (row * 16 + 16 < y + footBottom) {
                  return true;
               }
               break;
            case 4:
               if (col * 16 + 16 < x + footRight) {
                  return true;
               }
               break;
            case 5:
               if (col * 16 > x + super.footLeft || row * 16 > y + footTop) {
                  return true;
               }
               break;
            case 6:
               if (col * 16 > x + super.footLeft || row * 16 + 16 < y + footBottom) {
                  return true;
               }
               break;
            case 7:
               if (row * 16 + 16 < y + footBottom || col * 16 + 16 < x + footRight) {
                  return true;
               }
               break;
            case 8:
               if (col * 16 + 16 < x + footRight || row * 16 > y + footTop) {
                  return true;
               }
               break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
               // After the push back this returns false, so move applies no snap for exit tiles.
               switch(direction) {
               case 0:
                  translate(0, moveSpeed);
                  break;
               case 1:
                  translate(0, -moveSpeed);
                  break;
               case 2:
                  translate(moveSpeed, 0);
                  break;
               case 3:
                  translate(-moveSpeed, 0);
               }

               setActionGroup(4);
               GameView.keyState = 0;
               ScriptRunner.getInstance().takeExit(flag);
               return false;
            }
         }
      }

      return false;
   }

   public final void move() {
      // Each sub-step is at most TileMap.tileWidth so no tile row or column is stepped over; with
      // a width of 16, a speed of 20 runs as 16 then 4.
      savedStep = remaining = moveSpeed;

      while(remaining > 0) {
         moveSpeed = remaining < TileMap.tileWidth ? remaining : TileMap.tileWidth;
         remaining = (byte)(remaining - moveSpeed);
         switch(direction) {
         case 0:
            translate(0, -moveSpeed);
            if (blockedAt(super.posX, super.posY)) {
               // Moves the foot top down to the next tile boundary: foot top 45 gives 61 % 16 =
               // 13, a move of 3, to 48. The added 16 keeps the operand of % non-negative just
               // above zero.
               translate(0, 16 - (footTop + super.posY + 16) % 16);
               adjusted = true;
            }

            if (findBlocker(super.posX, super.posY)) {
               // Puts the walker's hit-box top on the blocker's foot bottom.
               translate(0, solidHit.posY + solidHit.footBottom - super.posY - super.hitTop);
               adjusted = true;
            }
            break;
         case 1:
            translate(0, moveSpeed);
            if (blockedAt(super.posX, super.posY)) {
               // Puts the foot bottom one pixel above the tile boundary: bottom 50 moves by -3 to
               // 47.
               translate(0, -(super.posY + footBottom) % 16 - 1);
               adjusted = true;
            }

            if (findBlocker(super.posX, super.posY)) {
               // Puts the hit-box bottom on the blocker's foot top.
               translate(0, solidHit.posY + solidHit.footTop - super.posY - super.hitBottom);
               adjusted = true;
            }
            break;
         case 2:
            translate(-moveSpeed, 0);
            if (blockedAt(super.posX, super.posY)) {
               // The left and right cases mirror up and down on x, aligning the foot edge to a
               // column boundary or the hit box to the blocker's foot.
               translate(16 - (super.posX + super.footLeft + 16) % 16, 0);
               adjusted = true;
            }

            if (findBlocker(super.posX, super.posY)) {
               translate(solidHit.posX + solidHit.footRight - super.posX - super.hitLeft, 0);
               adjusted = true;
            }
            break;
         case 3:
            translate(moveSpeed, 0);
            if (blockedAt(super.posX, super.posY)) {
               translate(-(super.posX + footRight) % 16 - 1, 0);
               adjusted = true;
            }

            if (findBlocker(super.posX, super.posY)) {
               translate(solidHit.posX + solidHit.footLeft - super.posX - hitRight, 0);
               adjusted = true;
            }
         }

         if (adjusted) {
            slide();
            adjusted = false;
         }
      }

      // Restores the full speed that the sub-steps overwrote.
      moveSpeed = savedStep;
   }

   // After bumping into something, look sideways for a free path and nudge toward it.
   private void slide() {
      // A side is dropped once its sideways spot is blocked; a side wins when that spot is free
      // and one moveSpeed forward from it is free too, and the nudge is capped at moveSpeed. At
      // offset 0 both sides probe the same spot and plus is tried first.
      boolean tryPlus = true;
      boolean tryMinus = true;
      int offset = 0;
      switch(direction) {
      case 0:
         offset = 0;

         while(true) {
            if (offset >= probeLength) {
               return;
            }

            if (tryPlus) {
               if (isBlocked(super.posX + offset, super.posY)) {
                  tryPlus = false;
               } else if (!isBlocked(super.posX + offset, super.posY - moveSpeed)) {
                  translate(offset > moveSpeed ? moveSpeed : offset, 0);
                  return;
               }
            }

            if (tryMinus) {
               if (isBlocked(super.posX - offset, super.posY)) {
                  tryMinus = false;
               } else if (!isBlocked(super.posX - offset, super.posY - moveSpeed)) {
                  translate(offset > moveSpeed ? -moveSpeed : -offset, 0);
                  return;
               }
            }

            // Makes the last probe land at probeLength - 1: with hitWidth 6 and probeLength 20 the
            // offsets tried are 0, 6, 12, 18 and 19.
            if (offset > probeLength - hitWidth - 1 && offset < probeLength - 1) {
               offset = probeLength - hitWidth - 1;
            }

            offset += hitWidth;
         }
      case 1:
         offset = 0;

         while(true) {
            if (offset >= probeLength) {
               return;
            }

            if (tryPlus) {
               if (isBlocked(super.posX + offset, super.posY)) {
                  tryPlus = false;
               } else if (!isBlocked(super.posX + offset, super.posY + moveSpeed)) {
                  translate(offset > moveSpeed ? moveSpeed : offset, 0);
                  return;
               }
            }

            if (tryMinus) {
               if (isBlocked(super.posX - offset, super.posY)) {
                  tryMinus = false;
               } else if (!isBlocked(super.posX - offset, super.posY + moveSpeed)) {
                  translate(offset > moveSpeed ? -moveSpeed : -offset, 0);
                  return;
               }
            }

            if (offset > probeLength - hitWidth - 1 && offset < probeLength - 1) {
               offset = probeLength - hitWidth - 1;
            }

            offset += hitWidth;
         }
      // Left and right motion search up and down instead, stepping by hitHeight.
      case 2:
         offset = 0;

         while(true) {
            if (offset >= probeLength) {
               return;
            }

            if (tryPlus) {
               if (isBlocked(super.posX, super.posY + offset)) {
                  tryPlus = false;
               } else if (!isBlocked(super.posX - moveSpeed, super.posY + offset)) {
                  translate(0, offset > moveSpeed ? moveSpeed : offset);
                  return;
               }
            }

            if (tryMinus) {
               if (isBlocked(super.posX, super.posY - offset)) {
                  tryMinus = false;
               } else if (!isBlocked(super.posX - moveSpeed, super.posY - offset)) {
                  translate(0, offset > moveSpeed ? -moveSpeed : -offset);
                  return;
               }
            }

            if (offset > probeLength - hitHeight - 1 && offset < probeLength - 1) {
               offset = probeLength - hitHeight - 1;
            }

            offset += hitHeight;
         }
      case 3:
         offset = 0;

         while(true) {
            if (offset >= probeLength) {
               return;
            }

            if (tryPlus) {
               if (isBlocked(super.posX, super.posY + offset)) {
                  tryPlus = false;
               } else if (!isBlocked(super.posX + moveSpeed, super.posY + offset)) {
                  translate(0, offset > moveSpeed ? moveSpeed : offset);
                  return;
               }
            }

            if (tryMinus) {
               if (isBlocked(super.posX, super.posY - offset)) {
                  tryMinus = false;
               } else if (!isBlocked(super.posX + moveSpeed, super.posY - offset)) {
                  translate(0, offset > moveSpeed ? -moveSpeed : -offset);
                  return;
               }
            }

            if (offset > probeLength - hitHeight - 1 && offset < probeLength - 1) {
               offset = probeLength - hitHeight - 1;
            }

            offset += hitHeight;
         }
      default:
      }
   }
}
