/*
 * Invisible sprite that has only a box. loadData forces hidden whatever init read from the flags,
 * then reads the group from byte 2 and the bottom, left, right and top bounds from byte pairs 3 to
 * 10. paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StaticSprite extends Sprite
{
  public StaticSprite(Image image, byte[][] frameRects, byte[][][] frameParts, byte[][] sequences)
  {
    super(image, frameRects, frameParts, sequences);
    this.type = 2;
  }

  public final void loadData(byte[] data)
  {
    this.hidden = true;
    this.group = data[2];
    this.boundBottom = ((short)ImageUtil.combineBytes(data[3], data[4]));
    this.boundLeft = ((short)ImageUtil.combineBytes(data[5], data[6]));
    this.boundRight = ((short)ImageUtil.combineBytes(data[7], data[8]));
    this.boundTop = ((short)ImageUtil.combineBytes(data[9], data[10]));
  }

  public final void updateState()
  {
  }

  public final void onStart()
  {
  }

  public final void paint(Graphics graphics)
  {
  }
}
