/*
 * A map sprite with fixed collision boxes that can play a short face animation above itself:
 * showFace picks a sequence of the shared face sprite, and each paint then draws and advances it
 * until the sequence runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectSprite extends Sprite {
    private byte faceSequence = 0;
    private byte faceFrame = 0;
    private boolean faceShown = false;
    private byte faceTick = 0;

    public EffectSprite(Image image, byte[][] frameTable, byte[][][] sequenceTable, byte[][] boxTable) {
        super(image, frameTable, sequenceTable, boxTable);
        this.type = 32;
    }

    /**
     * Only byte 2 of data is read; all boxes are fixed offsets from the position, e.g. the hit box
     * spans x -12..12 and y -12..4.
     */
    public final void loadData(byte[] data) {
        this.group = data[2];
        this.hitBottom = 4;
        this.hitLeft = -12;
        this.hitRight = 12;
        this.hitTop = -12;
        this.footBottom = 0;
        this.footLeft = -8;
        super.footRight = 8;
        super.footTop = -8;
        super.boundBottom = 8;
        super.boundLeft = -16;
        boundRight = 16;
        boundTop = -16;
        this.type = 32;
        super.ticksPerFrame = 2;
    }

    public final void updateState() {
    }

    public final void onStart() {
        this.updateAnimation();
    }

    public final void showFace(int sequence, int frame) {
        this.faceSequence = (byte) sequence;
        this.faceFrame = (byte) frame;
        this.faceTick = 0;
        this.faceShown = true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.faceShown) {
            if (this.faceFrame < GameData.faceSprite.getSequenceLength(this.faceSequence)) {
                GameData.faceSprite.drawFrameAt(g, this.faceSequence, this.faceFrame, this.posX - 10, this.posY - 27);
                // The tick counts up and wraps to 0 past ticksPerFrame, and the frame advances
                // when it equals ticksPerFrame, so with 2 the first frame lasts 2 paints and each
                // later one 3.
                this.faceTick = ++this.faceTick > GameData.faceSprite.ticksPerFrame ? 0 : this.faceTick;
                if (this.faceTick == GameData.faceSprite.ticksPerFrame) {
                    ++this.faceFrame;
                }
            } else {
                this.faceShown = false;
            }
        }

    }
}
