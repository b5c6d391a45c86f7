import javax.microedition.lcdui.Image;

/**
 * A sprite built from a named sheet, "/n/<name>.hy" plus its image: battle units, the battle
 * menus, the emote balloons, the flyer and the map's corner icon.
 */
public final class Stage extends Sprite {
    public Stage(Image image, byte[][] frameRects, byte[][][] frameParts, byte[][] sequences) {
        super(image, frameRects, frameParts, sequences);
        type = 4;
    }

    public static Stage loadStage(String name) {
        return GameData.getInstance().loadSpriteSheet(name);
    }

    public final void loadData(byte[] data) {
    }

    public final void updateState() {
    }

    public final void onStart() {
        updateAnimation();
    }
}
