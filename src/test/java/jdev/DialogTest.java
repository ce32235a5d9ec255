package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The town's talkers: their speech, the yes/no prompt and the choice, the elder's cut-scene and the credits roll. */
public class DialogTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    private static boolean inPlay() {
        // Back in play means no text box is open, state 0 is 4 and no scene is on top.
        return TextDialog.lines == null && Phone.world().packedState(0, 0, false) == 4 && Phone.world().scenes.size() == 0;
    }

    /** Puts the hero in the town at (col, row) facing the NPC, then walks into it with `key` until it speaks `part`. */
    private static void talkTo(int col, int row, int facing, int key, String part) throws Exception {
        // The map is changed while the game loop is paused, so the loop never sees a half-entered
        // map.
        Phone.whilePaused(() -> Phone.world().scriptRunner.enterMap(26, col, row, facing));
        Phone.hold(key, () -> Phone.shown().contains(part));
    }

    @Test
    public void talkerSpeaksWithNamesThenYesAndAChoiceEachShowTheirOwnLine() throws Exception {
        TextDialog dialog = TextDialog.getInstance(Phone.world());
        talkTo(5, 5, 2, Phone.UP, "欢迎来到城镇");
        assertEquals("村长", dialog.title);
        // The elder speaks from side 1 and the hero from side 0.
        assertEquals(1, dialog.speakerSide);
        Phone.answer("欢迎来到城镇", Phone.FIRE);
        Phone.waitFor(() -> Phone.shown().contains("为此而来"));
        assertEquals("勇者", dialog.title);
        assertEquals(0, dialog.speakerSide);
        Phone.answer("为此而来", Phone.FIRE);
        Phone.answer("城外的消息", Phone.FIRE);
        Phone.answer("千万小心", Phone.FIRE);
        // up from the first option wraps to the last, up again is the middle one: 山谷
        Phone.waitFor(() -> Phone.shown().contains("打听"));
        Thread.sleep(300);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.answer("打听", Phone.FIRE);
        Phone.answer("山谷在野外的北边", Phone.FIRE);
        Phone.waitFor(DialogTest::inPlay);
    }

    @Test
    public void aSpeechLineWithoutASpeakerMarkIsShownToo() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> world.scriptRunner.enterMap(26, 5, 5, 2));
        // This replaces the talker's first script line with one whose first sentence has no
        // speaker mark, followed by one that has a mark.
        Phone.whilePaused(() -> world.scriptLines[2][0] = "一阵风吹过广场。\n@011村长:年轻人，欢迎来到城镇！");
        Phone.hold(Phone.UP, () -> Phone.shown().contains("一阵风吹过广场"));
        Phone.answer("一阵风吹过广场", Phone.FIRE);
        Phone.answer("欢迎来到城镇", Phone.FIRE);
        // The right soft key skips the rest of the speech, and later leaves the choice without
        // picking.
        Phone.answer("城外的消息", Phone.RIGHT_SOFT);
        Phone.answer("有空再来", Phone.FIRE);
        Phone.answer("打听", Phone.RIGHT_SOFT);
        Phone.waitFor(DialogTest::inPlay);
    }

    @Test
    public void skipKeyEndsTheSpeechAndBackAnswersNoOrLeavesTheChoice() throws Exception {
        talkTo(5, 5, 2, Phone.UP, "欢迎来到城镇");
        // the hero's reply is skipped with the rest of the speech; the next speech is shown again
        Phone.answer("欢迎来到城镇", Phone.RIGHT_SOFT);
        Phone.answer("城外的消息", Phone.RIGHT_SOFT);
        // Key 53 answers the yes/no prompt.
        Phone.answer("有空再来", 53);
        Phone.answer("打听", Phone.RIGHT_SOFT);
        Phone.waitFor(DialogTest::inPlay);
        Thread.sleep(300);
        // Once play resumes, nothing from the speech is left on screen.
        assertEquals("", Phone.shown());
    }

    @Test
    public void elderPlaysTheCutSceneWithSubtitlesAndOneSkipPressLeadsBackToTown() throws Exception {
        GameWorld world = Phone.world();
        talkTo(6, 14, 0, Phone.DOWN, "往事");
        Phone.answer("往事", Phone.FIRE);
        Phone.answer("过去的故事", Phone.FIRE);
        // Map 47 with state 15 is the cut-scene.
        Phone.waitFor(() -> world.packedState(2, 0, false) == 47 && world.packedState(0, 0, false) == 15);
        // scene 0's subtitles one after the other, then scene 1 plays (about ten seconds with its typed subtitle)
        Phone.waitFor(() -> Phone.shown().contains("很久很久以前"));
        Phone.waitFor(() -> Phone.shown().contains("直到有一天"));
        Phone.waitFor(() -> TextDialog.lines == null);
        long skipped = System.currentTimeMillis();
        // A single right soft press skips all that is left of the scene.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> world.packedState(2, 0, false) == 26);
        // Three seconds is far below the roughly ten seconds the scene would play on its own.
        assertTrue(System.currentTimeMillis() - skipped < 3000);
        Thread.sleep(300);
        assertTrue(inPlay());
    }

    @Test
    public void oldManRollsTheCreditsOneLineAtATimeThenPlayGoesOn() throws Exception {
        talkTo(10, 14, 0, Phone.DOWN, "名字里");
        Phone.answer("名字里", Phone.FIRE);
        // The credits show one line at a time, so the shown text equals exactly one line.
        Phone.waitFor(() -> Phone.shown().equals("制作人员：兽人远征组"));
        long first = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.shown().equals("感谢您的游玩！"));
        // each line rolls up the screen long enough to be read
        assertTrue(System.currentTimeMillis() - first > 2000);
        Phone.waitFor(DialogTest::inPlay);
    }

    @Test
    public void skippingASkippableCreditsLineRollsTheNextOneFromTheBottom() throws Exception {
        GameWorld world = Phone.world();
        // The flag is set while paused so the credits read it from their start.
        Phone.whilePaused(() -> world.creditsSkippable = true);
        talkTo(10, 14, 0, Phone.DOWN, "名字里");
        Phone.answer("名字里", Phone.FIRE);
        Phone.waitFor(() -> Phone.shown().equals("制作人员：兽人远征组"));
        Thread.sleep(1000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.shown().equals("感谢您的游玩！"));
        Field scroll = TextDialog.class.getDeclaredField("creditsScroll");
        scroll.setAccessible(true);
        // A small scroll value means the next line has only just started its roll from the bottom.
        assertTrue(scroll.getShort(null) < 50);
        Phone.waitFor(DialogTest::inPlay);
    }
}
