/*
 * Drives the started game through the page the right soft key opens: it buys entries by key
 * presses and checks gold, slot count, purchase states and coinsEarned against how many messages
 * the SMS connection allows. All tests share one game started once. Each test sets the values it
 * relies on while paused and closes the page back to play.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The 秘籍 page (right soft key in play): SMS purchases through the billing stand-in, silver purchases. */
public class SmsShopTest {

    /**
     * Runs once for the class, so the phone and the game stay up across every test and each test
     * must leave the page closed.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    /** From play: opens 秘籍 and moves the cursor to `entry` the short way round the ten. */
    private static void openAt(int entry) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        // Waits for packedState to read 13 with a scene pushed, so the cursor presses reach the
        // page and not play.
        Phone.waitFor(() -> Phone.world().packedState(0, 0, false) == 13 && Phone.world().scenes.size() > 0);
        // Takes 10 - entry UP presses above 5 and entry DOWN presses otherwise: entry 8 gives two
        // UP, entry 5 gives five DOWN, entry 0 gives none.
        for (int i = 0; i < (entry > 5 ? 10 - entry : entry); i++) {
            Phone.press(entry > 5 ? Phone.UP : Phone.DOWN);
        }
    }

    private static void close() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        // Waiting for packedState 4 again keeps the next test from pressing keys before play
        // resumes.
        Phone.waitFor(() -> Phone.world().packedState(0, 0, false) == 4);
    }

    @Test
    public void rightSoftKeyOpensTheSecretPageAndClosesItBackToPlay() throws Exception {
        GameWorld world = Phone.world();
        openAt(0);
        assertTrue(world.scenes.elementAt(0) instanceof ShopMenu);
        // The page text holds one line per entry, ten in all, matching the wrap in openAt.
        assertEquals(10, GameUtil.split(Phone.engine().texts[2], '\n').length);
        close();
        assertEquals(0, world.scenes.size());
        int x = world.player.attributes[0];
        // Holding RIGHT until attribute 0 grows by more than 8 shows the keys steer the player
        // again after closing.
        Phone.hold(Phone.RIGHT, () -> world.player.attributes[0] > x + 8);
    }

    @Test
    public void smsPurchaseDeclinedOrRefusedGrantsNothing() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> world.player.gold = 100);
        short sent = world.coinsEarned;
        openAt(2);
        try {
            // declined at the prompt: nothing goes out, although the billing would let it through
            Connection.letThrough(1);
            Phone.press(Phone.FIRE);
            Phone.answer("五万银两", Phone.RIGHT_SOFT);
        } finally {
            // Reset in finally so an unused allowance never lets a later test's message through.
            Connection.letThrough(0);
        }
        // Gives any purchase that did go out time to show in gold before the check.
        Thread.sleep(300);
        assertEquals(100, world.player.gold);
        // confirmed and refused as unpaid: the prompt carries the price from the settings, the refusal is said
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.shown().contains("五万银两"));
        assertTrue(Phone.shown().contains("信息费" + Controller.setting("price") + "元"));
        Phone.answer("五万银两", Phone.FIRE);
        Phone.answer("失败", Phone.FIRE);
        assertEquals(100, world.player.gold);
        // coinsEarned rises by one only for a message that went through, as the rage pack test
        // shows.
        assertEquals(sent, world.coinsEarned);
        close();
    }

    @Test
    public void ragePackLetThroughSetsItsStateCountsTheSmsAndIsNotSoldTwice() throws Exception {
        GameWorld world = Phone.world();
        Session engine = Phone.engine();
        // Marks the pack unbought, since JUnit fixes no test order and another test run may have
        // bought it.
        Phone.whilePaused(() -> engine.purchaseStates[0] = 0);
        short sent = world.coinsEarned;
        openAt(0);
        try {
            Connection.letThrough(1);
            Phone.press(Phone.FIRE);
            Phone.answer("是否购买", Phone.FIRE);
            Phone.answer("购买成功", Phone.FIRE);
            assertEquals(2, engine.purchaseStates[0]);
            assertEquals(sent + 1, world.coinsEarned);
            // bought once: it only says so and sends nothing more
            Connection.letThrough(1);
            Phone.press(Phone.FIRE);
            Phone.answer("已经购买怒气礼包", Phone.FIRE);
            assertEquals(sent + 1, world.coinsEarned);
        } finally {
            Connection.letThrough(0);
        }
        close();
    }

    @Test
    public void bagEntryTakes15000SilverAndAdds14SlotsOnlyWhenThereIsEnough() throws Exception {
        GameWorld world = Phone.world();
        // Exactly the price, so the first buy leaves 0 and the second must fail for lack of
        // silver.
        Phone.whilePaused(() -> world.player.gold = 15000);
        int slots = world.player.slotCount;
        openAt(5);
        Phone.press(Phone.FIRE);
        Phone.answer("14格", Phone.FIRE);
        Phone.answer("购买成功", Phone.FIRE);
        assertEquals(0, world.player.gold);
        assertEquals(slots + 14, world.player.slotCount);
        Phone.press(Phone.FIRE);
        Phone.answer("14格", Phone.FIRE);
        Phone.answer("银两不足", Phone.FIRE);
        assertEquals(0, world.player.gold);
        assertEquals(slots + 14, world.player.slotCount);
        close();
    }

    @Test
    public void chestUnlockTakes15000SilverOnce() throws Exception {
        GameWorld world = Phone.world();
        Session engine = Phone.engine();
        Phone.whilePaused(() -> {
            engine.purchaseStates[4] = 0;
            // Enough for two buys, so the second refusal comes from purchase state 4, not from
            // money.
            world.player.gold = 30000;
        });
        openAt(8);
        Phone.press(Phone.FIRE);
        Phone.answer("宝箱解锁", Phone.FIRE);
        Phone.answer("购买成功", Phone.FIRE);
        assertEquals(1, engine.purchaseStates[4]);
        assertEquals(15000, world.player.gold);
        Phone.press(Phone.FIRE);
        Phone.answer("已购买宝箱解锁", Phone.FIRE);
        assertEquals(15000, world.player.gold);
        close();
    }
}
