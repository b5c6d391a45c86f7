/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves: only the
 * flipped image drawing the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
