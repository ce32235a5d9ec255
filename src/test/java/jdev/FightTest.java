/*
 * Drives the running game through the Phone harness with key presses and paused state edits, then
 * checks the hero's fights, rewards, potions, skills, riding and death on level 14 and in the
 * town. One game is started once for the whole class, and a new game is begun only when a test has
 * left it at the title, so each test inherits the state that earlier tests left behind. The enter
 * helper places the hero and finds a live monster, fireUntil attacks until a condition holds, and
 * walk steers the hero onto a drop.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fighting on the field (level 14), its rewards, the potions, riding and the hero's death, driven by keys. */
public class FightTest {

    /**
     * Character codes of the phone keys '0', '1', '*' and '#'.
     */
    private static final int KEY_0 = 48, KEY_1 = 49, STAR = 42, HASH = 35;
    /**
     * Read again from the harness before each test.
     */
    private static GameWorld world;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void play() throws Exception {
        // Screen state 100 is the title that the death test ends on (it waits for it), so only
        // then does a fresh game have to be started.
        if (GameUtil.screenState == 100) {
            Phone.newGame();
        }
        world = Phone.world();
    }

    @Test
    public void hittingAMonsterLowersItsHpAndKillingItGivesTheHeroItsExperience() throws Exception {
        Actor orc = enter(15, 6, 1, 4);
        int exp = world.player.experience[0];
        fireUntil(() -> orc.hitPoints[0] < orc.hitPoints[1]);
        // One-element array so the lambda can keep the highest combo step seen between presses.
        int[] combo = {0};
        fireUntil(() -> {
            combo[0] = Math.max(combo[0], world.player.state[12]);
            return orc.hitPoints[0] == 0;
        });
        Phone.waitFor(() -> world.player.experience[0] > exp);
        // The reward is five times the monster's attributes[14]; for example, 3 there gives 15
        // experience.
        assertEquals(exp + 5 * orc.attributes[14], world.player.experience[0]);
        assertTrue("the attack chains into its combo steps", combo[0] > 0);
    }

    @Test
    public void aLevelUpRaisesTheLevelAndHpAndCarriesTheExperienceOver() throws Exception {
        Actor orc = enter(15, 6, 1, 4);
        Map hero = world.player;
        int level = hero.state[5], hp = hero.hitPoints[1], need = hero.experience[1];
        // Experience one short of the next level makes any kill level up, the HP cut shows that
        // the level-up refills HP, and 1 HP makes the next hit kill.
        Phone.whilePaused(() -> {
            hero.experience[0] = need - 1;
            hero.hitPoints[0] = hp - 20;
            orc.hitPoints[0] = 1;
        });
        fireUntil(() -> hero.state[5] > level);
        assertEquals(level + 1, hero.state[5]);
        assertEquals(hp + 10, hero.hitPoints[1]);
        assertEquals(hero.hitPoints[1], hero.hitPoints[0]);
        // The surplus carries over: with need 100 and a reward of 15, experience goes 99 + 15 =
        // 114, and 114 - 100 leaves 14, which is 15 - 1.
        assertEquals(5 * orc.attributes[14] - 1, hero.experience[0]);
        // For example, need 100 at level 1 gives a new need of 100 + 10 + 100 = 210.
        assertEquals(need + level * 10 + 100, hero.experience[1]);
    }

    @Test
    public void aDeadMonsterDropsWhatTheHeroPicksUpByWalkingOverIt() throws Exception {
        Actor orc = enter(15, 6, 1, 4);
        Map hero = world.player;
        Phone.whilePaused(() -> orc.hitPoints[0] = 1);
        fireUntil(() -> world.eventManager.drops.size() > 0);
        short[] drop = (short[]) world.eventManager.drops.elementAt(0);
        // drop[3] is the kind: 4 adds drop[0] as gold, 5 is a material stack at drop[0] +
        // materialIdBase, 6 is an item stack at drop[0] - itemIdBase, and any other kind is
        // appended to items. The count held before the pickup is kept for the comparison.
        int gold = hero.gold, things = hero.items.size(), held = drop[3] == 5 ? hero.stacks[drop[0] + hero.materialIdBase][2]
                : drop[3] == 6 ? hero.stacks[drop[0] - hero.itemIdBase][2] : 0;
        // Walks along x first and then along y; each walk stops early once the drop is gone.
        walk(drop[1] - hero.attributes[0], Phone.RIGHT, Phone.LEFT, drop);
        walk(drop[2] - hero.attributes[1], Phone.DOWN, Phone.UP, drop);
        assertFalse(world.eventManager.drops.contains(drop));
        if (drop[3] == 4) {
            assertEquals(gold + drop[0], hero.gold);
        } else if (drop[3] == 5) {
            assertEquals(held + 1, hero.stacks[drop[0] + hero.materialIdBase][2]);
        } else if (drop[3] == 6) {
            assertEquals(held + 1, hero.stacks[drop[0] - hero.itemIdBase][2]);
        } else {
            assertEquals(things + 1, hero.items.size());
            assertEquals(drop[0], ((byte[]) hero.items.lastElement())[0]);
        }
    }

    @Test
    public void potionsOnTheStarAndHashKeysRestoreHpAndRageUpToTheirCapsAndAnEmptySlotGivesNothing() throws Exception {
        enter(5, 5, 0, -1);
        Map hero = world.player;
        int hpPotions = hero.stacks[0][2], ragePotions = hero.stacks[3][2];
        Phone.whilePaused(() -> {
            // Adds two potions each to stack 0 (HP) and stack 3 (rage), so one press leaves one
            // more than before and a second leaves the starting count.
            hero.addLoot(98, 6, 2, false);
            hero.addLoot(101, 6, 2, false);
            hero.hitPoints[1] = 300;
            hero.hitPoints[0] = 160;
            hero.attributes[20] = 30;
        });
        Phone.press(STAR);
        // One HP potion adds 100, giving 160 + 100 = 260; the second is capped at the maximum of
        // 300.
        assertEquals(260, hero.hitPoints[0]);
        assertEquals(hpPotions + 1, hero.stacks[0][2]);
        Phone.press(STAR);
        assertEquals(300, hero.hitPoints[0]);
        assertEquals(hpPotions, hero.stacks[0][2]);
        Phone.press(HASH);
        // A rage potion adds 50, giving 30 + 50 = 80, and the next stops at 100.
        assertEquals(80, hero.attributes[20]);
        Phone.press(HASH);
        assertEquals(100, hero.attributes[20]);
        assertEquals(ragePotions, hero.stacks[3][2]);
        // Uses up the rest of the rage potions so that the next press finds the slot empty.
        while (hero.stacks[3][2] > 0) {
            Phone.press(HASH);
        }
        int bag = hero.usedSlots;
        Phone.whilePaused(() -> hero.attributes[20] = 30);
        Phone.press(HASH);
        assertEquals("an empty slot gives nothing", 30, hero.attributes[20]);
        assertEquals("and leaves the bag count as it is", bag, hero.usedSlots);
    }

    @Test
    public void belowHalfHpTheHeroDrinksHisStrongestPotionByHimself() throws Exception {
        enter(5, 5, 0, -1);
        Map hero = world.player;
        int max = hero.hitPoints[1], small = hero.stacks[0][2], large = hero.stacks[2][2];
        Phone.whilePaused(() -> {
            hero.addLoot(98, 6, 1, false);
            hero.addLoot(100, 6, 1, false);
            // One above half is not yet low enough for the hero to drink by himself.
            hero.hitPoints[0] = max / 2 + 1;
        });
        Thread.sleep(300);
        // The large potion, stack 2, is still there after a short wait.
        assertEquals("not above half", large + 1, hero.stacks[2][2]);
        Phone.whilePaused(() -> hero.hitPoints[0] = max / 2 - 1);
        // Below half the large potion is drunk and HP reaches the maximum, while the small stack
        // stays as it was.
        Phone.waitFor(() -> hero.hitPoints[0] == max);
        assertEquals(large, hero.stacks[2][2]);
        assertEquals(small + 1, hero.stacks[0][2]);
    }

    @Test
    public void aLearntSkillOnItsKeyCostsRageAndIsRefusedWithoutRageOrOnAMount() throws Exception {
        enter(5, 5, 0, -1);
        Map hero = world.player;
        int skill = 0;
        // Looks for the first of the 17 skills that is learnt (skillData[s][1] non-zero) and not
        // passive.
        while (skill < 17 && (hero.skillData[skill][1] == 0 || EventManager.isPassive((byte) skill) == 1)) {
            skill++;
        }
        assertTrue("the hero starts with a skill to cast", skill < 17);
        int learnt = skill;
        // Column 3 of the skill table is the rage cost that the test checks.
        int cost = GameUtil.readEntry(world.engine.skillTable, skill, 3, 0, null, false);
        Phone.whilePaused(() -> {
            hero.shortcuts[0] = (byte) learnt;
            // Shortcut 0 is bound to KEY_1. Rage one short of the cost must be refused, and
            // state[44] set to -1 shows whether a cast took place.
            hero.attributes[20] = (short) (cost - 1);
            hero.state[44] = -1;
        });
        Phone.press(KEY_1);
        assertEquals(-1, hero.state[44]);
        assertEquals(cost - 1, hero.attributes[20]);
        Phone.whilePaused(() -> hero.attributes[20] = (short) (cost + 5));
        Phone.press(KEY_1);
        assertEquals(learnt, hero.state[44]);
        // With rage at cost + 5, a cast leaves exactly 5.
        assertEquals(5, hero.attributes[20]);
        // Waits for the hero to be idle (state[10] 0) before KEY_0 mounts him.
        Phone.waitFor(() -> hero.state[10] == 0);
        Phone.whilePaused(() -> hero.attributes[20] = (short) (cost + 5));
        Phone.press(KEY_0);
        assertTrue(EventManager.mounted);
        Phone.press(KEY_1);
        Phone.waitFor(() -> TextDialog.lines != null);
        assertTrue(String.join("", TextDialog.lines).contains("骑乘状态不能使用技能"));
        Phone.press(Phone.FIRE);
        // The refused cast on a mount leaves the rage as it was.
        assertEquals(cost + 5, hero.attributes[20]);
        Phone.press(KEY_0);
        assertFalse(EventManager.mounted);
    }

    @Test
    public void aCastSkillStaysOnItsCooldownWhenThePotionKeyHoldsItsNumber() throws Exception {
        enter(5, 5, 0, -1);
        Map hero = world.player;
        Phone.whilePaused(() -> {
            hero.shortcuts[0] = 1;
            // Shortcut 4 also holds skill 1.
            hero.shortcuts[4] = 1;
            hero.attributes[20] = 100;
        });
        Phone.press(KEY_1);
        assertEquals(1, hero.state[44]);
        Thread.sleep(500);
        // Half a second after the cast the cooldown field reads 0, and the test waits for it to
        // climb back to skillData[1][2].
        assertEquals("旋风斩 cools down for 2 s", 0, hero.skillData[1][4]);
        Phone.waitFor(() -> hero.skillData[1][4] == hero.skillData[1][2]);
    }

    @Test
    public void theOverlordQuakePushesTheOrcsAroundTheHeroAway() throws Exception {
        Actor orc = enter(15, 6, 1, 4);
        Map hero = world.player;
        // Waits until the orc is within 40 pixels (summed over both axes) so the push can be
        // measured.
        Phone.waitFor(() -> apart(orc, hero) < 40);
        // 霸王震, skill 12, learnt as the talent page teaches it
        Phone.whilePaused(() -> {
            hero.skillData[12][1] = 1;
            // Learning sets the learnt flag and copies column 1 of the skill table into
            // skillData[12][3].
            hero.skillData[12][3] = (byte) GameUtil.readEntry(world.engine.skillTable, 12, 1, 0, null, false);
            hero.shortcuts[0] = 12;
            hero.attributes[20] = 100;
        });
        int before = apart(orc, hero);
        Phone.press(KEY_1);
        assertEquals(12, hero.state[44]);
        // state[10] stays 26 while the quake plays; only afterwards is the distance compared.
        Phone.waitFor(() -> hero.state[10] != 26);
        assertTrue(apart(orc, hero) > before);
    }

    @Test
    public void mountingIsRefusedOnATownLevelAndAllowedOnTheFieldAndARiderGetsOffInTheTown() throws Exception {
        Map hero = world.player;
        // Map 26 is the town; packedState(2) is the current map and packedState(0) being 4 means
        // normal play.
        Phone.whilePaused(() -> world.scriptRunner.enterMap(26, 3, 10, 1));
        Phone.waitFor(() -> world.packedState(2, 0, false) == 26 && world.packedState(0, 0, false) == 4);
        Phone.press(Phone.FIRE);
        assertEquals("no attack in town", 0, hero.state[10]);
        Phone.press(KEY_0);
        Phone.waitFor(() -> TextDialog.lines != null);
        assertTrue(String.join("", TextDialog.lines).contains("不能使用骑乘"));
        Phone.press(Phone.FIRE);
        assertFalse(EventManager.mounted);
        enter(5, 5, 0, -1);
        Phone.press(KEY_0);
        assertTrue(EventManager.mounted);
        // Mounting puts the hero into state 12, and getting off returns him to 0.
        assertEquals(12, hero.state[10]);
        int y = hero.attributes[1];
        Phone.hold(Phone.DOWN, () -> hero.attributes[1] > y + 16);
        Phone.press(KEY_0);
        assertFalse(EventManager.mounted);
        assertEquals(0, hero.state[10]);
        // From this cell on level 14, riding right leads into the town.
        enter(27, 11, 1, -1);
        Phone.press(KEY_0);
        assertTrue(EventManager.mounted);
        Phone.hold(Phone.RIGHT, () -> world.packedState(2, 0, false) == 26);
        Phone.waitFor(() -> world.packedState(0, 0, false) == 4);
        assertFalse("a rider gets off in the town", EventManager.mounted);
        assertEquals(0, hero.state[10]);
    }

    @Test
    public void theHeroDeathAsksToLeaveAndLeadsBackToTheTitle() throws Exception {
        enter(15, 6, 1, 4);
        Phone.whilePaused(() -> {
            // Empties the three potion stacks so that the automatic drink cannot save the hero at
            // 1 HP.
            for (int i = 0; i < 3; i++) {
                world.player.stacks[i][2] = 0;
            }
            world.player.hitPoints[0] = 1;
        });
        Phone.waitFor(() -> TextDialog.lines != null);
        // The first prompt shows text 6 of the engine.
        assertEquals(world.engine.getText(6, -1), String.join("", TextDialog.lines));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> TextDialog.lines != null);
        // The back key leads to a second prompt on screen state 101, and fire then returns to the
        // title with no player.
        assertEquals(101, GameUtil.screenState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameUtil.screenState == 100);
        assertEquals(null, world.player);
    }

    /** Enters level 14 at the cell, facing `facing`, and returns the monster with NPC id `npc` (placed by its script). */
    private static Actor enter(int col, int row, int facing, int npc) throws Exception {
        Phone.whilePaused(() -> world.scriptRunner.enterMap(14, col, row, facing));
        // Waits until play has resumed with the hero on the given cell.
        Phone.waitFor(() -> world.packedState(0, 0, false) == 4 && world.player.state[0] == col && world.player.state[1] == row);
        if (npc < 0) {
            return null;
        }
        Actor[] found = {null};
        // Matches a sprite with frames, the given NPC id in state[13] and a positive maximum HP;
        // if several match, the last one in the list is returned.
        Phone.waitFor(() -> {
            for (int i = 0; i < world.spriteList.size(); i++) {
                Actor a = (Actor) world.spriteList.elementAt(i);
                if (a.frames != null && a.state[13] == npc && a.hitPoints != null && a.hitPoints[1] > 0) {
                    found[0] = a;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** How far apart two units stand, in pixels along the two axes. */
    private static int apart(Actor a, Actor b) {
        // Sum of the x and y distances.
        return Math.abs(a.attributes[0] - b.attributes[0]) + Math.abs(a.attributes[1] - b.attributes[1]);
    }

    /** Presses fire until the condition holds (the monster walks up to the hero if it is not in reach yet). */
    private static void fireUntil(Callable<Boolean> condition) throws Exception {
        // At most 40 presses, after which the condition must hold or the test fails.
        for (int i = 0; i < 40 && !condition.call(); i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(condition.call());
    }

    /** Walks `distance` pixels along one axis, or until the drop is picked up. */
    private static void walk(int distance, int forward, int back, short[] drop) throws Exception {
        // Nothing is walked when the distance is within 4 pixels or the drop is already gone;
        // otherwise the key is held until the drop disappears or the hero is within 4 pixels of
        // the goal.
        if (Math.abs(distance) > 4 && world.eventManager.drops.contains(drop)) {
            int axis = forward == Phone.RIGHT ? 0 : 1, goal = world.player.attributes[axis] + distance;
            Phone.hold(distance > 0 ? forward : back,
                    () -> !world.eventManager.drops.contains(drop) || Math.abs(world.player.attributes[axis] - goal) <= 4);
        }
    }
}
