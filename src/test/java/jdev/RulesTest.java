/*
 * Checks the helpers and the engine directly, without pressing keys through the phone: table
 * reads, cursor movement, string splitting and wrapping, frame bounding boxes, layout positions,
 * and the engine's latched key. The emulator is started once for the whole class and left on the
 * title screen. Most tests call methods on `GameUtil` or on the running `Session` and compare
 * their results with values worked out by hand.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the helpers and the engine that every job rests on. */
public class RulesTest {

    /**
     * One emulator start serves every test here; none of them begins a game.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * `readEntry` returns the cell as a number and also writes its text into `out[0]`, so a
     * numeric cell gives the same value both ways.
     */
    @Test
    public void tableCellsReadAsNumbersOrTextAndMissingRowsAsZero() {
        Session engine = Phone.engine();
        // A one-element array acts as the out parameter for the cell's text.
        String[] out = {""};
        int hp = GameUtil.readEntry(engine.unitTable, 0, 2, 0, out, false);
        assertTrue(hp > 0);
        assertEquals(String.valueOf(hp), out[0]);
        GameUtil.readEntry(engine.unitTable, 0, 0, 0, out, false);
        assertTrue(out[0].length() > 0);
        // This marker shows that a read of a missing row leaves `out[0]` unwritten.
        out[0] = "kept";
        assertEquals(0, GameUtil.readEntry(engine.unitTable, 500, 2, 0, out, false));
        assertEquals(0, GameUtil.readEntry(engine.unitTable, -1, 2, 0, out, false));
        assertEquals("kept", out[0]);
    }

    /**
     * The last argument is read as a set of bits, as these cases show: 1 lets LEFT/RIGHT (and the
     * '6' key, code 54) move, 2 lets UP/DOWN move, and 4 makes the cursor wrap at the ends instead
     * of stopping. For example, 6 = 2|4 takes DOWN from 4 of 5 back to 0, while 2 keeps it at 4.
     */
    @Test
    public void cursorWrapsOrStopsOnTheAxesItIsGiven() {
        assertEquals(0, GameUtil.wrapIndex(4, 5, Phone.DOWN, 6));
        assertEquals(4, GameUtil.wrapIndex(0, 5, Phone.UP, 6));
        assertEquals(4, GameUtil.wrapIndex(4, 5, Phone.DOWN, 2));
        assertEquals(0, GameUtil.wrapIndex(0, 5, Phone.UP, 2));
        assertEquals(4, GameUtil.wrapIndex(0, 5, Phone.LEFT, 5));
        assertEquals(0, GameUtil.wrapIndex(0, 5, Phone.LEFT, 1));
        // Key 54 ('6') with bit 1 moves forward, here from 1 to 2.
        assertEquals(2, GameUtil.wrapIndex(1, 5, 54, 1));
        // Flag 5 has no vertical bit, so DOWN leaves index 3 where it is.
        assertEquals(3, GameUtil.wrapIndex(3, 5, Phone.DOWN, 5));
        assertEquals(3, GameUtil.wrapIndex(3, 5, Phone.RIGHT, 2));
        // With a count of 0 the result is 0, even from index 7.
        assertEquals(0, GameUtil.wrapIndex(7, 0, Phone.DOWN, 6));
    }

    /**
     * Empty fields between separators and after a trailing one are kept, and an empty input gives
     * one empty field.
     */
    @Test
    public void splitKeepsEmptyFields() {
        assertArrayEquals(new String[] {"a", "", "b", ""}, GameUtil.split("a||b|", '|'));
        assertArrayEquals(new String[] {""}, GameUtil.split("", '\n'));
    }

    /**
     * The width allows exactly five of these characters, so the first line holds five of them, and
     * the newline forces "短" onto a line of its own.
     */
    @Test
    public void wrapKeepsLinesWithinTheWidthAndTagsWhole() {
        String text = "一二三四五六七八九十一二三四五六七八九十\n短";
        int width = GameUtil.font.stringWidth("一二三四五");
        String[] lines = GameUtil.wrapText(text, width, false, 0, true);
        assertEquals("一二三四五", lines[0]);
        assertEquals("短", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(GameUtil.font.stringWidth(lines[i]) <= width);
        }
        // With markup on, "&" plus a digit takes no width and stays whole on the first line
        // instead of being split from it; `markupWidth` likewise ignores "&1" and "*".
        String[] tagged = GameUtil.wrapText("一二三四五&2六*", width, true, 0, true);
        assertEquals("一二三四五&2", tagged[0]);
        assertEquals(GameUtil.font.stringWidth("一二三四五"), GameUtil.markupWidth("&1一二三四*五"));
    }

    /**
     * For each frame id below 2000 that has a packed box, the four bytes of the box each hold an
     * offset plus 128. For example, a byte of 0x8A (138) becomes offset 10, so x 10 gives a bound
     * of 20. The decoded offsets are added to x, y, x, y in that order and must match
     * `computeBounds` for an actor at (10, 20).
     */
    @Test
    public void framesPackTheirBoxesAsActorsDecodeThem() {
        Session engine = Phone.engine();
        int checked = 0;
        for (short frame = 0; frame < 2000; frame++) {
            int packed = engine.packedFrame(frame);
            // A frame of -1 has no entry; otherwise its low 13 bits (mask 8191) index the box, and
            // a box of 0 means that the frame has none.
            int box = packed == -1 ? 0 : engine.packedBox(packed & 8191);
            if (box == 0) {
                continue;
            }
            short[] bounds = new short[4];
            engine.computeBounds(10, 20, frame, bounds, -1);
            byte[] decoded = {(byte) (((byte) (box >>> 24)) - 128), (byte) (((byte) (box >> 16)) - 128), (byte) (((byte) (box >> 8)) - 128), (byte) (((byte) box) - 128)};
            assertArrayEquals(new short[] {(short) (10 + decoded[0]), (short) (20 + decoded[1]), (short) (10 + decoded[2]), (short) (20 + decoded[3])}, bounds);
            checked++;
        }
        // At least one frame must have had a box, or the loop would have proved nothing.
        assertTrue(checked > 0);
    }

    /**
     * Moving the centre by (10, 5) must move the computed position by the same amount.
     */
    @Test
    public void layoutPartsStandRelativeToTheGivenCentre() {
        Session engine = Phone.engine();
        short[] here = engine.layoutPosition(null, engine.layout, 120, 160, 3, 16);
        short[] there = engine.layoutPosition(null, engine.layout, 130, 165, 3, 16);
        assertEquals(10, there[0] - here[0]);
        assertEquals(5, there[1] - here[1]);
    }

    /**
     * The key calls go straight to the engine while the app is paused. The sequence shows that
     * neither a release nor a read clears the latched key, that `resetKeys` does, and that `flush`
     * drops a key already read but keeps one pressed after the last read: 35 is read, 42 is
     * pressed, and `flush` leaves 42; once 42 is read, the next `flush` leaves 0.
     */
    @Test
    public void theLatchedKeyStaysUntilItIsReadAndUsedOrCleared() throws Exception {
        Session engine = Phone.engine();
        CatMID.instance.pauseApp();
        assertEquals(102, GameUtil.screenState);
        engine.keyPressed(Phone.DOWN);
        engine.keyReleased(Phone.DOWN);
        assertEquals(Phone.DOWN, engine.getKey());
        assertEquals(Phone.DOWN, engine.getKey());
        engine.resetKeys();
        assertEquals(0, engine.getKey());
        engine.keyPressed(35);
        engine.getKey();
        engine.keyPressed(42);
        engine.flush();
        assertEquals(42, engine.getKey());
        engine.flush();
        assertEquals(0, engine.getKey());
        // The test began on the title, and resuming returns the screen state to 100.
        CatMID.instance.resumeGame();
        assertEquals(100, GameUtil.screenState);
    }
}
