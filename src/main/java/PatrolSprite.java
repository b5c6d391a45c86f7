import javax.microedition.lcdui.Image;

/**
 * A map enemy that walks back and forth; touching the party leader on foot starts a random
 * battle. Info bytes: [2] the first walking direction (0 up, 1 down, 2 left, 3 right), [3] the
 * number of frames before it turns. Script op 63 switches all of them on and off through disabled.
 */
public final class PatrolSprite extends Sprite {
    public boolean disabled = false;
    private byte range;
    private byte walked = 0;

    public PatrolSprite(Image image, byte[][] frameRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, frameRects, frameParts, sequences);
        type = 16;
        ticksPerFrame = 3;
        moveSpeed = 2;
    }

    public final void loadData(byte[] data) {
        range = data[3];
        boundBottom = 0;
        boundLeft = -12;
        boundRight = 12;
        boundTop = -24;
        type = 16;
        selectAnimation(5, data[2]);
    }

    public final void updateState() {
        if (disabled || hidden) {
            return;
        }
        if (++walked > range) {
            walked = 0;
            selectAnimation(5, direction ^ 1);
        }
        switch (direction) {
            case 0:
                translate(0, -moveSpeed);
                break;
            case 1:
                translate(0, moveSpeed);
                break;
            case 2:
                translate(-moveSpeed, 0);
                break;
            case 3:
                translate(moveSpeed, 0);
        }
        Walker leader = PartyManager.units[PartyManager.activeUnit];
        if (!PartyManager.flying && leader.collidesWith(leader.posX, leader.posY, this)) {
            // A beaten enemy is gone until the level is entered again.
            hidden = true;
            GameView.keyState = 0;
            GameScene.getInstance().startRandomBattle();
        }
    }

    public final void onStart() {
        updateAnimation();
    }
}
