package jdev;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The engine: resources, keys, painting, the title screen, and the state the game keeps between worlds. */
public class Session {

    /** How many text files there can be (texts[i] is /text/i.txt, null where there is none). */
    private static final int TEXT_COUNT = 64;
    /** How many levels there can be: a script names a level in 6 bits. */
    private static final int LEVEL_COUNT = 64;

    boolean active, paused, restoring, musicEnabled, optionEnabled;
    int returnSection, musicMode, scrollMax, scrollPos, frameCount;
    byte gameMode, musicTrack, musicLoops;
    int[] spriteTypes, globalScript;
    short[][][] sprites;
    Vector layout, cursorImage, menuSprite, uiImages, largeFont, smallFont;
    AutoWalker saveScreen;
    Vector unitTable, frameTable, skillTable, itemTable, materialTable, recipeTable, taskTable;
    String[] texts, globalStrings;
    byte[] purchaseStates = new byte[16], purchaseTimers = new byte[16], sceneFlags = new byte[16], flags = new byte[16];
    /** The one world of this engine: it is built once, when the texts are loaded. */
    GameWorld world;

    /** The Canvas that shows the game (set by GameScreen). */
    GameScreen canvas;
    private Image buffer;
    /** The phone's small font, which draws the digits. */
    private Font digitFont;
    /** The key pressed and not yet used, and the key held down. */
    private int key, held;
    /** How many presses came, and how many of them had come when the key was last read. */
    private int presses, readPresses;
    /** The phase to return to when an interruption ends. */
    private byte resumeState;
    /** The title menu: its rows (text 0) and the chosen one. */
    private String[] titleRows;
    byte choice;

    /** The frame table: per frame its packed info (duration, hit box, body box) and its image slot. */
    private int[] frameInfo;
    private byte[] frameImage;
    /** The boxes {x1, y1, x2, y2}, box 0 being none. */
    private short[][] boxes;
    /** Which picture each image slot shows, and the pictures loaded so far. */
    private int[] slotImage = new int[64];
    private Hashtable pictures = new Hashtable();

    /** Loads what every screen needs, builds the world and shows the title; the loop calls it once. */
    void init() {
        // The screen size is read only here, so the canvas must already be set and in full-screen
        // mode.
        GameUtil.screenWidth = (short) canvas.getWidth();
        GameUtil.screenHeight = (short) canvas.getHeight();
        GameUtil.font = Font.getDefaultFont();
        GameUtil.lineHeight = GameUtil.font.getHeight() + 2;
        GameUtil.barHeight = GameUtil.lineHeight;
        digitFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        texts = new String[TEXT_COUNT];
        for (int i = 0; i < TEXT_COUNT; i++) {
            // A missing file leaves null. Text 0 must exist, because the title rows are split from
            // it.
            texts[i] = GameUtil.loadText("/text/" + i + ".txt");
        }
        titleRows = GameUtil.split(texts[0], '\n');
        unitTable = GameUtil.loadTable("/table/units.tsv");
        frameTable = GameUtil.loadTable("/table/unitframes.tsv");
        skillTable = GameUtil.loadTable("/table/skills.tsv");
        itemTable = GameUtil.loadTable("/table/items.tsv");
        materialTable = GameUtil.loadTable("/table/materials.tsv");
        recipeTable = GameUtil.loadTable("/table/recipes.tsv");
        taskTable = GameUtil.loadTable("/table/tasks.tsv");
        loadSprites();
        Vector script = new Vector();
        Vector strings = new Vector();
        // /script.txt must exist. The global script is its leading run of `w` and `s` lines.
        readScript(GameUtil.split(GameUtil.loadText("/script.txt"), '\n'), 0, script, strings);
        globalScript = toInts(script);
        globalStrings = toStrings(strings);
        // Slot i shows picture i until setSlotImage changes it.
        for (int i = 0; i < slotImage.length; i++) {
            slotImage[i] = i;
        }
        world = new GameWorld(this, LEVEL_COUNT);
        saveScreen = new AutoWalker(world);
        // The save screen is used only to load here and is then dropped. paint draws it only while
        // it is non-null in phase 5.
        saveScreen.resetSlots();
        saveScreen.load();
        saveScreen = null;
        // The buffer is made last, so paint does nothing while init is still running.
        buffer = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
        GameUtil.screenState = 100;
        flush();
    }

    void keyPressed(int keyCode) {
        key = keyCode;
        held = keyCode;
        // The press count lets flush tell whether a newer press came after the key was read.
        presses++;
    }

    void keyReleased(int keyCode) {
        // Only the last pressed key is tracked as held; releasing another key leaves it.
        if (held == keyCode) {
            held = 0;
        }
    }

    /** The key pressed and not yet used (0: none); reading it does not use it up. */
    int getKey() {
        readPresses = presses;
        return key;
    }

    /** Forgets every key, pressed or held, and shows the screen as it is now (scripted moves call it each step). */
    void resetKeys() {
        held = 0;
        key = 0;
        flush();
    }

    /** Shows the screen as it is now; the key that was read has had its answer and is used up, a newer one stays. */
    void flush() {
        // Say getKey saw 3 presses and a 4th came before flush: that key is kept, so the newer
        // press is not lost.
        if (readPresses == presses) {
            key = 0;
        }
        canvas.repaint();
        // serviceRepaints returns only after the pending paint is done, so the frame is on screen
        // when flush returns.
        canvas.serviceRepaints();
    }

    /** One frame of the engine. */
    void tick() {
        if (GameUtil.screenState == 100) {
            int pressed = getKey();
            if (pressed != 0) {
                // Flags 6: up and down move the choice, and it wraps from bottom to top.
                choice = (byte) GameUtil.wrapIndex(choice, titleRows.length, pressed, 6);
                flush();
                // -5, the keypad '5' (53) and -6 all choose the row.
                if (pressed == -5 || pressed == 53 || pressed == -6) {
                    choose(choice);
                }
            }
        } else if (GameUtil.screenState == 101 && !world.idle) {
            int pressed = getKey();
            if (world.packedState(0, 0, false) == 4) {
                // in play a direction key walks while it is held; the soft keys open the menu (left) and 秘籍 (right)
                if (pressed == 0 && (held == -1 || held == -2 || held == -3 || held == -4 || held == 50 || held == 52 || held == 54 || held == 56)) {
                    // With no new press, a held direction counts as pressed on every frame, so
                    // walking goes on.
                    pressed = held;
                }
                if ((pressed == -6 || pressed == -7) && !paused) {
                    world.packedState(0, pressed == -6 ? 14 : 13, true);
                    world.scenes.removeAllElements();
                    MenuScreen.focused = pressed == -7;
                    returnSection = 4;
                    // Both copies of the soft key are cleared, so processFrame does not handle it
                    // too.
                    key = pressed = 0;
                }
            }
            world.processFrame(pressed);
            // a page shown on its own (sections 6-13) is left when it gives up the focus, as MenuScreen's pages do
            int section = world.packedState(0, 0, false);
            if (section >= 6 && section <= 13 && !MenuScreen.focused && world.scenes.size() > 0) {
                ((ItemMenu) world.scenes.elementAt(0)).closePage();
            }
            // the hero has died: the way back to the title
            if (world.playerDead) {
                // playerDead stays true until exitToMenu succeeds, so the next frame tries again.
                world.playerDead = !world.exitToMenu();
            }
            if (world.idle && GameUtil.screenState == 101) {
                returnToMenu();
            }
        }
    }

    /** The title's rows: new game, continue, exit. */
    private void choose(int row) {
        if (row == 0) {
            GameUtil.screenState = 101;
            world.startNewGame();
        } else if (row == 1) {
            saveScreen = new AutoWalker(world);
            saveScreen.runSlotScreen(false);
            saveScreen = null;
            // Leaving the slot screen with the world still idle stays on the title.
            if (!world.idle) {
                GameUtil.screenState = 101;
            }
        } else {
            // Clearing active ends the GameLoop's while loop. The return skips the flush.
            active = false;
            CatMID.exit();
            return;
        }
        flush();
    }

    void paint(Graphics screen) {
        if (buffer == null) {
            return;
        }
        // Everything is drawn into the buffer and shown in one drawImage, so the screen never
        // shows half a frame.
        Graphics g = buffer.getGraphics();
        g.setFont(GameUtil.font);
        if (GameUtil.screenState == 100) {
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            // Rows stand two line heights apart around the centre. With h 320, a line height of 18
            // and 3 rows, the rows sit at 106, 142 and 178.
            int top = GameUtil.screenHeight / 2 - titleRows.length * GameUtil.lineHeight;
            for (int i = 0; i < titleRows.length; i++) {
                int y = top + i * GameUtil.lineHeight * 2;
                if (i == choice) {
                    g.setColor(0x542323);
                    g.fillRect(GameUtil.screenWidth / 2 - 50, y - 2, 100, GameUtil.lineHeight + 2);
                }
                // Anchor 17 is TOP|HCENTER, so x is the centre of the text.
                GameUtil.drawText(titleRows[i], GameUtil.screenWidth / 2, y, g, i == choice ? 0xFFFF00 : 0xFFFFFF, 0, 17);
            }
        } else if (world.loading) {
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            GameUtil.drawText("载入中...", GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, g, 0xFFFFFF, 0, 17);
        } else if (!world.idle && world.player != null) {
            world.paint(g);
            // The drawing helpers leave their clip set, so the full screen is restored before the
            // overlays.
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
        if (GameUtil.screenState == 5 && saveScreen != null) {
            saveScreen.paint(g);
        }
        if (TextDialog.lines != null) {
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            g.setFont(GameUtil.font);
            // The dialog is drawn last, over the world and the save screen.
            TextDialog.getInstance(world).paint(g);
        }
        screen.drawImage(buffer, 0, 0, 20);
    }

    /** An interruption (a call, the phone's pause): the game stands still in phase 102. */
    void hideNotify() {
        // A second interruption keeps the first resumeState; storing 102 there would leave the
        // game stuck in phase 102 on return.
        if (GameUtil.screenState != 102) {
            resumeState = GameUtil.screenState;
            GameUtil.screenState = 102;
        }
    }

    /** The interruption is over: back to where it was. */
    void showNotify() {
        GameUtil.screenState = resumeState;
        if (world != null) {
            // As in finishLoading, the whole screen is drawn anew.
            world.dirtyFlags = 127;
        }
        flush();
    }

    /** Reads the sprite bank of /sprites.txt and the UI sheets of /sheets.txt: their frames, boxes, animations and groups. */
    private void loadSprites() {
        Vector boxList = new Vector(), frameList = new Vector(), spriteList = new Vector(), flagList = new Vector();
        Hashtable sheets = new Hashtable();
        Vector current = null;
        // A missing file adds the word "null", which matches no keyword and is skipped.
        String[] lines = GameUtil.split(GameUtil.loadText("/sprites.txt") + "\n" + GameUtil.loadText("/sheets.txt"), '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] f = words(lines[i]);
            if (f.length == 0) {
                continue;
            }
            if (f[0].equals("box")) {
                put(boxList, number(f[1]), new short[] {(short) number(f[2]), (short) number(f[3]), (short) number(f[4]), (short) number(f[5])});
            } else if (f[0].equals("frame")) {
                // The fields are id, image slot, duration, hit box and body box. Each box id has
                // 13 bits, so ids run up to 8191.
                put(frameList, number(f[1]), new int[] {number(f[2]), number(f[3]) << 26 | number(f[4]) << 13 | number(f[5])});
            } else if (f[0].equals("sprite")) {
                current = new Vector();
                put(spriteList, number(f[1]), current);
                // f[3] goes in bits 0-3, f[2] from bit 4 and f[4] from bit 10. f[3] must fit in 4
                // bits or it spills into f[2].
                put(flagList, number(f[1]), new Integer(number(f[3]) | number(f[2]) << 4 | number(f[4]) << 10));
            } else if (f[0].equals("anim") || f[0].equals("anims")) {
                int count = f[0].equals("anims") ? number(f[1]) : 1;
                // "anim" lists frames from word 1. "anims n" lists them from word 2 and adds the
                // same list n times.
                short[] frames = shorts(f, count == 1 && f[0].equals("anim") ? 1 : 2);
                for (int n = 0; n < count; n++) {
                    // All n entries share one array. Like "group", this needs an earlier "sprite"
                    // or "sheet" line to set current.
                    current.addElement(frames);
                }
            } else if (f[0].equals("sheet")) {
                current = new Vector();
                sheets.put(f[1], current);
            } else if (f[0].equals("group")) {
                // "group -" makes an empty group, which keeps the later group numbers in place.
                current.addElement(f.length > 1 && f[1].equals("-") ? new short[0] : shorts(f, 1));
            }
        }
        boxes = new short[boxList.size()][];
        boxList.copyInto(boxes);
        frameInfo = new int[frameList.size()];
        frameImage = new byte[frameList.size()];
        for (int i = 0; i < frameInfo.length; i++) {
            int[] frame = (int[]) frameList.elementAt(i);
            // Ids with no frame line get image -1 and info -1: drawFrame skips them and
            // packedFrame reports no frame.
            frameImage[i] = (byte) (frame == null ? -1 : frame[0]);
            frameInfo[i] = frame == null ? -1 : frame[1];
        }
        sprites = new short[spriteList.size()][][];
        spriteTypes = new int[spriteList.size()];
        for (int i = 0; i < sprites.length; i++) {
            Vector anims = (Vector) spriteList.elementAt(i);
            if (anims != null) {
                sprites[i] = new short[anims.size()][];
                anims.copyInto(sprites[i]);
                // Sprite ids with no line stay null, with type 0.
                spriteTypes[i] = ((Integer) flagList.elementAt(i)).intValue();
            }
        }
        layout = (Vector) sheets.get("layout");
        cursorImage = (Vector) sheets.get("cursorImage");
        menuSprite = (Vector) sheets.get("menuSprite");
        uiImages = (Vector) sheets.get("uiImages");
        largeFont = (Vector) sheets.get("largeFont");
        smallFont = (Vector) sheets.get("smallFont");
    }

    private static void put(Vector list, int index, Object value) {
        if (list.size() <= index) {
            // Any gap below `index` is filled with nulls.
            list.setSize(index + 1);
        }
        list.setElementAt(value, index);
    }

    /** The words of a data line without its comment. */
    private static String[] words(String line) {
        // A '#' anywhere starts a comment. For `s` lines the string text is taken from the raw
        // line instead.
        int comment = line.indexOf('#');
        if (comment >= 0) {
            line = line.substring(0, comment);
        }
        Vector words = new Vector();
        // Tabs count as spaces, and the empty words of repeated spaces are dropped.
        String[] parts = GameUtil.split(line.replace('\t', ' ').trim(), ' ');
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                words.addElement(parts[i]);
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    private static int number(String s) {
        // "0x1F" reads as hex, anything else as decimal. Any other text throws
        // NumberFormatException.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    private static short[] shorts(String[] f, int from) {
        short[] values = new short[f.length - from];
        for (int i = from; i < f.length; i++) {
            values[i - from] = (short) number(f[i]);
        }
        return values;
    }

    private static int[] toInts(Vector words) {
        int[] values = new int[words.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) words.elementAt(i)).intValue();
        }
        return values;
    }

    private static String[] toStrings(Vector strings) {
        String[] values = new String[strings.size()];
        strings.copyInto(values);
        return values;
    }

    /**
     * Reads the `w` (command word) and `s` (string) lines of one script from line `from` on, up to the next line that is
     * neither; returns the index of that line.
     */
    private static int readScript(String[] lines, int from, Vector script, Vector strings) {
        int i = from;
        for (; i < lines.length; i++) {
            String[] f = words(lines[i]);
            if (f.length == 0) {
                continue;
            }
            if (f[0].equals("w")) {
                // f[1..3] fill bits 28-31, 24-27 and 20-23, and each "v@s" word ORs v at shift s.
                // "w 1 2 3 5@4" gives 0x12300050. Nothing is masked, so a value too wide for its
                // place spills into higher bits.
                int word = number(f[1]) << 28 | number(f[2]) << 24 | number(f[3]) << 20;
                for (int n = 4; n < f.length; n++) {
                    int at = f[n].indexOf('@');
                    word |= number(f[n].substring(0, at)) << number(f[n].substring(at + 1));
                }
                script.addElement(new Integer(word));
            } else if (f[0].equals("s")) {
                // The text comes from the raw line, so '#' and inner spacing survive. "s 3 a\nb"
                // makes string 3 "a", newline, "b".
                String rest = lines[i].trim().substring(1).trim();
                String text = rest.substring(f[1].length()).trim();
                StringBuffer unescaped = new StringBuffer();
                for (int c = 0; c < text.length(); c++) {
                    // Only \n is an escape; any other backslash is kept.
                    if (text.charAt(c) == '\\' && c + 1 < text.length() && text.charAt(c + 1) == 'n') {
                        unescaped.append('\n');
                        c++;
                    } else {
                        unescaped.append(text.charAt(c));
                    }
                }
                put(strings, number(f[1]), unescaped.toString());
            } else {
                // The first other line ends the script, and its index is returned so the caller
                // can go on from there.
                break;
            }
        }
        return i;
    }

    /** Fills the world's map from /level/<level>.txt: tiles, collisions, sprite lists, scripts and sizes. */
    boolean loadMap(int level, GameWorld world, boolean reload) {
        String text = GameUtil.loadText("/level/" + level + ".txt");
        if (text == null) {
            return false;
        }
        String[] lines = GameUtil.split(text, '\n');
        Vector rows = new Vector(), scripts = new Vector(), strings = new Vector();
        int[][] grid = null;
        for (int i = 0; i < lines.length; i++) {
            String[] f = words(lines[i]);
            if (f.length == 0) {
                continue;
            }
            if (f[0].equals("params")) {
                world.mapParams = new byte[12];
                for (int n = 0; n < 12; n++) {
                    world.mapParams[n] = (byte) number(f[n + 1]);
                }
                world.bitMasks = new int[] {255, 255, 255, 255};
            } else if (f[0].equals("ground")) {
                world.groundTiles = shorts(f, 1);
            } else if (f[0].equals("decor")) {
                world.spriteSets[0] = shorts(f, 1);
            } else if (f[0].equals("actors")) {
                world.spriteSets[1] = shorts(f, 1);
            } else if (f[0].equals("map")) {
                // The map rows are the following lines of exactly one word; the first line with
                // more words ends them.
                while (i + 1 < lines.length && words(lines[i + 1]).length == 1) {
                    rows.addElement(words(lines[++i])[0]);
                }
                grid = new int[rows.size()][];
                for (int r = 0; r < grid.length; r++) {
                    String row = (String) rows.elementAt(r);
                    grid[r] = new int[row.length()];
                    for (int c = 0; c < row.length(); c++) {
                        char cell = row.charAt(c);
                        // '0'-'9' give 0-9 and 'a' upward gives 10 upward ('c' is 12). Anything
                        // else, 'A' included, gives 0. The low 8 bits hold this value.
                        grid[r][c] = cell >= 'a' ? cell - 'a' + 10 : cell >= '0' && cell <= '9' ? cell - '0' : 0;
                    }
                }
            } else if (f[0].equals("put")) {
                // `put` and `deco` take the column first, then the row. They need an earlier "map"
                // line, since the grid is null until then.
                grid[number(f[2])][number(f[1])] |= number(f[3]) << 16 | number(f[4]) << 24;
            } else if (f[0].equals("deco")) {
                grid[number(f[2])][number(f[1])] |= number(f[3]) << 8;
            } else if (f[0].equals("script")) {
                Vector script = new Vector(), scriptStrings = new Vector();
                // The -1 lets the loop's i++ land on the line that ended the script.
                i = readScript(lines, i + 1, script, scriptStrings) - 1;
                put(scripts, number(f[1]), toInts(script));
                put(strings, number(f[1]), toStrings(scriptStrings));
            }
        }
        world.tileGrid = grid;
        world.scripts = new int[scripts.size()][];
        scripts.copyInto(world.scripts);
        world.scriptLines = new String[strings.size()][];
        strings.copyInto(world.scriptLines);
        // Scripts without strings get an empty string array; a script number that is never defined
        // stays null in world.scripts.
        for (int k = 0; k < world.scriptLines.length; k++) {
            if (world.scriptLines[k] == null) {
                world.scriptLines[k] = new String[0];
            }
        }
        // The file needs "params" and "map" lines. The width comes from the first row, so every
        // row should be as long.
        world.viewport[10] = (short) grid[0].length;
        world.viewport[11] = (short) grid.length;
        // The size in pixels is the cell count times the cell size in mapParams: 20 columns of 16
        // give 320.
        world.viewport[8] = (short) (grid[0].length * world.mapParams[10]);
        world.viewport[9] = (short) (grid.length * world.mapParams[11]);
        // until the camera first moves, every cell counts as in view
        world.viewport[2] = world.viewport[3] = 0;
        world.viewport[4] = world.viewport[10];
        world.viewport[5] = world.viewport[11];
        return true;
    }

    /** The map of the world is given up: nothing of it runs or shows until a game starts or loads. */
    void unloadWorld(GameWorld world) {
        // With idle set, tick no longer runs the world and paint no longer draws it.
        world.idle = true;
        world.spriteList.removeAllElements();
        world.sortedSprites.removeAllElements();
        world.scenes.removeAllElements();
        ItemMenu.openPage = -1;
    }

    /** Back to the title screen. */
    void returnToMenu() {
        GameUtil.screenState = 100;
        // The title opens again on its first row.
        choice = 0;
        saveScreen = null;
        flush();
    }

    /** The loading of a saved game is over: the whole screen is drawn anew. */
    void finishLoading() {
        world.dirtyFlags = 127;
    }

    void setActive(boolean b) {
        active = b;
    }

    /** Line `line` of text file `text`; -1 gives the whole text. */
    String getText(int text, int line) {
        return GameUtil.textLine(texts[text], line);
    }

    /**
     * The system page's rows (text 1): 0 back to the game, 1 help (text 3), 2 the music level, 3 about (text 5),
     * 4 leave to the title. True when the menu closes.
     */
    boolean chooseSystemRow(int option, int arg) {
        switch (option) {
            case 0:
                return true;
            case 1:
            case 3:
                TextDialog.getInstance(world).showWithImages(texts[option == 1 ? 3 : 5], null, 0);
                TextDialog.getInstance(world).reset();
                world.dirtyFlags = 127;
                return false;
            case 2:
                // Music level 3 turns the music off; the previous musicMode is kept for when it
                // comes back on.
                musicEnabled = MusicOptionView.musicLevel != 3;
                if (musicEnabled) {
                    musicMode = MusicOptionView.musicLevel;
                }
                // The current track is replayed so the new setting applies at once.
                playMusic(musicTrack, musicLoops);
                return false;
            default:
                // Row 4 and any unknown row leave to the title; the menu closes only when that
                // succeeds.
                return world.exitToMenu();
        }
    }

    /** Image slot `slot` shows picture `image` from now on (the hero's weapon: slot 9, picture 9 + weapon). */
    void setSlotImage(int slot, int image) {
        slotImage[slot] = image;
    }

    /** Music: track `track`, `loops` times (-1 for ever). No music is shipped, so the phone stays silent. */
    void playMusic(int track, int loops) {
        musicTrack = (byte) track;
        musicLoops = (byte) loops;
    }

    /** Packed info of a frame: bits 26-29 duration, 13-25 hit box, 0-12 body box; -1 for no frame. */
    int packedFrame(short frameId) {
        // An id outside the table reads as a missing frame.
        return frameId < 0 || frameId >= frameInfo.length ? -1 : frameInfo[frameId];
    }

    /** A box as four bytes biased by 128: x1, y1, x2, y2 from the top byte down; 0 for none. */
    int packedBox(int box) {
        if (box <= 0 || box >= boxes.length || boxes[box] == null) {
            return 0;
        }
        short[] b = boxes[box];
        // Coordinates must lie in -128..127, or the & 255 wraps them. {-10, -20, 10, 0} packs to
        // 0x766C8A80.
        return (b[0] + 128 & 255) << 24 | (b[1] + 128 & 255) << 16 | (b[2] + 128 & 255) << 8 | b[3] + 128 & 255;
    }

    /** The rectangle {left, top, right, bottom} that frame `frameId` covers when drawn at (x, y). */
    void computeBounds(int x, int y, short frameId, short[] out, int flags) {
        short[] b = bodyBox(frameId);
        out[0] = (short) (x + b[0]);
        out[1] = (short) (y + b[1]);
        out[2] = (short) (x + b[2]);
        out[3] = (short) (y + b[3]);
    }

    private short[] bodyBox(int frameId) {
        int info = packedFrame((short) frameId);
        // The low 13 bits of the info are the body box id. An id beyond the table counts as no
        // box.
        short[] b = info == -1 || (info & 8191) >= boxes.length ? null : boxes[info & 8191];
        // A missing box gives zeros, which place the frame at (x, y) with no size. Otherwise the
        // table's own array is returned, so callers only read it.
        return b == null ? new short[4] : b;
    }

    /** One frame drawn at (x, y): its picture over its body box. */
    private void drawFrame(Graphics g, int frameId, int x, int y) {
        if (frameId < 0 || frameId >= frameImage.length || frameImage[frameId] < 0) {
            return;
        }
        short[] b = bodyBox(frameId);
        Image picture = picture(slotImage[frameImage[frameId]]);
        // The top-left of the picture is drawn, cropped to the box; nothing is drawn when the box
        // or the picture is empty.
        int w = Math.min(b[2] - b[0], picture == null ? 0 : picture.getWidth());
        int h = Math.min(b[3] - b[1], picture == null ? 0 : picture.getHeight());
        if (w > 0 && h > 0) {
            g.drawRegion(picture, 0, 0, w, h, 0, x + b[0], y + b[1], 20);
        }
    }

    /** Picture n (/img/n.png), loaded once; null where there is none. */
    private Image picture(int n) {
        Integer id = new Integer(n);
        Object picture = pictures.get(id);
        if (picture == null) {
            try {
                picture = Image.createImage("/img/" + n + ".png");
            } catch (Exception e) {
                // The "" marks a failed load, so the file is not tried again on every frame; the
                // instanceof test turns it into null.
                picture = "";
            }
            pictures.put(id, picture);
        }
        return picture instanceof Image ? (Image) picture : null;
    }

    /** What follows is drawn within the clip {x1, y1, x2, y2}, or within the w x h screen when there is none. */
    private static void clip(Graphics g, short[] clip, int w, int h) {
        if (clip != null) {
            // The clip comes as corners and is turned into width and height.
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        } else {
            g.setClip(0, 0, w, h);
        }
    }

    /** Frame `tick` (any count, it wraps) of the frame list, drawn at (x, y). */
    void drawSprite(Graphics g, short[] frames, int x, int y, int tick, int flags, short[] clip, int w, int h) {
        if (frames == null || frames.length == 0) {
            return;
        }
        clip(g, clip, w, h);
        // The tick wraps either way: tick -1 over 4 frames draws frame 3.
        drawFrame(g, frames[(tick % frames.length + frames.length) % frames.length], x, y);
    }

    /** One ground frame centred at (x, y) of the w x h tile buffer. */
    void drawTile(Graphics g, short frameId, int x, int y, short[] clip, int flags, int w, int h) {
        clip(g, clip, w, h);
        drawFrame(g, frameId, x, y);
    }

    /** Part `part` of group `group` of a sheet drawn at (x, y); part -1 draws the whole group. */
    void drawImage(Graphics g, Vector sheet, int x, int y, int group, int part, short[] clip) {
        if (sheet == null || group < 0 || group >= sheet.size()) {
            return;
        }
        short[] parts = (short[]) sheet.elementAt(group);
        clip(g, clip, GameUtil.screenWidth, GameUtil.screenHeight);
        // With part -1 the whole group is drawn; a part past the end draws nothing.
        for (int i = part < 0 ? 0 : part; i < parts.length && (part < 0 || i == part); i++) {
            drawFrame(g, parts[i], x, y);
        }
    }

    /** Where part `part` of group `group` stands when the group is placed at (cx, cy). */
    short[] layoutPosition(short[] out, Vector sheet, int cx, int cy, int group, int part) {
        if (out == null) {
            out = new short[2];
        }
        // Unlike drawImage, the sheet and the group are not checked here. A part past the end
        // places at (cx, cy).
        short[] parts = (short[]) sheet.elementAt(group);
        short[] b = bodyBox(part < parts.length ? parts[part] : -1);
        out[0] = (short) (cx + b[0]);
        out[1] = (short) (cy + b[1]);
        return out;
    }

    /** A window: a w x h box of colour rgb with a light frame (style 1: a dark dialog frame). */
    void drawBox(Graphics g, int x, int y, int w, int h, int rgb, int cw, int ch, int style, int a, int b) {
        clip(g, null, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        g.setColor(style == 1 ? 0x8C6B4A : 0xD09568);
        // drawRect covers w+1 by h+1 pixels, hence the -1 to stay inside the filled box.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A number (digits and `/ @ %`) in the style of digit group `group`, one character every `advance` pixels.
     * No digit art is shipped, so the characters come from the phone's small font, edged, in the group's colour.
     */
    void drawText(Graphics g, int x, int y, String s, boolean b, short[] clip, int group, int advance) {
        clip(g, clip, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setFont(digitFont);
        for (int i = 0, at = x; i < s.length(); i++) {
            // '$' takes room but is not drawn, so it works as a spacer.
            if (s.charAt(i) != '$') {
                g.setColor(0);
                g.drawChar(s.charAt(i), at + 1, y + 1, 20);
                g.setColor(group == 17 ? 0x40FF40 : group == 18 ? 0xFF4040 : 0xFFFFFF);
                g.drawChar(s.charAt(i), at, y, 20);
            }
            // The advance is at least the glyph's width, so characters never overlap.
            at += Math.max(advance, digitFont.charWidth(s.charAt(i)));
        }
        // The main font is restored for the drawing that follows.
        g.setFont(GameUtil.font);
    }

    /** A rising damage number: frame `tick` of the font's group 1 gives how far it has risen. */
    void drawText(Graphics g, Vector font, int x, int y, int tick, String s, short[] clip, int mode) {
        short[] rise = (short[]) font.elementAt(1);
        // The tick is clamped, so after the last frame the number stays at its highest point.
        short[] b = bodyBox(rise[GameUtil.clamp(tick, rise.length - 1)]);
        clip(g, clip, GameUtil.screenWidth, GameUtil.screenHeight);
        GameUtil.drawText(s, x + b[0], y + b[1], g, mode == 1 ? 0xFFE060 : 0xFFFFFF, 0x800000, 17);
    }
}
