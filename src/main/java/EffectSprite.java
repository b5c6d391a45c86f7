import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectSprite extends Sprite {
    private byte targetX = 0;
    private byte targetY = 0;
    private boolean active = false;
    private byte frameTimer = 0;

    public EffectSprite(Image image, byte[][] frameTable, byte[][][] sequenceTable, byte[][] boxTable) {
        super(image, frameTable, sequenceTable, boxTable);
        this.type = 32;
    }

    public final void loadData(byte[] data) {
        this.group = data[2];
        this.hitBottom = 4;
        this.hitLeft = -12;
        this.hitRight = 12;
        this.hitTop = -12;
        this.altHitBottom = 0;
        this.altHitLeft = -8;
        super.altHitRight = 8;
        super.altHitTop = -8;
        super.boundBottom = 8;
        super.boundRight = -16;
        boundLeft = 16;
        boundTop = -16;
        this.type = 32;
        super.ticksPerFrame = 2;
    }

    public final void updateState() {
    }

    public final void onStart() {
        this.updateAnimation();
    }

    public final void onHit(int sequence, int frame) {
        this.targetX = (byte) sequence;
        this.targetY = (byte) frame;
        this.frameTimer = 0;
        this.active = true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.active) {
            if (this.targetY < GameData.faceSprite.getSequenceLength(this.targetX)) {
                GameData.faceSprite.drawFrameAt(g, this.targetX, this.targetY, this.posX - 10, this.posY - 27);
                this.frameTimer = ++this.frameTimer > GameData.faceSprite.ticksPerFrame ? 0 : this.frameTimer;
                if (this.frameTimer == GameData.faceSprite.ticksPerFrame) {
                    ++this.targetY;
                }
            } else {
                this.active = false;
            }
        }

    }
}
