package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The engine: resources, keys, painting, the title screen, and the state the game keeps between worlds. */
public class Session {

    /** How many text files there can be (texts[i] is /text/i.txt, null where there is none). */
    private static final int TEXT_COUNT = 64;

    boolean active, paused, restoring, musicEnabled, optionEnabled;
    int mode, musicMode, scrollMax, scrollPos, frameCount;
    byte gameMode, sceneIndex, sceneStep;
    int[] mapTypes, globalScript;
    short[][][] sprites;
    Vector layout, cursorImage, menuSprite, uiImages, largeFont, smallFont;
    Vector unitTable, frameTable, textData, textTable, consumables, recipeData, taskTable;
    String[] texts, globalStrings;
    byte[] purchaseStates, purchaseTimers, sceneFlags, flags;

    /** The Canvas that shows the game (set by GameScreen). */
    GameScreen canvas;
    private Image buffer;
    /** The latched key: the key held down, kept until a frame has seen it after its release. */
    private int key;
    private boolean released;
    /** The phase to return to when an interruption ends. */
    private byte resumeState;
    /** The title menu: its rows (text 0) and the chosen one. */
    private String[] titleRows;
    byte choice;

    /** Loads what every screen needs and shows the title; the loop calls it once. */
    void init() {
        GameUtil.screenWidth = (short) canvas.getWidth();
        GameUtil.screenHeight = (short) canvas.getHeight();
        GameUtil.font = Font.getDefaultFont();
        GameUtil.lineHeight = GameUtil.font.getHeight() + 2;
        GameUtil.barHeight = GameUtil.lineHeight;
        buffer = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
        texts = new String[TEXT_COUNT];
        for (int i = 0; i < TEXT_COUNT; i++) {
            texts[i] = GameUtil.loadText("/text/" + i + ".txt");
        }
        titleRows = GameUtil.split(texts[0], '\n');
        GameUtil.screenState = 100;
        flush();
    }

    void keyPressed(int keyCode) {
        key = keyCode;
        released = false;
    }

    void keyReleased(int keyCode) {
        released = true;
    }

    /** The latched key (0: none); reading it does not use it up. */
    int getKey() {
        return key;
    }

    /** Forgets the latched key and shows the screen as it is now (scripted moves call it each step). */
    void resetKeys() {
        released = false;
        flush();
    }

    /** Shows the screen as it is now; the key it answered is used up. */
    void flush() {
        key = 0;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** One frame of the engine. */
    void tick() {
        if (GameUtil.screenState == 100) {
            int pressed = getKey();
            if (pressed != 0) {
                choice = (byte) GameUtil.wrapIndex(choice, titleRows.length, pressed, 6);
                if (pressed == -5 || pressed == 53 || pressed == -6) {
                    choose(choice);
                }
                flush();
            }
        }
        if (released) {
            key = 0;
            released = false;
        }
    }

    /** The title's rows: new game, continue, exit. */
    private void choose(int row) {
        if (row == 2) {
            active = false;
            CatMID.exit();
        }
    }

    void paint(Graphics screen) {
        Graphics g = buffer.getGraphics();
        g.setFont(GameUtil.font);
        if (GameUtil.screenState == 100) {
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            int top = GameUtil.screenHeight / 2 - titleRows.length * GameUtil.lineHeight;
            for (int i = 0; i < titleRows.length; i++) {
                int y = top + i * GameUtil.lineHeight * 2;
                if (i == choice) {
                    g.setColor(0x542323);
                    g.fillRect(GameUtil.screenWidth / 2 - 50, y - 2, 100, GameUtil.lineHeight + 2);
                }
                GameUtil.drawText(titleRows[i], GameUtil.screenWidth / 2, y, g, i == choice ? 0xFFFF00 : 0xFFFFFF, 0, 17);
            }
        }
        screen.drawImage(buffer, 0, 0, 20);
    }

    /** An interruption (a call, the phone's pause): the game stands still in phase 102. */
    void hideNotify() {
        if (GameUtil.screenState != 102) {
            resumeState = GameUtil.screenState;
            GameUtil.screenState = 102;
        }
    }

    /** The interruption is over: back to where it was. */
    void showNotify() {
        GameUtil.screenState = resumeState;
        flush();
    }

    short[] layoutPosition(short[] out, Vector sheet, int cx, int cy, int group, int part) { return null; }
    void drawImage(Graphics g, Vector sheet, int x, int y, int group, int part, short[] clip) { }
    void drawSprite(Graphics g, short[] frames, int x, int y, int tick, int flags, short[] clip, int w, int h) { }
    void drawTile(Graphics g, short frameId, int x, int y, short[] clip, int flags, int w, int h) { }
    void drawBox(Graphics g, int x, int y, int w, int h, int rgb, int cw, int ch, int style, int a, int b) { }
    void drawText(Graphics g, int x, int y, String s, boolean b, short[] clip, int group, int advance) { }
    void drawText(Graphics g, Vector font, int x, int y, int tick, String s, short[] clip, int mode) { }
    int unpack(short frameId) { return 0; }
    int lookup(int box) { return 0; }
    void computeBounds(int x, int y, short frameId, short[] out, int flags) { }
    void setStates(int slot, int image) { }
    void setCell(int track, int loops) { }
    void finishLoading() { }
    void returnToMenu() { }
    void setActive(boolean b) { }
    String getText(int text, int line) { return null; }
    boolean canMove(int option, int arg) { return false; }
}
