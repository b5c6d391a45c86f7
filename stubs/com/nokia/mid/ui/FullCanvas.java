/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no registry serves: a MIDP 2
 * Canvas that covers the whole screen. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
