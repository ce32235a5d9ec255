/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which Nokia phones have and no served package gives:
 * only the member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
