package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen Canvas: it hands keys, painting and visibility to the engine. */
final class GameScreen extends Canvas {

    private final CatMID midlet;
    final Session session;

    GameScreen(CatMID midlet, Session session) {
        this.midlet = midlet;
        this.session = session;
        setFullScreenMode(true);
        session.canvas = this;
    }

    protected void keyPressed(int keyCode) {
        session.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        session.keyReleased(keyCode);
    }

    protected void paint(Graphics g) {
        session.paint(g);
    }

    protected void hideNotify() {
        midlet.pauseGame();
    }

    protected void showNotify() {
        midlet.resumeGame();
    }
}
