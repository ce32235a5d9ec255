/*
 * Runs the town's shopkeeper, smith, arena keeper and chest through key presses on one game shared
 * by the whole class. Each test sets the silver and goods it needs while the game is paused, then
 * calls `openShop` to place the hero beside an NPC and walk him into it until its panel opens. The
 * test then checks silver, stacks and bag rows after each step and backs out with `leave`.
 * `dismiss` waits for one exact message text before closing it, so a wrong refusal message fails
 * the test.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The town's shopkeeper, smith, arena keeper and chest (issue 11), run by keys. */
public class ShopTest {

    /**
     * These are facings passed to `enterMap`, not key codes: Phone's key codes are negative, and
     * these are 0 and 2.
     */
    private static final int DOWN = 0, UP = 2;

    /**
     * A single new game is shared, so each test sets its own silver and leaves the panel again,
     * and the next test's `openShop` moves the hero back.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    @Test
    public void buyingTakesThePriceAndAddsTheItem() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> world.player.gold = 1000);
        openShop(14, 5, UP, Phone.UP);
        Phone.press(Phone.FIRE); // 购买
        // `held(3)` counts bag rows with id 3; the purchase must add exactly one.
        int swords = held(3);
        Phone.press(Phone.FIRE); // 铁剑, the first stocked row, 600
        dismiss("成功购买铁剑X1");
        // 1000 − 600 = 400.
        assertEquals(400, world.player.gold);
        assertEquals(swords + 1, held(3));

        int potions = world.player.stacks[0][2];
        // Five RIGHT presses move from the first stocked row to 小恢复药.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE); // 小恢复药, 50: the quantity picker
        // The picker starts at one, so two RIGHT presses make three: 3 × 50 = 150, and 400 − 150 =
        // 250.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        dismiss("成功购买小恢复药X3");
        assertEquals(250, world.player.gold);
        assertEquals(potions + 3, world.player.stacks[0][2]);

        // The right soft key goes up one level, and DOWN twice reaches 离开, the third row.
        Phone.press(Phone.RIGHT_SOFT); // back to 购买/出售/离开
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 离开
        Phone.waitFor(() -> world.packedState(0, 0, false) == 4);
    }

    @Test
    public void buyingWithoutEnoughSilverRefusesWithMessage85() throws Exception {
        GameWorld world = Phone.world();
        // 599 is one short of the sword's 600.
        Phone.whilePaused(() -> world.player.gold = 599);
        openShop(14, 5, UP, Phone.UP);
        Phone.press(Phone.FIRE);
        int swords = held(3);
        Phone.press(Phone.FIRE); // 铁剑 600
        dismiss(world.messages[85]);
        assertEquals(swords, held(3));

        int potions = world.player.stacks[2][2];
        // One potion costs 400, within 599, but RIGHT raises the count to two, 800, which must be
        // refused without changing the silver or the stack.
        Phone.press(Phone.DOWN); // 大恢复药 400: one is within the silver, two are not
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        dismiss(world.messages[85]);
        assertEquals(599, world.player.gold);
        assertEquals(potions, world.player.stacks[2][2]);
        leave();
    }

    @Test
    public void sellingGivesAQuarterOfThePrice() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> {
            world.player.gold = 0;
            // Silver is set to 0, so the sale proceeds are the whole balance.
            world.player.addLoot(4, 0, 1, false); // 皮盔 200
            world.player.addLoot(98, 6, 3, false); // 小恢复药 50
        });
        int helmets = held(4);
        int potions = world.player.stacks[0][2];
        openShop(14, 5, UP, Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 出售
        // The sell list is ordered by the panel's rows, so the cursor is moved by key presses to
        // the helmet's row; 200 / 4 = 50.
        moveTo(4, 3);
        Phone.press(Phone.FIRE);
        dismiss(world.messages[86] + 50);
        assertEquals(50, world.player.gold);
        assertEquals(helmets - 1, held(4));

        // Two potions at a quarter of 50 each: 50 / 4 = 12 in integers, 12 × 2 = 24, and 50 + 24 =
        // 74.
        moveTo(0, 8);
        Phone.press(Phone.FIRE); // the quantity picker
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        dismiss(world.messages[86] + 24);
        assertEquals(74, world.player.gold);
        assertEquals(potions - 2, world.player.stacks[0][2]);
        leave();
    }

    @Test
    public void craftingRefusesWithoutSilverOrMaterials() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> {
            // The materials are enough, so only the silver is short here.
            world.player.gold = 599; // 兽牙刀 costs 1200 / 2
            world.player.addLoot(0, 5, 3, false);
            world.player.addLoot(1, 5, 2, false);
        });
        int fangs = world.player.stacks[41][2];
        int weapon = world.player.equipment[0][0];
        openShop(18, 5, UP, Phone.UP);
        Phone.press(Phone.FIRE); // 合成
        Phone.press(Phone.FIRE);
        dismiss(world.messages[85]);

        Phone.whilePaused(() -> {
            world.player.gold = 600;
            // The count is chosen to bring the hides held to one, so the silver is now enough but
            // the materials are not.
            world.player.addLoot(1, 5, 1 - world.player.stacks[42][2], false); // one hide of two
        });
        Phone.press(Phone.FIRE);
        dismiss(world.messages[87]);
        // A refused craft takes no silver and no fangs, and leaves the worn weapon as it was.
        assertEquals(600, world.player.gold);
        assertEquals(fangs, world.player.stacks[41][2]);
        assertEquals(weapon, world.player.equipment[0][0]);
        leave();
    }

    @Test
    public void craftingConsumesSilverAndMaterialsAndGivesTheItem() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> {
            world.player.gold = 700;
            world.player.addLoot(0, 5, 3, false); // 兽人獠牙
            world.player.addLoot(1, 5, 2, false); // 粗糙兽皮
        });
        int fangs = world.player.stacks[41][2];
        int hides = world.player.stacks[42][2];
        assertEquals(1, world.player.equipment[0][0]); // the 木剑 worn since the new game
        openShop(18, 5, UP, Phone.UP);
        Phone.press(Phone.FIRE); // 合成
        // The first recipe uses the worn 木剑 as its base.
        Phone.press(Phone.FIRE); // 兽牙刀: 木剑 + 3 fangs + 2 hides + 600
        dismiss(world.messages[88]);
        // 700 − 600 = 100.
        assertEquals(100, world.player.gold);
        assertEquals(fangs - 3, world.player.stacks[41][2]);
        assertEquals(hides - 2, world.player.stacks[42][2]);
        assertEquals(3, world.player.equipment[0][0]); // 兽牙刀 in the 木剑's place

        Phone.whilePaused(() -> {
            world.player.gold = 600;
            world.player.addLoot(0, 5, 3, false);
            world.player.addLoot(1, 5, 2, false);
            // With no 木剑 worn, the base must come from the bag; of two copies, only one may be
            // used.
            world.player.addLoot(0, 0, 1, false); // two 木剑 in the bag, none worn
            world.player.addLoot(0, 0, 1, false);
        });
        int made = held(2);
        Phone.press(Phone.FIRE);
        dismiss(world.messages[88]);
        assertEquals(0, world.player.gold);
        // One base is left of the two copies added.
        assertEquals(1, held(0)); // one base used, not both
        // The crafted item is counted in the bag under id 2.
        assertEquals(made + 1, held(2));
        leave();
    }

    @Test
    public void anEmptyCraftingListOpensAndPaintsAndIsLeft() throws Exception {
        GameWorld world = Phone.world();
        // The flags are copied first, because the world is shared and later crafting tests need
        // them back.
        byte[] seen = world.player.seenFlags.clone();
        // With every flag cleared, the crafting list is empty.
        Phone.whilePaused(() -> Arrays.fill(world.player.seenFlags, (byte) 0)); // nothing known to craft from
        openShop(18, 5, UP, Phone.UP);
        Phone.press(Phone.FIRE); // 合成
        ShopPanel panel = (ShopPanel) world.scenes.elementAt(0);
        // The empty list still opens in mode 4 with the cursor at 0.
        assertEquals(4, ItemMenu.mode);
        assertEquals(0, panel.cursorIndex);
        // Paints the empty panel onto an offscreen 240×320 image while paused; any exception fails
        // the test.
        Phone.whilePaused(() -> panel.paint(Image.createImage(240, 320).getGraphics()));
        // Two right soft presses leave the list and then the panel.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> world.packedState(0, 0, false) == 4);
        // Puts the original flags back for the tests that follow.
        Phone.whilePaused(() -> System.arraycopy(seen, 0, world.player.seenFlags, 0, seen.length));
    }

    @Test
    public void arenaRefusesBelowItsLevelOrSilverAndEntersTheArenaMap() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> world.player.gold = 49);
        // The arena keeper stands below the hero, so he faces DOWN and walks with DOWN.
        openShop(18, 9, DOWN, Phone.DOWN);
        // The second row, 勇者竞技, requires level 5, which a new hero does not have.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 勇者竞技: level 5
        dismiss("等级不够");
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // 兽人竞技: 50 silver
        dismiss(world.messages[85]);
        // Both refusals keep the hero on map 26.
        assertEquals(26, world.packedState(2, 0, false));

        // 100 silver pays the 50 fee, which leaves 50, and places the hero on map 45 at cell (3,
        // 9).
        Phone.whilePaused(() -> world.player.gold = 100);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> world.packedState(2, 0, false) == 45);
        assertEquals(50, world.player.gold);
        assertEquals(3, world.player.state[0]);
        assertEquals(9, world.player.state[1]);
    }

    @Test
    public void chestRefusesWithoutTheUnlockAndOpensWithIt() throws Exception {
        GameWorld world = Phone.world();
        int swords = held(1);
        int potions = world.player.stacks[0][2];
        Phone.whilePaused(() -> {
            // Clearing the unlock state makes the first attempt refuse, whatever the emulator's
            // stored purchases hold.
            Phone.engine().purchaseStates[4] = 0; // the unlock not owned, whatever the phone's record holds
            world.scriptRunner.enterMap(26, 21, 16, DOWN);
        });
        Phone.hold(Phone.DOWN, () -> TextDialog.lines != null);
        dismiss("请到秘籍购买宝箱解锁");
        assertEquals(swords, held(1));

        // the unlock bought on the 秘籍 page (right soft key), its entry 8, for 15000 silver
        Phone.whilePaused(() -> world.player.gold = 15000);
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key opens the purchase pages, state 13, with a scene on screen.
        Phone.waitFor(() -> world.packedState(0, 0, false) == 13 && world.scenes.size() > 0);
        // Two UP presses from the first entry reach the chest unlock.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.answer("宝箱解锁", Phone.FIRE);
        Phone.answer("购买成功", Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> world.packedState(0, 0, false) == 4);
        // Walking into the chest again with the unlock gives one more bag row with id 1 and three
        // small potions.
        Phone.hold(Phone.DOWN, () -> held(1) == swords + 1);
        assertEquals(potions + 3, world.player.stacks[0][2]);
    }

    /** Stands the hero next to an NPC of the town, walks into it and closes its greeting: its ShopPanel opens. */
    private static void openShop(int col, int row, int facing, int key) throws Exception {
        GameWorld world = Phone.world();
        // Places the hero on map 26 at the given cell and facing; `key` must point toward the NPC.
        Phone.whilePaused(() -> world.scriptRunner.enterMap(26, col, row, facing));
        Phone.hold(key, () -> TextDialog.lines != null);
        Phone.press(Phone.FIRE);
        // The panel counts as open once the state is 16 and a scene exists.
        Phone.waitFor(() -> world.packedState(0, 0, false) == 16 && world.scenes.size() > 0);
    }

    /** Moves the sell cursor by keys to the bag row of item `id` and kind `kind`. */
    private static void moveTo(int id, int kind) throws Exception {
        ShopPanel panel = (ShopPanel) Phone.world().scenes.elementAt(0);
        int at = 0;
        // Finds the first panel row whose id (column 0) and kind (column 3) match.
        while (panel.rows[at][0] != id || panel.rows[at][3] != kind) {
            at++;
        }
        // `pageIndex` is the panel's cursor; each RIGHT or LEFT press moves it one row toward the
        // target.
        while (panel.pageIndex != at) {
            Phone.press(panel.pageIndex < at ? Phone.RIGHT : Phone.LEFT);
        }
    }

    /** Backs out of the panel to play. */
    private static void leave() throws Exception {
        GameWorld world = Phone.world();
        // Keeps pressing the right soft key until state 16 ends, so it works from any depth of the
        // panel.
        while (world.packedState(0, 0, false) == 16) {
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    /** Waits for the message box to show exactly `text`, then closes it. */
    private static void dismiss(String text) throws Exception {
        // The exact match comes first; `answer` then waits a further 300 ms, presses OK and waits
        // until the text is gone.
        Phone.waitFor(() -> text.equals(Phone.shown()));
        Phone.answer(text, Phone.FIRE);
    }

    /**
     * Counts the bag entries whose first byte is `id`; potions are counted through `stacks`
     * instead.
     */
    private static int held(int id) {
        int count = 0;
        for (int i = 0; i < Phone.world().player.items.size(); i++) {
            if (((byte[]) Phone.world().player.items.elementAt(i))[0] == id) {
                count++;
            }
        }
        return count;
    }
}
