package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu and its pages, tasks and achievements, each test from a new game. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A new game; a game still running is left to the title through the system page's last row. */
    @Before
    public void newGame() throws Exception {
        GameWorld world = Phone.world();
        // Up to ten presses close text boxes and scenes until play is back in state 4 or the title
        // is reached.
        for (int i = 0; i < 10 && GameUtil.screenState != 100
                && (TextDialog.lines != null || world.scenes.size() > 0 || world.packedState(0, 0, false) != 4); i++) {
            Phone.press(TextDialog.lines != null ? Phone.FIRE : Phone.RIGHT_SOFT);
        }
        if (GameUtil.screenState != 100) {
            // Up from the first page wraps to the last (system) page, and up again on it reaches
            // its last row.
            Phone.press(Phone.LEFT_SOFT);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            // The leave prompt is answered with OK.
            dismiss();
            Phone.waitFor(() -> GameUtil.screenState == 100);
        }
        Phone.newGame();
    }

    @Test
    public void aStatPointRaisesTheChosenStatOnce() throws Exception {
        Map hero = Phone.world().player;
        Phone.whilePaused(() -> hero.statPoints = 1);
        // Attribute 9 is stamina, the third row of the page.
        int stamina = hero.attributes[9];
        int maxHp = hero.hitPoints[1];
        openPage(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(stamina + 1, hero.attributes[9]);
        // Each stamina point adds 10 to max hp.
        assertEquals(maxHp + 10, hero.hitPoints[1]);
        assertEquals(0, hero.statPoints);
        // With no points left, fire changes nothing.
        Phone.press(Phone.FIRE);
        assertEquals(stamina + 1, hero.attributes[9]);
    }

    @Test
    public void equippingASwordChangesTheAttackAndTheStartingSwordCannotBeDropped() throws Exception {
        Map hero = Phone.world().player;
        // Item 1 is the sword that the page equips.
        Phone.whilePaused(() -> hero.addLoot(1, 0, 1, false));
        int attack = hero.attributes[21];
        openPage(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        dismiss();
        // The attack loses the starting sword's 10 and gains the new sword's 18.
        assertEquals(attack - 10 + 18, hero.attributes[21]);
        assertEquals(2, hero.state[14]);
        // the starting sword went to the bag, and its last option, 丢弃, refuses
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("此物品不能丢弃", dismiss());
        // The starting sword, item 0, stays in the bag.
        assertEquals(0, ((byte[]) hero.items.elementAt(0))[0]);
    }

    @Test
    public void aTalentCostsItsPointOnlyWhenItsPrerequisiteIsMetAndGoesOnAShortcut() throws Exception {
        Map hero = Phone.world().player;
        // a point to spend; the potion key holds 中恢复药, item 1, the number 旋风斩 has among the talents
        Phone.whilePaused(() -> {
            hero.skillPoints = 1;
            hero.shortcuts[4] = 1;
        });
        openPage(2);
        // 天雷破 needs 旋风斩 at level 3
        Phone.press(Phone.RIGHT);
        // Two steps right reach 天雷破.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("未达到加点要求", dismiss());
        // The refused talent keeps level 0 and the point is kept too.
        assertEquals(0, hero.skillData[2][1]);
        assertEquals(1, hero.skillPoints);
        // 旋风斩
        Phone.press(Phone.LEFT);
        int level = hero.skillData[1][1];
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(level + 1, hero.skillData[1][1]);
        assertEquals(0, hero.skillPoints);
        // 快捷: the first skill slot; the potion shortcut stays
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, hero.shortcuts[0]);
        assertEquals(1, hero.shortcuts[4]);
    }

    @Test
    public void anAcceptedTaskShowsOnTheTaskPageAndCompletes() throws Exception {
        GameWorld world = Phone.world();
        hearTheOffer();
        Phone.press(Phone.FIRE);
        // Task progress 1 is taken, 2 is done and 3 is handed in.
        assertEquals(1, world.taskProgress[0][0]);
        // the map page shows where it leads; OK goes back to the game
        Phone.waitFor(() -> world.acceptedTask == 0);
        Phone.press(Phone.FIRE);
        dismiss();
        openPage(3);
        String[] lines = ((ItemMenu) page("taskPage")).labels;
        assertTrue(String.join("\n", lines).contains("消灭野外的兽人   0/3"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // two orcs done; the third, worn down, next to the hero, falls to the sword
        Phone.whilePaused(() -> {
            // Entry 4 counts the orcs killed so far.
            world.taskProgress[0][4] = 2;
            world.scriptRunner.enterMap(14, 15, 6, 1);
        });
        Phone.waitFor(() -> world.packedState(0, 0, false) == 4);
        Phone.whilePaused(() -> {
            for (int i = 0; i < world.spriteList.size(); i++) {
                Actor orc = (Actor) world.spriteList.elementAt(i);
                // Bits 4 to 9 of the type code equal 2 for an orc.
                if ((orc.typeCode >> 4 & 63) == 2) {
                    orc.hitPoints[0] = 1;
                }
            }
        });
        // Stops after 20 presses; the assert below checks the task was completed.
        for (int i = 0; i < 20 && world.taskProgress[0][0] != 2; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, world.taskProgress[0][0]);
        int gold = world.player.gold;
        talkToTheTaskGiver();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> world.taskProgress[0][0] == 3);
        // Handing in the task pays 500 gold.
        assertEquals(gold + 500, world.player.gold);
    }

    @Test
    public void aDeclinedTaskStaysUntakenAndTheMenuOpensOnItsFirstPage() throws Exception {
        GameWorld world = Phone.world();
        hearTheOffer();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("任务未接受！", dismiss());
        dismiss();
        assertEquals(0, world.taskProgress[0][0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> world.scenes.size() > 0);
        // A fresh menu opens on page 0 without focus.
        assertEquals(0, ((MenuScreen) world.scenes.elementAt(0)).pageIndex);
        assertFalse(MenuScreen.focused);
    }

    @Test
    public void drinkingTheTenthPotionEarnsAnAchievementWhoseBonusAppliesOnceEquipped() throws Exception {
        GameWorld world = Phone.world();
        Map hero = world.player;
        // not below half the health, where a potion is drunk of its own accord
        Phone.whilePaused(() -> {
            // Nine potions so far, so this drink is the tenth.
            world.potionsUsed = 9;
            hero.hitPoints[1] = 500;
            // 250 is exactly half of 500, not below it.
            hero.hitPoints[0] = 250;
            hero.addLoot(98, 6, 2, false);
        });
        openPage(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // 250 + 100 = 350, with no bonus yet.
        assertEquals(350, hero.hitPoints[0]);
        assertEquals("获得成就：药剂学徒", dismiss());
        // 修行: the second row's second medal
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // achievementLevels[a][1] = 1 means the medal is equipped.
        assertEquals(1, world.achievementLevels[5][1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // the potion key: 10% more
        Phone.press(42);
        // 350 + 100 × 1.1 = 460.
        assertEquals(460, hero.hitPoints[0]);
    }

    @Test
    public void onlyAnEarnedAchievementCanBeEquipped() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> {
            world.potionsUsed = 10;
            // Awards the potion achievement without a drink.
            world.checkAchievement(5, false);
        });
        openPage(5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, world.achievementLevels[5][1]);
        // 骑士中尉 (40 kills) is not earned
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // Fire on an unearned medal leaves both it and the equipped one as they were.
        assertEquals(0, world.achievementLevels[4][1]);
        assertEquals(1, world.achievementLevels[5][1]);
    }

    /** Opens the menu with the left soft key and enters page `page`. */
    private static void openPage(int page) throws Exception {
        GameWorld world = Phone.world();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> world.scenes.size() > 0);
        // Each down step moves one page down the list.
        for (int i = 0; i < page; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(MenuScreen.focused);
    }

    /** The page the open menu shows. */
    private static Object page(String name) throws Exception {
        Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Phone.world().scenes.elementAt(0));
    }

    /** Waits for a message box and closes it with OK; returns its first line. */
    private static String dismiss() throws Exception {
        Phone.waitFor(() -> TextDialog.lines != null);
        String[] shown = TextDialog.lines;
        Phone.press(Phone.FIRE);
        // Waits for a different array, so a box that follows right after still counts as closing
        // this one.
        Phone.waitFor(() -> TextDialog.lines != shown);
        return shown[0];
    }

    /** Stands below the task giver of the town and walks into him until he speaks. */
    private static void talkToTheTaskGiver() throws Exception {
        GameWorld world = Phone.world();
        Phone.whilePaused(() -> world.scriptRunner.enterMap(26, 9, 5, 2));
        Phone.hold(Phone.UP, () -> TextDialog.lines != null);
    }

    /** After his words, the task page offers his task. */
    private static void hearTheOffer() throws Exception {
        GameWorld world = Phone.world();
        talkToTheTaskGiver();
        Phone.press(Phone.FIRE);
        // The offer is ready once task 0 is offered and the menu scene is open.
        Phone.waitFor(() -> world.offeredTask == 0 && world.scenes.size() > 0);
    }
}
