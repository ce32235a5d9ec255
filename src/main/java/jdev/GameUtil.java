package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The static helpers every class reads: screen size, font, tables, text and cursor helpers. */
public final class GameUtil {

    static short screenWidth, screenHeight;
    static Font font;
    static int lineHeight, barHeight;
    /** The engine phase: 100 title, 101 in play, 102 interrupted, 5 save/load screen. */
    static byte screenState;

    /** The colours of the effect texts: index 0 plain, 1-9 the `&N` tags of the dialogs. */
    private static final int[] EFFECT_COLORS = {0xFFFFFF, 0xFFFFFF, 0xFF4040, 0xFFE060, 0x60FF60, 0x60E0FF, 0x6080FF, 0xFF80FF, 0xFFA040, 0xC0C0C0};

    /** The UTF-8 text of a resource without its carriage returns, or null when it is missing. */
    static String loadText(String name) {
        InputStream in = GameUtil.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two reads stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            StringBuffer text = new StringBuffer();
            String raw = new String(bytes.toByteArray(), "UTF-8");
            for (int i = 0; i < raw.length(); i++) {
                if (raw.charAt(i) != '\r') {
                    text.append(raw.charAt(i));
                }
            }
            return text.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A tab-separated table: the first line names the columns, each further line is a row.
     * Held as [0] column names, [1] the file name, then per row an int[] of its numbers and a String[] of its texts.
     */
    static Vector loadTable(String name) {
        Vector table = new Vector();
        String text = loadText(name);
        // A missing file reads as one empty line, so lines[0] always exists: the column names are
        // one empty name and there are no rows.
        String[] lines = split(text == null ? "" : text, '\n');
        table.addElement(split(lines[0], '\t'));
        table.addElement(name);
        for (int i = 1; i < lines.length; i++) {
            // Blank and '#' lines are skipped and not counted, so row numbers count only data
            // rows.
            if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            String[] cells = split(lines[i], '\t');
            int[] numbers = new int[cells.length];
            for (int c = 0; c < cells.length; c++) {
                try {
                    numbers[c] = Integer.parseInt(cells[c].trim());
                } catch (NumberFormatException e) {
                    // A cell that is not a number reads as 0; its text stays in the row's
                    // String[].
                    numbers[c] = 0;
                }
            }
            table.addElement(numbers);
            table.addElement(cells);
        }
        return table;
    }

    /** Cell (row, col) as a number; with `out`, its text goes to out[0]. A missing row or column reads as 0. */
    static int readEntry(Vector table, int row, int col, int reserved, String[] out, boolean reservedFlag) {
        // Row r keeps its numbers at 2 + 2r and its texts at 3 + 2r; testing the texts' index
        // proves that both exist.
        if (table == null || row < 0 || 3 + 2 * row >= table.size()) {
            return 0;
        }
        int[] numbers = (int[]) table.elementAt(2 + 2 * row);
        if (col < 0 || col >= numbers.length) {
            return 0;
        }
        if (out != null) {
            out[0] = ((String[]) table.elementAt(3 + 2 * row))[col];
        }
        return numbers[col];
    }

    /** The fields of `s` between the separators, empty ones kept: n separators give n+1 fields. */
    static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        // "a,,b" gives "a", "", "b", and "" gives one empty field.
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The lines of `s` no wider than `width`; '\n' breaks; with `markup` the `&N` and `*` tags take no room and stay whole. */
    static String[] wrapText(String s, int width, boolean markup, int reserved, boolean reservedFlag) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            // A tag and the character after it go in together and take no width. A '&' as the last
            // character is measured like any other.
            if (markup && c == '&' && i + 1 < s.length()) {
                line.append(c).append(s.charAt(++i));
                continue;
            }
            int w = markup ? markupWidth(String.valueOf(c)) : font.charWidth(c);
            // The line.length() test lets a character wider than `width` start a line of its own;
            // this rule never adds an empty line.
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        // The last line is always added: "" gives one empty line, and a trailing '\n' gives an
        // empty last line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Line `line` of a text file's content (-1: the whole text). */
    static String textLine(String text, int line) {
        if (line < 0) {
            return text;
        }
        String[] lines = split(text, '\n');
        // A line past the end reads as "".
        return line < lines.length ? lines[line] : "";
    }

    /** The count shown against a goal: never more than the goal. */
    static int formatFraction(int have, int need) {
        return have < need ? have : need;
    }

    /** The width TextDialog draws: `&` and its digit, `*` (not after `b`) and `b` take no room. */
    static int markupWidth(String s) {
        int width = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            char before = pos > 0 ? s.charAt(pos - 1) : 0;
            // && binds tighter than ||. In "&3ab", the '&', the '3' and the 'b' take no room, so
            // only 'a' is measured.
            if (c == '&' || before == '&' || c == 'b' || c == '*' && before != 'b') {
                continue;
            }
            width += font.charWidth(c);
        }
        return width;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * The cursor after `key`: flags 1 = left/right moves it, 2 = up/down moves it, 4 = it wraps around
     * (otherwise it stops at 0 and count-1). Other keys leave it.
     */
    static int wrapIndex(int index, int count, int key, int flags) {
        // An empty list gives 0, so the modulo below never divides by zero.
        if (count <= 0) {
            return 0;
        }
        int step = 0;
        // 52 and 54 are the keypad's '4' and '6', and 50 and 56 are its '2' and '8'.
        if ((flags & 1) != 0 && (key == -3 || key == 52)) {
            step = -1;
        } else if ((flags & 1) != 0 && (key == -4 || key == 54)) {
            step = 1;
        } else if ((flags & 2) != 0 && (key == -1 || key == 50)) {
            step = -1;
        } else if ((flags & 2) != 0 && (key == -2 || key == 56)) {
            step = 1;
        }
        index += step;
        if ((flags & 4) != 0) {
            // Java's % keeps the sign, hence the + count: index -1 with count 5 gives 4.
            return (index % count + count) % count;
        }
        return index < 0 ? 0 : index >= count ? count - 1 : index;
    }

    /** `frame` kept within 0..last. */
    static int clamp(int frame, int last) {
        return frame < 0 ? 0 : frame > last ? last : frame;
    }

    /** Whether the rectangles {x1, y1, x2, y2} overlap. */
    static boolean intersects(short[] a, short[] b) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** An array written by writeArray: type 1 int[], type 2 short[]; a length of -1 is null. */
    static Object readArray(DataInputStream in, int reserved, int type) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        // Every type but 1 reads shorts, as the else branch of writeArray writes them.
        if (type == 1) {
            int[] array = new int[length];
            for (int i = 0; i < length; i++) {
                array[i] = in.readInt();
            }
            return array;
        }
        short[] array = new short[length];
        for (int i = 0; i < length; i++) {
            array[i] = in.readShort();
        }
        return array;
    }

    /**
     * The layout is an int length, -1 for null, then the elements. The reader must pass the same
     * type.
     */
    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        if (array == null) {
            out.writeInt(-1);
        } else if (type == 1) {
            int[] values = (int[]) array;
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } else {
            short[] values = (short[]) array;
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeShort(values[i]);
            }
        }
    }

    /**
     * An interruption is ignored, so the sleep may end early.
     */
    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** `s` in textColor with an edge of edgeColor one pixel around it. */
    static void drawText(String s, int x, int y, Graphics g, int textColor, int edgeColor, int anchor) {
        g.setFont(font);
        g.setColor(edgeColor);
        // The four edge copies are drawn first, so the centre copy covers them.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    static void drawBoldText(String s, int x, int y, Graphics g, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, 20);
        // A second pass one pixel to the right thickens the strokes. Anchor 20 is TOP|LEFT.
        g.drawString(s, x + 1, y, 20);
    }

    /** An edged text in the colour of `effect`; unless steady, at `level` tenths of its brightness. */
    static void drawEffectText(String s, int x, int y, Graphics g, int edgeColor, int effect, int anchor, boolean steady, int level) {
        // The effect wraps: effect 10 takes colour 0.
        int color = EFFECT_COLORS[effect % EFFECT_COLORS.length];
        if (!steady) {
            level = level < 0 ? 0 : level > 10 ? 10 : level;
            // Each channel is scaled on its own: 0xFFE060 at level 5 gives 0x7F7030.
            color = ((color >> 16 & 255) * level / 10) << 16 | ((color >> 8 & 255) * level / 10) << 8 | (color & 255) * level / 10;
        }
        drawText(s, x, y, g, color, edgeColor, anchor);
    }

    /** The screen under a veil of `rgb`: level 0..255 thickens it, -255..0 thins it. */
    static void drawFade(Graphics g, int rgb, int level) {
        // Level 100 gives alpha 100, level -55 gives alpha 200, and level 0 gives a clear veil.
        int alpha = level >= 0 ? level : 255 + level;
        // One row of pixels is built once and blended onto every screen line.
        int[] row = new int[screenWidth];
        for (int i = 0; i < row.length; i++) {
            row[i] = alpha << 24 | rgb & 0xFFFFFF;
        }
        for (int y = 0; y < screenHeight; y++) {
            g.drawRGB(row, 0, screenWidth, 0, y, screenWidth, 1, true);
        }
    }
}
