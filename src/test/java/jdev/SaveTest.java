/*
 * Drives saving and loading through the emulated keys, including pause and resume by the phone and
 * quitting the MIDlet. Before each test the running MIDlet is deactivated, its game loop is
 * awaited until it stops, and the MIDlet is ended. Then the three record stores are deleted and
 * the MIDlet is launched again in the same emulator. The reload test quits and relaunches in the
 * middle of the test, so a new engine must rebuild the game only from what was saved.
 * `saveIntoSlot1` and `leaveToTheTitle` hold the key sequences that several tests share.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Save at the save point, continue from the title, pause and resume, quit. */
public class SaveTest {

    /** Each test starts on the title of a newly started MIDlet whose record stores are empty. */
    @Before
    public void freshPhone() throws Exception {
        // On the first test no MIDlet has run yet, so it is only started and nothing needs to be
        // torn down.
        if (CatMID.instance == null) {
            Phone.start();
            return;
        }
        // Order matters: the loop must have stopped before `exit` and `relaunch`, or a new start
        // would only resume the old thread.
        Phone.engine().setActive(false);
        waitForTheLoopToEnd();
        CatMID.exit();
        String[] stores = {"game", "game1", "game2"};
        for (int i = 0; i < stores.length; i++) {
            try {
                // A store that does not exist makes the delete throw, which is ignored, so that
                // any of the three may be absent.
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception none) {
            }
        }
        relaunch();
    }

    @Test
    public void theSavedGameComesBackInANewEngine() throws Exception {
        // Gives experience, 800 silver, gear and three potions, and leaves the hero at 1 HP,
        // placed left of the save point on map 26.
        Phone.newGame();
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> {
            world.player.addExp(300, true);
            world.player.addLoot(800, 4, 0, false);
            world.player.addLoot(1, 0, 1, false);
            world.player.addLoot(98, 6, 3, false);
            world.player.hitPoints[0] = 1;
            world.scriptRunner.enterMap(26, 11, 10, 1);
        });
        saveIntoSlot1(false);
        Map hero = world.player;
        // Saving refills health, so the 1 HP set above has become the maximum.
        assertEquals(hero.hitPoints[1], hero.hitPoints[0]);
        // These values are taken after the save, so they are what the loaded game must reproduce.
        byte[] cell = {hero.state[0], hero.state[1]};
        short[] position = {hero.attributes[0], hero.attributes[1]};
        byte level = hero.state[5];
        byte[] bag = (byte[]) hero.items.elementAt(hero.items.size() - 1);
        byte potions = hero.stacks[0][2];
        // The 300 experience must have raised the level above 1, or an unsaved level would go
        // unnoticed.
        assertTrue(level > 1);

        // Quits from the title with its top row reached by UP, then waits for the MIDlet instance
        // to go and for the loop thread to stop before starting again.
        leaveToTheTitle();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // 退出
        Phone.waitFor(() -> CatMID.instance == null);
        waitForTheLoopToEnd();
        relaunch();
        GameWorld loaded = Phone.world();
        // A different `GameWorld` proves that the load comes from the record store, not from
        // objects left in memory.
        assertNotSame(world, loaded);
        // The slot summaries (name, level, map) are read at launch, before any slot is opened.
        assertEquals("存档一", AutoWalker.savedNames[0]);
        assertEquals(level, loaded.slotLevels[0]);
        assertEquals(26, loaded.slotMaps[0]);

        // The second title row continues; slot screen 5 opens with slot 1 under the cursor, and
        // loading asks first.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 继续游戏
        Phone.waitFor(() -> GameUtil.screenState == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> TextDialog.lines != null);
        assertEquals("是否读取此存档？", TextDialog.lines[0]);
        Phone.press(Phone.FIRE);
        // The wait covers both the return to play (101) and the hero standing ready (4).
        Phone.waitFor(() -> GameUtil.screenState == 101 && loaded.packedState(0, 0, false) == 4);
        Map back = loaded.player;
        assertEquals(26, loaded.packedState(2, 0, false));
        assertArrayEquals(cell, new byte[] {back.state[0], back.state[1]});
        assertArrayEquals(position, new short[] {back.attributes[0], back.attributes[1]});
        assertEquals(level, back.state[5]);
        assertEquals(800, back.gold);
        assertEquals(hero.items.size(), back.items.size());
        assertArrayEquals(bag, (byte[]) back.items.elementAt(back.items.size() - 1));
        assertEquals(potions, back.stacks[0][2]);
        short y = back.attributes[1];
        // Walking down proves that the loaded hero is not stuck.
        Phone.hold(Phone.DOWN, () -> back.attributes[1] > y + 16);
    }

    /**
     * From a title whose stores were just deleted, slot 1 is empty: OK on its message returns to
     * the slot screen with no player, and the right soft key goes back to the title.
     */
    @Test
    public void anEmptySlotCannotBeLoaded() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameUtil.screenState == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> TextDialog.lines != null);
        assertEquals("此存档为空！", TextDialog.lines[0]);
        Phone.press(Phone.FIRE);
        assertNull(TextDialog.lines);
        assertEquals(5, GameUtil.screenState);
        assertTrue(Phone.world().idle);
        assertNull(Phone.world().player);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(100, GameUtil.screenState);
    }

    /**
     * Saves 300 silver, then adds 400 and saves over the same slot, which must ask before
     * overwriting. Continuing from the title must then show 700, the newer save.
     */
    @Test
    public void overwritingAndLeavingAskFirstAndTheTitleContinuesTheNewerSave() throws Exception {
        Phone.newGame();
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> {
            world.player.addLoot(300, 4, 0, false);
            world.scriptRunner.enterMap(26, 11, 10, 1);
        });
        saveIntoSlot1(false);
        Phone.whilePaused(() -> {
            world.player.addLoot(400, 4, 0, false);
            world.scriptRunner.enterMap(26, 11, 10, 1);
        });
        saveIntoSlot1(true);

        // The menu's last page and its last row are reached with UP from the first entry.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // 返回主菜单
        Phone.waitFor(() -> TextDialog.lines != null);
        // Declining leaves the game running with the hero still present.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(101, GameUtil.screenState);
        assertNotNull(world.player);
        // FIRE chooses the same row again, and this time the leave is confirmed.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> TextDialog.lines != null);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameUtil.screenState == 100);
        // Returning to the title reuses this world and clears its player.
        assertNull(world.player);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameUtil.screenState == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> TextDialog.lines != null);
        Phone.press(Phone.FIRE);
        // The same `world` object is filled again by the load.
        Phone.waitFor(() -> GameUtil.screenState == 101 && world.packedState(0, 0, false) == 4);
        assertEquals(700, world.player.gold);
        assertEquals(26, world.packedState(2, 0, false));
    }

    /**
     * `counters[0]` still has the same value after 300 ms, so play is frozen while the state is
     * 102; `startApp` brings it back to 101 and walking works again.
     */
    @Test
    public void thePhonesPauseFreezesPlayUntilTheSecondStart() throws Exception {
        Phone.newGame();
        GameWorld world = Phone.world();
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        phone.pauseApp();
        assertEquals(102, GameUtil.screenState);
        int frame = world.counters[0];
        Thread.sleep(300);
        assertEquals(frame, world.counters[0]);
        phone.startApp();
        Phone.waitFor(() -> GameUtil.screenState == 101);
        short x = world.player.attributes[0];
        Phone.hold(Phone.RIGHT, () -> world.player.attributes[0] > x + 16);
    }

    /**
     * Showing another screen alone puts the game into 102. Showing the canvas again returns it to
     * 101 even before `startApp` is called.
     */
    @Test
    public void aScreenOverTheGamePausesItUntilTheGameIsShownAgain() throws Exception {
        Phone.newGame();
        GameWorld world = Phone.world();
        Display display = Display.getDisplay(CatMID.instance);
        display.setCurrent(new Form("来电"));
        Phone.waitFor(() -> GameUtil.screenState == 102);
        MIDletBridge.getMIDletAccess().pauseApp();
        int frame = world.counters[0];
        Thread.sleep(300);
        assertEquals(frame, world.counters[0]);
        display.setCurrent(CatMID.canvas);
        Phone.waitFor(() -> GameUtil.screenState == 101);
        MIDletBridge.getMIDletAccess().startApp();
        short x = world.player.attributes[0];
        Phone.hold(Phone.RIGHT, () -> world.player.attributes[0] > x + 16);
    }

    /** Walks into the save point (the hero stands left of it) and saves into slot 1, confirming an overwrite when asked. */
    private static void saveIntoSlot1(boolean used) throws Exception {
        // The hero must already stand to the left of the save point, as `enterMap(26, 11, 10, 1)`
        // leaves him.
        Phone.hold(Phone.RIGHT, () -> TextDialog.lines != null);
        assertEquals("是否在此保存进度？", TextDialog.lines[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameUtil.screenState == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> TextDialog.lines != null);
        // When the slot is used, the right soft key first declines the overwrite, which must close
        // the dialog and stay on the slot screen; the save is then chosen again and confirmed.
        if (used) {
            assertEquals("是否覆盖此存档？", TextDialog.lines[0]);
            Phone.press(Phone.RIGHT_SOFT);
            assertNull(TextDialog.lines);
            assertEquals(5, GameUtil.screenState);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> TextDialog.lines != null);
            Phone.press(Phone.FIRE);
            // The dialog array is replaced rather than cleared, so the wait is for a first line
            // other than the question.
            Phone.waitFor(() -> TextDialog.lines != null && !"是否覆盖此存档？".equals(TextDialog.lines[0]));
        }
        assertEquals("保存成功！", TextDialog.lines[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameUtil.screenState == 101);
    }

    /** The menu's system page, its last row (返回主菜单), yes. */
    private static void leaveToTheTitle() throws Exception {
        // LEFT_SOFT opens the menu; UP from the first page reaches the last one, and UP again
        // reaches its last row.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> TextDialog.lines != null);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameUtil.screenState == 100);
    }

    /** The game's thread ends when the MIDlet ends; until then a new start only resumes it. */
    private static void waitForTheLoopToEnd() throws Exception {
        // `running` is a private static field of `GameLoop`, read by reflection.
        Field running = GameLoop.class.getDeclaredField("running");
        running.setAccessible(true);
        Phone.waitFor(() -> !running.getBoolean(null));
    }

    /**
     * Starts the MIDlet again in this emulator, as the phone does after it ended: the record stores are kept. A phone
     * starts it in a new VM; here the classes stay loaded, so the statics that keep the old engine are cleared first.
     */
    private static void relaunch() throws Exception {
        // Sets the static `instance` fields of `TextDialog` and `DialogFactory` to null, so the
        // new MIDlet builds its own dialogs.
        Class<?>[] singletons = {TextDialog.class, DialogFactory.class};
        for (int i = 0; i < singletons.length; i++) {
            Field instance = singletons[i].getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Setting the screen state back to 0 makes the wait below see the new MIDlet's title, not
        // the value left by the old one.
        GameUtil.screenState = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(() -> GameUtil.screenState == 100);
    }
}
