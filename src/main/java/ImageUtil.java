import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Image loading and the small number helpers shared by the loaders, the scripts and the battle.
 */
public final class ImageUtil {
    private static final Random random = new Random();

    private ImageUtil() {
    }

    // Every image ships as a PNG named like its resource path.
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    // A whole number from min to max, both included.
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    // A stat at a level: the base value plus the growth for every level.
    public static short statAtLevel(int base, int growth, int level) {
        return offsetOf(base, growth, level);
    }

    public static short offsetOf(int base, int growth, int level) {
        return (short) (base + growth * level);
    }

    // Two script bytes, high then low, read as one signed 16-bit value.
    public static int combineBytes(byte high, byte low) {
        return (short) ((high << 8) | (low & 0xFF));
    }

    // Bits 6 and 7 of a tile byte flip the tile horizontally and vertically (Nokia manipulations).
    public static int tileFlipTransform(byte raw) {
        return (raw & 0xC0) << 7;
    }
}
