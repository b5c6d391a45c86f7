/*
 * Base class for map objects that draw themselves from shared sprite data. sequences hold frame
 * ids for each animation; each frame id names a list of parts in frameParts, and each part points
 * at a source rectangle in frameRects, with a flip mode and an offset. init copies the position
 * and flag bits, then lets the subclass read its own bytes through loadData, and updateAnimation
 * steps the frame under ticksPerFrame. The draw methods differ in which frame they draw and
 * whether they subtract the camera offset. create builds a subclass instance that shares the same
 * image and arrays, and boxes relative to the position drive the visibility and collision tests.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
  /**
   * Subclass code, set in each constructor; create switches on it.
   */
  public short type;
  public int frame;
  public int posX;
  public int posY;
  public int sequence;
  public boolean hidden = false;
  /**
   * Each rectangle holds height, width, source x and source y. Source coordinates are read
   * unsigned (0 to 255), while width and height are read as signed bytes.
   */
  private byte[][] frameRects;
  /**
   * frameParts[frame][part] holds the rectangle index, the flip mode and signed x and y offsets
   * from the sprite position.
   */
  private byte[][][] frameParts;
  /**
   * sequences[seq][i] is a frame id, read unsigned, so up to 256 frames can be addressed.
   */
  public byte[][] sequences;
  private Image image;
  /**
   * Box relative to the position, used by isOnScreen and as the target box in collidesWith.
   */
  public short boundTop;
  public short boundLeft;
  public short boundRight;
  public short boundBottom;
  /**
   * Box of this sprite when it is the one being tested in collidesWith and collidesWithFoot.
   */
  public short hitBottom = 0;
  public short hitLeft = -6;
  public short hitRight = 6;
  public short hitTop = -6;
  /**
   * Target box for collidesWithFoot.
   */
  public short footBottom = 0;
  public short footLeft = -6;
  public short footRight = 6;
  public short footTop = -6;
  /**
   * These match the default hit box: 6 - (-6) = 12 wide and 0 - (-6) = 6 high.
   */
  public short hitWidth = 12;
  public short hitHeight = 6;
  public byte direction;
  public byte actionGroup;
  public byte moveSpeed = 4;
  public boolean collidable;
  public boolean pinned;
  public boolean pushable;
  public boolean solidBody;
  public boolean bouncing;
  public boolean destructible;
  public byte group;
  public int spawnIndex;
  /**
   * Number of updateAnimation calls per frame step; 1 steps on every call.
   */
  public byte ticksPerFrame = 1;
  private byte tickCounter = 0;

  public Sprite(Image image, byte[][] frameRects, byte[][][] frameParts, byte[][] sequences)
  {
    this.image = image;
    this.frameRects = frameRects;
    this.frameParts = frameParts;
    this.sequences = sequences;
  }

  public final int getSequenceLength(int seq)
  {
    return this.sequences[seq].length;
  }

  public final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }

  /**
   * flags[0] is the starting sequence, and bits 0x2 to 0x80 of flags[1] set the booleans. The
   * whole array then goes to loadData, so subclasses read from index 2 on. frame is left
   * unchanged.
   */
  public final void init(int spawnIndex, short[] pos, byte[] flags)
  {
    setPosition(pos[0], pos[1]);
    this.sequence = flags[0];
    this.collidable = ((flags[1] & 0x2) != 0);
    this.hidden = ((flags[1] & 0x4) != 0);
    this.pinned = ((flags[1] & 0x8) != 0);
    this.pushable = ((flags[1] & 0x10) != 0);
    this.solidBody = ((flags[1] & 0x20) != 0);
    this.bouncing = ((flags[1] & 0x40) != 0);
    this.destructible = ((flags[1] & 0x80) != 0);
    loadData(flags);
    this.spawnIndex = spawnIndex;
  }

  public abstract void loadData(byte[] data);

  public final void translate(int dx, int dy)
  {
    this.posX += dx;
    this.posY += dy;
  }

  public final void setFrame(int frame)
  {
    this.frame = frame;
    this.tickCounter = 0;
  }

  /**
   * With ticksPerFrame 3, the frame steps on every third call. If frame lies past the end of the
   * current sequence, as it can after setAnimation, the step is forced at once and frame wraps to
   * 0.
   */
  public final void updateAnimation()
  {
    this.tickCounter = ((byte)(this.tickCounter + 1));
    if (this.frame >= this.sequences[this.sequence].length)
      this.tickCounter = this.ticksPerFrame;
    if (this.tickCounter >= this.ticksPerFrame)
    {
      this.tickCounter = 0;
      advanceFrame();
    }
  }

  public final void setSequence(int seq)
  {
    this.sequence = seq;
    this.frame = 0;
    this.tickCounter = 0;
  }

  /**
   * Returns true on the last frame or beyond, for example frame 3 or more of a 4-frame sequence.
   */
  public final boolean isAtEnd()
  {
    if (this.frame >= this.sequences[this.sequence].length - 1)
      return true;
    return false;
  }

  /**
   * Sequences 0 to 3 are directions 0 to 3 in group 4, and 4 to 7 are the same directions in group
   * 5. Any other value changes only the sequence. frame and tickCounter are not reset.
   */
  public final void setAnimation(int anim)
  {
    this.sequence = anim;
    switch (this.sequence)
    {
    case 0:
      this.direction = 0;
      this.actionGroup = 4;
      return;
    case 1:
      this.direction = 1;
      this.actionGroup = 4;
      return;
    case 2:
      this.direction = 2;
      this.actionGroup = 4;
      return;
    case 3:
      this.direction = 3;
      this.actionGroup = 4;
      return;
    case 4:
      this.direction = 0;
      this.actionGroup = 5;
      return;
    case 5:
      this.direction = 1;
      this.actionGroup = 5;
      return;
    case 6:
      this.direction = 2;
      this.actionGroup = 5;
      return;
    case 7:
      this.direction = 3;
      this.actionGroup = 5;
    }
  }

  public final void setDirection(int dir)
  {
    selectAnimation(this.actionGroup, dir);
  }

  /**
   * Keeps the current direction; for example, direction 2 followed by setActionGroup(5) selects
   * sequence 6.
   */
  public final void setActionGroup(int group)
  {
    selectAnimation(group, this.direction);
  }

  /**
   * Inverse of setAnimation: group 4 picks sequence dir and group 5 picks dir + 4. Any other group
   * or direction changes nothing.
   */
  public final void selectAnimation(int group, int dir)
  {
    switch (dir)
    {
    case 0:
      switch (group)
      {
      case 4:
        setAnimation(0);
        break;
      case 5:
        setAnimation(4);
      }
      break;
    case 1:
      switch (group)
      {
      case 4:
        setAnimation(1);
        break;
      case 5:
        setAnimation(5);
      }
      break;
    case 2:
      switch (group)
      {
      case 4:
        setAnimation(2);
        break;
      case 5:
        setAnimation(6);
      }
      break;
    case 3:
      switch (group)
      {
      case 4:
        setAnimation(3);
        break;
      case 5:
        setAnimation(7);
      }
    }
  }

  public final void advanceFrame()
  {
    // Wraps to 0 once frame reaches the sequence length.
    this.frame = (++this.frame >= this.sequences[this.sequence].length ? 0 : this.frame);
  }

  public void showFace(int sequence, int frame)
  {
  }

  // Part flip modes: 1 = vertical, 2 = horizontal, 3 = both;
  // a flipped part is shifted back by its height and/or width.
  public final void drawFrameAt(Graphics graphics, int seq, int frameIndex, int x, int y)
  {
    // Draws frameIndex of sequence seq at the given point rather than at posX/posY, minus the
    // camera offset, and does not check hidden.
    int frameId = this.sequences[seq][frameIndex] & 0xFF;
    // flip carries over between parts, so a mode outside 0 to 3 keeps the previous part's value
    // and applies no offset.
    int flip = 0;
    for (int p = 0; p < this.frameParts[frameId].length; p++)
    {
      int px = x + this.frameParts[frameId][p][2] - GameScene.cameraX;
      int py = y + this.frameParts[frameId][p][3] - GameScene.cameraY;
      switch (this.frameParts[frameId][p][1])
      {
      case 0:
        flip = 0;
        break;
      case 1:
        flip = DirectGraphics.FLIP_VERTICAL;
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
        break;
      case 2:
        flip = DirectGraphics.FLIP_HORIZONTAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        break;
      case 3:
        flip = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
      }
      // The rectangle fields are reordered into drawFrame's source x, source y, width and height.
      GraphicsUtil.drawFrame(graphics, this.image, this.frameRects[this.frameParts[frameId][p][0]][2] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][3] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][1], this.frameRects[this.frameParts[frameId][p][0]][0], flip, px, py);
    }
  }

  /**
   * Draws the current frame at the sprite position minus the camera. Subclasses may override it,
   * and hidden is not checked here.
   */
  public void paint(Graphics graphics)
  {
    int frameId = this.sequences[this.sequence][this.frame] & 0xFF;
    int flip = 0;
    for (int p = 0; p < this.frameParts[frameId].length; p++)
    {
      int px = this.posX + this.frameParts[frameId][p][2] - GameScene.cameraX;
      int py = this.posY + this.frameParts[frameId][p][3] - GameScene.cameraY;
      switch (this.frameParts[frameId][p][1])
      {
      case 0:
        flip = 0;
        break;
      case 1:
        flip = DirectGraphics.FLIP_VERTICAL;
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
        break;
      case 2:
        flip = DirectGraphics.FLIP_HORIZONTAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        break;
      case 3:
        flip = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
      }
      GraphicsUtil.drawFrame(graphics, this.image, this.frameRects[this.frameParts[frameId][p][0]][2] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][3] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][1], this.frameRects[this.frameParts[frameId][p][0]][0], flip, px, py);
    }
  }

  /**
   * Type 2 gives StaticSprite, 8 Monster, 16 PatrolSprite, 32 EffectSprite and 64 Walker. Type 128
   * falls out of the switch and gives Item, while 4 or any other code gives Stage. The copy shares
   * src's image and arrays but keeps none of its position or flags, so init must follow.
   */
  public static Sprite create(Sprite src)
  {
    switch (src.type)
    {
    case 4:
    default:
      return new Stage(src.image, src.frameRects, src.frameParts, src.sequences);
    case 2:
      return new StaticSprite(src.image, src.frameRects, src.frameParts, src.sequences);
    case 8:
      return new Monster(src.image, src.frameRects, src.frameParts, src.sequences);
    case 16:
      return new PatrolSprite(src.image, src.frameRects, src.frameParts, src.sequences);
    case 32:
      return new EffectSprite(src.image, src.frameRects, src.frameParts, src.sequences);
    case 64:
      return new Walker(src.image, src.frameRects, src.frameParts, src.sequences);
    case 128:
    }
    return new Item(src.image, src.frameRects, src.frameParts, src.sequences);
  }

  /**
   * Hidden sprites count only if they are collidable. The bounds box must overlap the 240 by 320
   * view strictly. For example, with boundLeft -6, posX 250 and cameraX 0, the left edge 244 is
   * not below 240, so the sprite is off screen.
   */
  public boolean isOnScreen()
  {
    if ((this.hidden) && (!this.collidable))
      return false;
    if ((this.boundRight + this.posX > GameScene.cameraX) && (this.boundLeft + this.posX < GameScene.cameraX + 240) && (this.boundTop + this.posY < GameScene.cameraY + 320) && (this.boundBottom + this.posY > GameScene.cameraY))
    {
      return true;
    }
    return false;
  }

  public final void setVisible(boolean visible)
  {
    this.hidden = (!visible);
  }

  /**
   * Places this sprite's hit box at (x, y), a trial position rather than posX/posY, and tests it
   * against other's bounds box. Boxes that only share an edge do not collide. For example, hitLeft
   * -6 and hitRight 6 at x 100 span 94 to 106.
   */
  public final boolean collidesWith(int x, int y, Sprite other)
  {
    if ((this.hitTop + y < other.boundBottom + other.posY) && (this.hitBottom + y > other.boundTop + other.posY) && (this.hitLeft + x < other.boundRight + other.posX) && (this.hitRight + x > other.boundLeft + other.posX))
    {
      return true;
    }
    return false;
  }

  /**
   * Same test, but against other's foot box.
   */
  public final boolean collidesWithFoot(int x, int y, Sprite other)
  {
    if ((this.hitTop + y < other.footBottom + other.posY) && (this.hitBottom + y > other.footTop + other.posY) && (this.hitLeft + x < other.footRight + other.posX) && (this.hitRight + x > other.footLeft + other.posX))
    {
      return true;
    }
    return false;
  }

  public abstract void updateState();

  public abstract void onStart();

  /**
   * Unlike paint, draws in world coordinates with no camera subtraction and skips hidden sprites.
   */
  public final void paintWorld(Graphics graphics)
  {
    if (this.hidden)
      return;
    int frameId = this.sequences[this.sequence][this.frame] & 0xFF;
    int flip = 0;
    for (int p = 0; p < this.frameParts[frameId].length; p++)
    {
      int px = this.posX + this.frameParts[frameId][p][2];
      int py = this.posY + this.frameParts[frameId][p][3];
      switch (this.frameParts[frameId][p][1])
      {
      case 0:
        flip = 0;
        break;
      case 1:
        flip = DirectGraphics.FLIP_VERTICAL;
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
        break;
      case 2:
        flip = DirectGraphics.FLIP_HORIZONTAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        break;
      case 3:
        flip = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
      }
      GraphicsUtil.drawFrame(graphics, this.image, this.frameRects[this.frameParts[frameId][p][0]][2] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][3] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][1], this.frameRects[this.frameParts[frameId][p][0]][0], flip, px, py);
    }
  }

  /**
   * Clears only this sprite's references; sprites made from it by create still hold the arrays.
   * Drawing or animating afterwards dereferences null.
   */
  public final void release()
  {
    this.frameRects = null;
    this.frameParts = null;
    this.sequences = null;
    this.image = null;
  }

  /**
   * Works like paintWorld but for any sequence and frame index.
   */
  public final void drawSequenceFrame(Graphics graphics, int seq, int frameIndex)
  {
    if (this.hidden)
      return;
    int frameId = this.sequences[seq][frameIndex] & 0xFF;
    int flip = 0;
    for (int p = 0; p < this.frameParts[frameId].length; p++)
    {
      int px = this.posX + this.frameParts[frameId][p][2];
      int py = this.posY + this.frameParts[frameId][p][3];
      switch (this.frameParts[frameId][p][1])
      {
      case 0:
        flip = 0;
        break;
      case 1:
        flip = DirectGraphics.FLIP_VERTICAL;
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
        break;
      case 2:
        flip = DirectGraphics.FLIP_HORIZONTAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        break;
      case 3:
        flip = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
        px -= this.frameRects[this.frameParts[frameId][p][0]][1];
        py -= this.frameRects[this.frameParts[frameId][p][0]][0];
      }
      GraphicsUtil.drawFrame(graphics, this.image, this.frameRects[this.frameParts[frameId][p][0]][2] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][3] & 0xFF, this.frameRects[this.frameParts[frameId][p][0]][1], this.frameRects[this.frameParts[frameId][p][0]][0], flip, px, py);
    }
  }
}
