/*
 * Computes fixed layout values once at class load: the small system font, its line height and half
 * height for vertical centring, the width of a CJK glyph for text columns, and a colour palette.
 */
import javax.microedition.lcdui.Font;

public final class Layout {
    public static final int[] palette = new int[]{10957058, 14643968, 170341, 1829708, 1265626, 2792441};
    public static final Font font;
    public static final byte charHeight;
    public static final byte charWidth;
    public static final byte halfCharHeight;

    static {
        Font.getDefaultFont();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        charHeight = (byte) font.getHeight();
        // Measures a full-width glyph so the column counts in TextPanel fit CJK text.
        charWidth = (byte) font.charWidth('我');
        halfCharHeight = (byte) (charHeight >> 1);
    }
}
