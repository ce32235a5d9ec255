/*
 * Full-screen Canvas that forwards key presses, releases and painting to its Session; hiding and
 * showing go to the MIDlet's pause and resume instead.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen Canvas: it hands keys, painting and visibility to the engine. */
final class GameScreen extends Canvas {

    private final CatMID midlet;
    final Session engine;

    GameScreen(CatMID midlet, Session session) {
        this.midlet = midlet;
        this.engine = session;
        setFullScreenMode(true);
        // Session.init reads the screen size from this canvas and flush repaints it, so this link
        // must exist before the game loop starts.
        session.canvas = this;
    }

    protected void keyPressed(int keyCode) {
        engine.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        engine.keyReleased(keyCode);
    }

    protected void paint(Graphics g) {
        engine.paint(g);
    }

    protected void hideNotify() {
        midlet.pauseGame();
    }

    protected void showNotify() {
        midlet.resumeGame();
    }
}
