/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which Nokia phones have and no served package gives:
 * the polygon fill with an alpha colour, drawn on the MIDP Graphics row by row with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Fills the polygon of the n points (xs[xOffset + i], ys[yOffset + i]) with the colour argb, alpha included. */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        int[] crossings = new int[n];
        for (int y = top; y < bottom; y++) {
            int count = 0;
            for (int i = 0; i < n; i++) {
                int x1 = xs[xOffset + i], y1 = ys[yOffset + i];
                int x2 = xs[xOffset + (i + 1) % n], y2 = ys[yOffset + (i + 1) % n];
                if ((y1 <= y) != (y2 <= y)) {
                    crossings[count++] = x1 + (int) ((long) (y - y1) * (x2 - x1) / (y2 - y1));
                }
            }
            java.util.Arrays.sort(crossings, 0, count);
            for (int i = 0; i + 1 < count; i += 2) {
                int width = crossings[i + 1] - crossings[i];
                if (width > 0) {
                    int[] row = new int[width];
                    java.util.Arrays.fill(row, argb);
                    g.drawRGB(row, 0, width, crossings[i], y, width, 1, true);
                }
            }
        }
    }
}
