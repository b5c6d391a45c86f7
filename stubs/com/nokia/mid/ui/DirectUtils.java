/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectUtils), which no registry serves: hands out a
 * DirectGraphics that draws flipped images through MIDP 2 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Only the two flip bits of manipulation are read, so this stub ignores the
                // rotation values that Nokia's DirectGraphics also accepts there.
                switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case FLIP_HORIZONTAL | FLIP_VERTICAL:
                        transform = Sprite.TRANS_ROT180;
                        break;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
