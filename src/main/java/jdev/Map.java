/*
 * Models the player character: it gains experience and levels, collects gold, materials,
 * consumables and equipment, turns key codes into moves, attacks, skill casts and potion use, and
 * draws the on-screen status display. The `shortcuts` and `stacks` arrays tie input, inventory and
 * drawing together. Slots 0-3 of `shortcuts` hold skill ids that index `skillData`, and slots 4-5
 * hold row indices into `stacks`. `addMessage` queues notices in `notices`, `onEvent` scrolls and
 * expires them once per call, and `paint` draws them. The constructor leaves `shortcuts` null, so
 * `reset` must run before `onEvent` or `paint`.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Map extends Actor
{
    /**
     * Taken from the game's engine in the constructor; it supplies the item, material and skill
     * tables and the drawing calls.
     */
    private Session engine;
    // Last cast time of each skill shortcut, used for the cooldowns.
    private long[][] skillCastTimes = new long[5][2];
    // Slots 0-3 hold skills, slots 4 and 5 hold potions.
    protected byte[] shortcuts;
    /**
     * When set, the next late frame of an attack animation advances the combo counter `state[12]`
     * by one, and the flag is then cleared.
     */
    protected boolean bonusPending;
    /**
     * Holds one 10-byte entry per owned piece of gear, built in `addLoot`: [0] id, [1] type, [2]
     * 1, [3] table column 1, [9] table column 16.
     */
    protected Vector items = new Vector<>();
    protected byte[][] equipment = new byte[6][10];
    /**
     * Holds one row per stackable kind: [0] own index, [1] 0, [2] count capped at 99, [3] and [4]
     * values copied from the table. Materials sit at id + `materialIdBase` and items at id -
     * `itemIdBase`.
     */
    protected byte[][] stacks = new byte[102][5];
    protected byte[][] gemList;
    protected byte gemCount;
    protected byte[][] enchantStoneList;
    protected byte enchantStoneCount;
    protected byte[][] refineStoneList;
    protected byte refineStoneCount;
    /**
     * Added to a material id to get its `stacks` row; `skillCost` and the skill keys read the row
     * at `materialIdBase` - 8.
     */
    protected byte materialIdBase = 41;
    /**
     * Subtracted from an item id to get its `stacks` row; `usePotion` adds it back to look the
     * item up.
     */
    protected byte itemIdBase = 98;
    protected short slotCount;
    protected short selectedSlot = 0;
    /**
     * Set to 1 at an item's id when `addLoot` adds gear with an id below 104; larger ids are
     * skipped so the index stays in range.
     */
    protected byte[] seenFlags = new byte[104];
    // [0] current experience, [1] experience needed for the next level.
    protected int[] experience;
    // Pairs of text and {y position, icon}.
    private Vector notices;
    protected int gold;
    protected short skillPoints;
    /**
     * `paint` treats [0] as the full amount and [1] as the current amount of the boss bar.
     */
    protected int[] bossBar;
    protected String bossName;
    /**
     * Counts down in `onEvent`; the boss bar is drawn while it is positive, and reaching zero
     * clears `world.busy`.
     */
    protected byte bossBarTime;
    protected byte lastChoice;
    protected byte phase;
    protected byte activeEntry;
    protected short tally;
    protected boolean busy;
    protected boolean hudHidden;
    /**
     * Drawn at the right of the screen by `paint` whenever it is above zero.
     */
    protected short comboCount;
    protected byte tier;
    protected short timerValue;
    protected boolean autoMode;
    protected short delay;
    protected boolean shielded;
    protected short shieldTime;
    protected boolean visited;
    protected short bonusAttack;
    protected short bonusDefense;
    private boolean levelUpFlash;
    protected byte mountType;
    protected short dropCategory;
    protected byte entryIndex;
    protected byte[][] costTable;
    private boolean rageHintPending;
    /**
     * Counts fire presses while `statusTimers[11]` is active; eight presses clear that timer.
     */
    protected byte struggleCount;
    /**
     * When true, `isBlocked` uses a step distance of zero. It is cleared when a direction key is
     * accepted and set when the action is 11 with no key pressed.
     */
    protected boolean stopped;
    protected short statPoints;
    /**
     * Starts at -1.
     */
    protected byte pushDirection = -1;
    protected short rangeValue;
    protected short usedSlots;
    protected short defaultFace;
    protected byte comboStep;
    protected byte lastAction;
    protected boolean rewardA;
    protected boolean rewardB;
    protected boolean hidden;
    protected boolean silent;
    protected boolean scripted;
    protected boolean unlockFirst;
    protected boolean unlockSecond;
    protected boolean unlockThird;
    protected boolean unlockFourth;
    protected byte sharedMenu;
    protected int moveSpeed;
    protected byte turnTimer;
    protected byte idleTimer;
    protected byte gathersLeft;
    protected byte comboTime;
    /**
     * Left at 0 by the constructor.
     */
    protected byte critFlashTime;

    /**
     * Sets the starting values. The first level-up needs 100 experience, and the two `costTable`
     * rows are matched by `activateEntry` on their first byte (1 or 12). `rageHintPending` starts
     * true, so the missing-potion dialog in `skillCost` can show once. `allocate(true)` runs last,
     * after every field above has its value.
     */
    public Map(GameWorld game)
    {
        super(game);
        experience = new int[2];
        experience[1] = 100;
        notices = new Vector<>();
        gold = 0;
        skillPoints = 0;
        bossBar = new int[5];
        bossBarTime = 0;
        lastChoice = -1;
        phase = 0;
        activeEntry = 0;
        tally = 0;
        busy = false;
        hudHidden = false;
        comboCount = 0;
        tier = 0;
        timerValue = 0;
        autoMode = false;
        delay = 0;
        shielded = false;
        shieldTime = 0;
        visited = false;
        bonusAttack = 0;
        bonusDefense = 0;
        levelUpFlash = false;
        entryIndex = 0;
        costTable = new byte[2][];
        costTable[0] = new byte[]{1, 5, 28, 2};
        costTable[1] = new byte[]{12, 18, 13, 0};
        rageHintPending = true;
        struggleCount = 0;
        engine = game.engine;
        slotCount = 42;
        allocate(true);
    }

    /**
     * Adds experience and runs as many level-ups as the total covers. When `raw` is false, the
     * amount is scaled: 5 points per unit, plus `statusTimers[5]` percent, plus twice the amount
     * times the level of achievement 6 percent when that achievement is on. For example, amount 10
     * with `statusTimers[5]` = 20 gives 50 + 2 = 52. When `raw` is true, the amount is added as it
     * is.
     */
    final void addExp(int amount, boolean raw)
    {
        if (!raw) {
            experience[0] += amount * 5 + amount * statusTimers[5] / 100
                    + (world.achievementLevels[6][1] == 1 ? (amount << 1) * world.achievementLevels[6][0] / 100 : 0);
        } else {
            this.experience[0] += amount;
        }
        // Each pass spends one threshold. The new threshold grows by level × 10 + 100: at level 1,
        // 100 becomes 210.
        while (this.experience[0] >= this.experience[1]) {
            if (this.state[5] < 99) {
                this.experience[0] -= this.experience[1];
                this.experience[1] = this.experience[1] + this.state[5] * 10 + 100;
                // The following level checks read `state[5]` as it stands after this call.
                loadTemplate(this.state[5] + 1, 1, true);
                this.state[47] = 17;
                if (this.state[5] > 10) {
                    // Skill points go to `world.player`, not to `this`: one per level above 10,
                    // and nine at once on reaching level 10.
                    world.player.skillPoints++;
                } else if (this.state[5] == 10) {
                    world.player.skillPoints += 9;
                }
                addMessage(new StringBuffer(String.valueOf(world.messages[99])).append(this.state[5]).append(world.messages[100]).toString(), 0);
                continue;
            }
            // At level 99, experience is pinned one short of the threshold, which ends the loop
            // and keeps the bar just under full.
            this.experience[0] = this.experience[1] - 1;
        }
    }

    /**
     * Sets up a fresh character and must run before `onEvent` or `paint`, because `shortcuts` is
     * only allocated here. Skill slots 0-3 start empty at -1. Potion slots 4 and 5 point at
     * `stacks` rows 0 and 3, which fall on the health side (below 3) and the rage side of
     * `usePotion` respectively.
     */
    final void reset()
    {
        shortcuts = new byte[6];
        bossBar = new int[5];
        state[13] = 1;
        loadTemplate(1, 0, false);
        selectedSlot = 0;
        shortcuts[0] = -1;
        shortcuts[1] = -1;
        shortcuts[2] = -1;
        shortcuts[3] = -1;
        shortcuts[4] = 0;
        shortcuts[5] = 3;
        activeEntry = 0;
    }

    /**
     * Finds the `costTable` row whose first byte equals `id`, marks its byte 3 with 1 and records
     * that row as `activeEntry`. An id with no matching row changes nothing.
     */
    final void activateEntry(int id)
    {
        for (int i = 0; i < costTable.length; i++) {
            if (id == costTable[i][0]) {
                costTable[i][3] = 1;
                activeEntry = (byte) i;
                return;
            }
        }
    }

    /**
     * On level 45, a character with zero hit points is refilled to full and sent through
     * `enterMap` instead of being marked dead. Away from level 45, `world.playerDead` is set
     * whatever the hit points are.
     */
    final void deactivate()
    {
        if (world.levelId == 45) {
            if (hitPoints[0] == 0) {
                hitPoints[0] = hitPoints[1];
                world.scriptRunner.enterMap(45, 31, 16, 1);
            }
            return;
        }
        world.playerDead = true;
    }

    /**
     * Adds or removes loot of one type and returns false only when `updateUsedSlots` refuses it.
     * Type 4 treats `id` as a gold amount. Type 5 is a material and type 6 an item, both counted
     * in `stacks`. Any other type is gear kept in `items`. `notify` only controls the notices; the
     * inventory change happens either way.
     */
    final boolean addLoot(int id, int type, int amount, boolean notify)
    {
        int count = 0;
        // A one-element holder handed to `readEntry`; `name[0]` is then used as the display text
        // in the notices.
        String[] name = {""};
        if (type == 4) {
            // money
            if (world.achievementLevels[3][1] == 1) {
                // The gold bonus is a tenth per achievement level: 50 gold at level 2 becomes 50 +
                // 10 = 60.
                id += id * world.achievementLevels[3][0] / 10;
            }
            gold += id;
            if (gold > 999999) {
                gold = 999999;
            }
            if (notify) {
                addMessage(new StringBuffer(String.valueOf(world.messages[41])).append(id).toString(), 20);
            }
            world.checkAchievement(3, true);
        } else if (type == 5) {
            // When the new total would pass 99, the row is set to 99 without calling
            // `updateUsedSlots`, and true is still returned.
            if (stacks[id + world.player.materialIdBase][2] + amount > 99) {
                stacks[id + world.player.materialIdBase][2] = 99;
                if (notify) {
                    addMessage(world.messages[40], -1);
                }
            } else {
                // The slot check runs before any change to the row, so a refused material leaves
                // `stacks` as it was.
                if (!world.eventManager.updateUsedSlots(id + world.player.materialIdBase, GameUtil.readEntry(engine.materialTable, id, 2, 0, null, false), amount, false)) {
                    if (notify) {
                        addMessage(world.messages[39], -1);
                    }
                    return false;
                }
                byte icon = (byte) (GameUtil.readEntry(engine.materialTable, id, 6, 0, null, false) - 1);
                stacks[id + world.player.materialIdBase][0] = (byte) (id + world.player.materialIdBase);
                stacks[id + world.player.materialIdBase][1] = 0;
                stacks[id + world.player.materialIdBase][2] += amount;
                stacks[id + world.player.materialIdBase][3] = (byte) GameUtil.readEntry(engine.materialTable, id, 2, 0, null, false);
                stacks[id + world.player.materialIdBase][4] = (byte) GameUtil.readEntry(engine.materialTable, id, 6, 0, null, false);
                GameUtil.readEntry(world.engine.materialTable, id, 0, 0, name, false);
                if (amount < 0) {
                    if (notify) {
                        addMessage(new StringBuffer(String.valueOf(name[0])).append(amount).toString(), icon);
                    }
                } else {
                    // Only gains count toward quests; removals just report the negative amount,
                    // whose own minus sign is shown in the text.
                    progressQuests(id, amount);
                    if (notify) {
                        addMessage(new StringBuffer(String.valueOf(name[0])).append("+").append(amount).toString(), icon);
                    }
                }
            }
        } else if (type == 6) {
            // Items are indexed by subtracting `itemIdBase`, so the id is expected to be at least
            // 98 for the row to be in range.
            if (stacks[id - world.player.itemIdBase][2] + amount > 99) {
                stacks[id - world.player.itemIdBase][2] = 99;
                if (notify) {
                    addMessage(world.messages[40], -1);
                }
            } else {
                if (!world.eventManager.updateUsedSlots(id - world.player.itemIdBase, GameUtil.readEntry(engine.itemTable, id, 1, 0, null, false), amount, false)) {
                    if (notify) {
                        addMessage(world.messages[39], -1);
                    }
                    return false;
                }
                byte icon = (byte) (GameUtil.readEntry(engine.itemTable, id, 16, 0, null, false) - 1);
                stacks[id - world.player.itemIdBase][0] = (byte) (id - world.player.itemIdBase);
                stacks[id - world.player.itemIdBase][1] = 0;
                stacks[id - world.player.itemIdBase][2] += amount;
                stacks[id - world.player.itemIdBase][3] = (byte) GameUtil.readEntry(engine.itemTable, id, 1, 0, null, false);
                stacks[id - world.player.itemIdBase][4] = (byte) GameUtil.readEntry(engine.itemTable, id, 16, 0, null, false);
                GameUtil.readEntry(world.engine.itemTable, id, 0, 0, name, false);
                if (amount < 0) {
                    if (notify) {
                        addMessage(new StringBuffer(String.valueOf(name[0])).append(amount).toString(), icon);
                    }
                } else if (notify) {
                    addMessage(new StringBuffer(String.valueOf(name[0])).append("+").append(amount).toString(), icon);
                }
            }
        } else {
            // Gear always asks `updateUsedSlots` for one slot, whatever the amount.
            if (!world.eventManager.updateUsedSlots(id, 1, amount, false)) {
                if (notify) {
                    addMessage(world.messages[39], -1);
                }
                return false;
            }
            GameUtil.readEntry(world.engine.itemTable, id, 0, 0, name, false);
            byte icon = (byte) (GameUtil.readEntry(engine.itemTable, id, 16, 0, null, false) - 1);
            // A negative amount removes only the first entry matching both id and type, once,
            // however large the amount is.
            if (amount < 0) {
                for (int i = 0; i < items.size(); i++) {
                    byte[] entry = (byte[]) items.elementAt(i);
                    if (id == entry[0] && type == entry[1]) {
                        items.removeElementAt(i);
                        break;
                    }
                }
                if (notify) {
                    addMessage(new StringBuffer(String.valueOf(name[0])).append(amount).toString(), icon);
                }
                return true;
            }
            byte[] entry = new byte[10];
            entry[0] = (byte) id;
            entry[1] = (byte) type;
            entry[2] = 1;
            entry[3] = (byte) GameUtil.readEntry(engine.itemTable, id, 1, 0, null, false);
            entry[4] = 0;
            entry[5] = 0;
            entry[6] = 0;
            entry[7] = 0;
            entry[8] = 0;
            entry[9] = (byte) GameUtil.readEntry(engine.itemTable, id, 16, 0, null, false);
            if (id < seenFlags.length) {
                seenFlags[id] = 1;
            }
            items.addElement(entry);
            if (notify) {
                addMessage(new StringBuffer(String.valueOf(name[0])).append("+").append(amount).toString(), icon);
            }
        }
        return true;
    }

    /**
     * `notices` stores pairs, text first and then {y, icon}. A new notice starts below the
     * previous ones by one line per queued pair: with two pairs queued, y = screenHeight - 30 + 2
     * × lineHeight. The check compares the previous text, at index size - 2, so a second bag-full
     * text in a row is dropped.
     */
    private void addMessage(String msg, int icon)
    {
        // Do not stack a second "bag full" message.
        if (notices.size() > 1 && world.messages[39].equals(notices.elementAt(notices.size() - 2).toString()) && world.messages[39].equals(msg)) {
            return;
        }
        int[] pos = new int[2];
        pos[0] = GameUtil.screenHeight - 30 + notices.size() / 2 * GameUtil.lineHeight;
        pos[1] = icon;
        notices.addElement(msg);
        notices.addElement(pos);
    }

    /**
     * `slot` is a `stacks` row index; the item's level comes from `itemTable` at `slot` +
     * `itemIdBase`. Rows below 3 restore hit points and the rest restore rage (`attributes[20]`).
     * Both give level × 10. With achievement 5 on, a bonus of 10 × (2 × achievement level - 1)
     * percent is added: level 3 with achievement level 2 gives 30 + 9 = 39.
     */
    final void usePotion(int slot)
    {
        int level = GameUtil.readEntry(world.engine.itemTable, slot + world.player.itemIdBase, 3, 0, null, false);
        if (slot < 3) {
            int gain = level * 10;
            if (world.achievementLevels[5][1] == 1) {
                gain += gain * 10 * ((world.achievementLevels[5][0] << 1) - 1) / 100;
            }
            this.hitPoints[0] += gain;
            if (this.hitPoints[0] > this.hitPoints[1]) {
                this.hitPoints[0] = this.hitPoints[1];
            }
        } else {
            int gain = level * 10;
            if (world.achievementLevels[5][1] == 1) {
                gain += gain * 10 * ((world.achievementLevels[5][0] << 1) - 1) / 100;
            }
            attributes[20] += gain;
            // Rage is capped at 100, or at 200 once `purchaseStates[0]` is nonzero; `paint` uses
            // the same cap for the bar.
            if (world.engine.purchaseStates[0] == 0) {
                if (attributes[20] >= 100) {
                    attributes[20] = 100;
                }
            } else if (attributes[20] >= 200) {
                attributes[20] = 200;
            }
        }
        world.potionsUsed++;
        world.checkAchievement(5, true);
    }

    /**
     * Kind 0 checks gold in hundreds (an amount of 3 needs 300 gold). Kinds 1 and 2 ask
     * `countHeld` with different flags. Any other kind counts the material row at `id` +
     * `materialIdBase`.
     */
    final boolean hasEnough(int kind, int id, int amount)
    {
        if (kind == 0) {
            if (world.player.gold >= amount * 100) {
                return true;
            }
        } else if (kind == 1) {
            if (world.countHeld(id, true, true) >= amount) {
                return true;
            }
        } else if (kind == 2) {
            if (world.countHeld(id, false, false) >= amount) {
                return true;
            }
        } else if (world.countHeld(id + world.player.materialIdBase, false, false) >= amount) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per tick with the pressed key code, or 0 when none is pressed. The timers,
     * cooldowns, notice scrolling and status damage update before the key is handled, so they
     * advance even when the key is ignored. The numeric codes 35, 42 and 48-57 are the MIDP
     * `Canvas` codes for #, * and the digit keys. The negative codes share cases with digit keys
     * 5, 6, 4, 8 and 2.
     */
    final void onEvent(int key, boolean frameAdvanced)
    {
        if (bossBarTime > 0) {
            bossBarTime--;
            if (bossBarTime <= 0) {
                world.busy = false;
            }
        }
        // A skill's charge `skillData[id][4]` is refilled to its cooldown `[2]` once `[2]` seconds
        // have passed since its cast. A cooldown of 3 needs 3000 ms.
        for (int i = 0; i < 4; i++) {
            if (shortcuts[i] >= 0 && skillData[shortcuts[i]][4] < skillData[shortcuts[i]][2]
                    && System.currentTimeMillis() - skillCastTimes[i][0] >= skillData[shortcuts[i]][2] * 1000) {
                skillData[shortcuts[i]][4] = skillData[shortcuts[i]][2];
            }
        }
        // Notices rise 2 pixels per tick from their start row, so one starting at screenHeight -
        // 30 reaches this top row, 50 pixels higher, after 25 ticks and is then removed.
        int topY = GameUtil.screenHeight - 30 - 50;
        for (int i = 0; i < notices.size() / 2; i++) {
            world.dirtyFlags |= 1;
            int[] pos;
            if ((pos = (int[]) notices.elementAt((i << 1) + 1))[0] > topY) {
                pos[0] -= 2;
            } else {
                notices.removeElementAt(i);
                notices.removeElementAt(i << 1);
            }
        }
        // Every 20th tick of `counters[0]`, each of `statusTimers[11]` and `[13]` that is active
        // drains 2% of max hit points (10 out of 500). Hit points never drop below 1 this way.
        if (world.counters[0] % 20 == 0) {
            if (statusTimers[11] > 0) {
                this.hitPoints[0] -= (this.hitPoints[1] << 1) / 100;
                if (this.hitPoints[0] <= 0) {
                    this.hitPoints[0] = 1;
                }
            }
            if (statusTimers[13] > 0) {
                this.hitPoints[0] -= (this.hitPoints[1] << 1) / 100;
                if (this.hitPoints[0] <= 0) {
                    this.hitPoints[0] = 1;
                }
            }
        }
        if (key == 0) {
            world.dirtyFlags |= 1;
            // With no key pressed and the frame advanced, any action other than 0 or 12 falls back
            // to the idle action: 12 while mounted, 0 on foot.
            if (frameAdvanced && this.state[10] != 0 && this.state[10] != 12) {
                if (EventManager.mounted) {
                    setAction(this.state[9], this.state[11], 12);
                } else {
                    setAction(this.state[9], this.state[11], 0);
                }
            }
            if (this.state[10] == 11) {
                stopped = true;
                return;
            }
        } else if (this.state[10] != 8 && this.state[10] != 5) {
            int direction = -1;
            switch (key) {
                case -5:
                case 53:
                    // While `statusTimers[11]` is active, fire only counts toward breaking free
                    // and never attacks.
                    if (statusTimers[11] > 0) {
                        // Pressing fire repeatedly breaks free.
                        struggleCount++;
                        if (struggleCount >= 8) {
                            statusTimers[11] = 0;
                            struggleCount = 0;
                        }
                        engine.flush();
                        break;
                    }
                    if (canAttack()) {
                        switch (this.state[10]) {
                            // From idle or walking, fire starts attack action 3 with the combo
                            // counter `state[12]` and `state[42]` reset.
                            case 0:
                            case 1:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                setAction(this.state[9], this.state[11], 3);
                                break;
                            case 3:
                            case 37:
                                // A repeated press counts only during the last frames of the
                                // attack animation, when the frame index `state[6]` is past length
                                // - 4. That step moves five times in the direction given by
                                // `state[7]` mod 4 (shifted by one for the mounted attack 37). The
                                // combo then wraps after step 3 on foot, or step 2 for action 37.
                                if (this.state[6] > frames[this.state[7]].length - 4) {
                                    if (bonusPending) {
                                        this.state[12]++;
                                        bonusPending = false;
                                    }
                                    if (this.state[10] == 37) {
                                        for (int i = 0; i < 5; i++) {
                                            moveToward(2, this.state[7] - 1 - ((this.state[7] - 1) / 4 << 2));
                                        }
                                        if (this.state[12] > 2) {
                                            this.state[12] = 0;
                                        }
                                        break;
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        moveToward(2, this.state[7] - (this.state[7] / 4 << 2));
                                    }
                                    if (this.state[12] > 3) {
                                        this.state[12] = 0;
                                    }
                                }
                                break;
                            // From the mounted actions 11 and 12, fire starts the mounted attack
                            // 37.
                            case 11:
                            case 12:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                setAction(this.state[9], this.state[11], 37);
                                break;
                            default:
                                break;
                        }
                        world.dirtyFlags |= 1;
                    }
                    engine.flush();
                    break;
                case -4:
                case 54:
                    // status[12] swaps the directions
                    if (canWalk(this.state[10])) {
                        if (statusTimers[12] <= 0) {
                            direction = 1;
                            break;
                        }
                        direction = 3;
                    }
                    break;
                case -3:
                case 52:
                    if (canWalk(this.state[10])) {
                        if (statusTimers[12] <= 0) {
                            direction = 3;
                            break;
                        }
                        direction = 1;
                    }
                    break;
                case -2:
                case 56:
                    if (canWalk(this.state[10])) {
                        if (statusTimers[12] <= 0) {
                            direction = 0;
                            break;
                        }
                        direction = 2;
                    }
                    break;
                case -1:
                case 50:
                    if (canWalk(this.state[10])) {
                        if (statusTimers[12] <= 0) {
                            direction = 2;
                            break;
                        }
                        direction = 0;
                    }
                    break;
                // The # key uses the potion in shortcut 5. Its slot is reported once and one unit
                // is taken from the stack. An emptied stack sends the shortcut back to its default
                // row 3.
                case 35:
                    if (shortcuts[5] != -1) {
                        if (stacks[shortcuts[5]][2] > 0) {
                            usePotion(shortcuts[5]);
                            world.eventManager.updateUsedSlots(shortcuts[5], 9, -1, false);
                        }
                        if (stacks[shortcuts[5]][2] > 0) {
                            stacks[shortcuts[5]][2]--;
                        }
                        if (stacks[shortcuts[5]][2] <= 0) {
                            stacks[shortcuts[5]][2] = 0;
                            shortcuts[5] = 3;
                        }
                    }
                    world.dirtyFlags |= 1;
                    engine.flush();
                    break;
                // The * key does the same for shortcut 4, whose default row is 0.
                case 42:
                    if (shortcuts[4] != -1) {
                        if (stacks[shortcuts[4]][2] > 0) {
                            usePotion(shortcuts[4]);
                            world.eventManager.updateUsedSlots(shortcuts[4], 8, -1, false);
                        }
                        if (stacks[shortcuts[4]][2] > 0) {
                            stacks[shortcuts[4]][2]--;
                        }
                        if (stacks[shortcuts[4]][2] <= 0) {
                            stacks[shortcuts[4]][2] = 0;
                            shortcuts[4] = 0;
                        }
                    }
                    world.dirtyFlags |= 1;
                    engine.flush();
                    break;
                // Both branches of this test make the same `toggleMount` call.
                case 48:
                    if (canWalk(this.state[10])) {
                        if (world.levelId == 43 && world.level43Visits == 3 || world.levelId == 44) {
                            world.eventManager.toggleMount(this.state[9]);
                        } else {
                            world.eventManager.toggleMount(this.state[9]);
                        }
                        world.dirtyFlags |= 1;
                        engine.flush();
                    }
                    break;
                // Keys 1, 3, 7 and 9 cast the skills in shortcuts 0 to 3. Each cast needs enough
                // rage for `skillCost` and a successful `castSkill`, which keeps the rage and
                // cooldown untouched when it returns false. While mounted, a dialog is shown
                // instead.
                case 49:
                    if (statusTimers[11] <= 0) {
                        if (EventManager.mounted && shortcuts[0] >= 0) {
                            TextDialog.getInstance(world).showWithImages("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[0] >= 0 && attributes[20] >= skillCost(shortcuts[0], true) && world.eventManager.castSkill(this, skillData[shortcuts[0]], this.state[9])) {
                            this.state[44] = shortcuts[0];
                            attributes[20] -= skillCost(shortcuts[0], true);
                            // Skill 15 also costs a fifth of max hit points, floored at 0.
                            if (shortcuts[0] == 15) {
                                this.hitPoints[0] -= this.hitPoints[1] / 5;
                                if (this.hitPoints[0] < 0) {
                                    this.hitPoints[0] = 0;
                                }
                            }
                            // Skill 16 uses up one unit of the material row at `materialIdBase` -
                            // 8, the same row `skillCost` checks. Only this slot skips that on
                            // level 44.
                            if (shortcuts[0] == 16 && world.levelId != 44) {
                                world.eventManager.updateUsedSlots(materialIdBase - 1 - 7, 12, -1, false);
                                stacks[materialIdBase - 8][2]--;
                            }
                            // Stamping the cast time and zeroing the charge starts the cooldown
                            // that the loop at the top of this method refills.
                            skillCastTimes[0][0] = System.currentTimeMillis();
                            skillData[shortcuts[0]][4] = 0;
                        }
                        world.dirtyFlags |= 1;
                        engine.flush();
                    }
                    break;
                case 51:
                    if (statusTimers[11] <= 0) {
                        if (EventManager.mounted && shortcuts[1] >= 0) {
                            TextDialog.getInstance(world).showWithImages("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[1] >= 0 && attributes[20] >= skillCost(shortcuts[1], true) && world.eventManager.castSkill(this, skillData[shortcuts[1]], this.state[9])) {
                            this.state[44] = shortcuts[1];
                            attributes[20] -= skillCost(shortcuts[1], true);
                            if (shortcuts[1] == 15) {
                                this.hitPoints[0] -= this.hitPoints[1] / 5;
                                if (this.hitPoints[0] < 0) {
                                    this.hitPoints[0] = 0;
                                }
                            }
                            if (shortcuts[1] == 16) {
                                world.eventManager.updateUsedSlots(materialIdBase - 1 - 7, 12, -1, false);
                                stacks[materialIdBase - 8][2]--;
                            }
                            skillCastTimes[1][0] = System.currentTimeMillis();
                            skillData[shortcuts[1]][4] = 0;
                        }
                        world.dirtyFlags |= 1;
                        engine.flush();
                    }
                    break;
                case 55:
                    if (statusTimers[11] <= 0) {
                        if (EventManager.mounted && shortcuts[2] >= 0) {
                            TextDialog.getInstance(world).showWithImages("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[2] >= 0 && attributes[20] >= skillCost(shortcuts[2], true) && world.eventManager.castSkill(this, skillData[shortcuts[2]], this.state[9])) {
                            this.state[44] = shortcuts[2];
                            attributes[20] -= skillCost(shortcuts[2], true);
                            if (shortcuts[2] == 15) {
                                this.hitPoints[0] -= this.hitPoints[1] / 5;
                                if (this.hitPoints[0] < 0) {
                                    this.hitPoints[0] = 0;
                                }
                            }
                            if (shortcuts[2] == 16) {
                                world.eventManager.updateUsedSlots(materialIdBase - 1 - 7, 12, -1, false);
                                stacks[materialIdBase - 8][2]--;
                            }
                            skillCastTimes[2][0] = System.currentTimeMillis();
                            skillData[shortcuts[2]][4] = 0;
                        }
                        world.dirtyFlags |= 1;
                        engine.flush();
                    }
                    break;
                case 57:
                    if (statusTimers[11] <= 0) {
                        if (EventManager.mounted && shortcuts[3] >= 0) {
                            TextDialog.getInstance(world).showWithImages("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[3] >= 0 && attributes[20] >= skillCost(shortcuts[3], true) && world.eventManager.castSkill(this, skillData[shortcuts[3]], this.state[9])) {
                            this.state[44] = shortcuts[3];
                            attributes[20] -= skillCost(shortcuts[3], true);
                            if (shortcuts[3] == 15) {
                                this.hitPoints[0] -= this.hitPoints[1] / 5;
                                if (this.hitPoints[0] < 0) {
                                    this.hitPoints[0] = 0;
                                }
                            }
                            if (shortcuts[3] == 16) {
                                world.eventManager.updateUsedSlots(materialIdBase - 1 - 7, 12, -1, false);
                                stacks[materialIdBase - 8][2]--;
                            }
                            skillCastTimes[3][0] = System.currentTimeMillis();
                            skillData[shortcuts[3]][4] = 0;
                        }
                        world.dirtyFlags |= 1;
                        engine.flush();
                    }
                    break;
                default:
                    break;
            }
            // A direction that differs from the facing `state[9]` only turns the character this
            // tick. The next press in that direction starts walking, with action 11 when mounted
            // or 1 on foot.
            if (direction >= 0) {
                stopped = false;
                if (this.state[9] != direction) {
                    setAction(direction, direction, this.state[10]);
                    return;
                }
                if (this.state[10] != 1 && this.state[10] != 11) {
                    if (EventManager.mounted) {
                        setAction(direction, direction, 11);
                    } else {
                        setAction(direction, direction, 1);
                    }
                    this.state[6] = 1;
                    world.dirtyFlags |= 1;
                }
            }
        }
    }

    /**
     * Walking is allowed only from actions 0, 1, 11 and 12, and never while `statusTimers[11]` is
     * active.
     */
    private boolean canWalk(byte action)
    {
        if (action != 0 && action != 1 && action != 11 && action != 12 || statusTimers[11] > 0) {
            return false;
        }
        return true;
    }

    /**
     * Tries one step of `state[22]` × 2 pixels (zero when `stopped`) in the facing direction. Only
     * mode 1 can return true: it does so when the sprite found there has no frames or its
     * `update(4, 0)` returns true. In other modes, a sprite without frames is ignored, while one
     * with frames stops the move, and false is still returned.
     */
    final boolean isBlocked(int mode)
    {
        byte distance = (byte) (state[22] << 1);
        if (stopped) {
            distance = 0;
        }
        short[] target = world.stepFrom(attributes[0], attributes[1], distance, state[9]);
        short targetX = target[0];
        short targetY = target[1];
        Actor other;
        if ((other = world.findSpriteAt(targetX, targetY, this, true, null, 3)) != null && other != this) {
            if (mode == 1) {
                if (other.frames == null) {
                    return true;
                }
                if (other.update(4, 0)) {
                    return true;
                }
            }
            if (other.frames == null) {
                other = null;
            }
        }
        // On a successful move, the map cell in `state[0]`, `state[1]` is recomputed from the new
        // pixel position and `dirtyFlags` bit 2 is raised.
        if (other == null) {
            attributes[0] = targetX;
            attributes[1] = targetY;
            short[] cell = world.screenToMap(attributes[0], attributes[1], null, true);
            state[0] = (byte) cell[0];
            state[1] = (byte) cell[1];
            world.dirtyFlags |= 2;
        }
        return false;
    }

    /**
     * Draws the status display from the current fields. When `frames` is null or `hudHidden` is
     * set, only the centred cursor image is drawn. Bars are drawn by clipping a full-width image
     * to the filled width, and numbers shift right 10 pixels per digit of the current value, so
     * the "/max" part follows them.
     */
    final void paint(Graphics graphics)
    {
        // On level 43, rage is held full every frame.
        if (world.levelId == 43) {
            attributes[20] = 100;
        }
        engine.drawImage(graphics, engine.cursorImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, -1, null);
        if (frames == null) {
            return;
        }
        if (hudHidden) {
            return;
        }
        short[] hpPos = engine.layoutPosition(null, engine.cursorImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 4);
        // The health bar is 61 pixels at full: 250 of 500 hit points fill 30.
        int hpWidth = 61 * hitPoints[0] / hitPoints[1];
        short[] hpClip = {hpPos[0], hpPos[1], (short) (hpWidth + hpPos[0]), (short) (hpPos[1] + 6)};
        if (hitPoints[0] < 0) {
            hitPoints[0] = 0;
        }
        engine.drawImage(graphics, engine.cursorImage, hpPos[0], hpPos[1], 1, 0, hpClip);
        world.engine.drawText(graphics, hpPos[0], hpPos[1], new StringBuffer().append(hitPoints[0]).toString(), false, null, 13, 10);
        if (hitPoints[0] < 10) {
            world.engine.drawText(graphics, hpPos[0] + 10, hpPos[1], new StringBuffer("/").append(hitPoints[1]).toString(), false, null, 13, 10);
        } else if (hitPoints[0] < 100) {
            world.engine.drawText(graphics, hpPos[0] + 20, hpPos[1], new StringBuffer("/").append(hitPoints[1]).toString(), false, null, 13, 10);
        } else if (hitPoints[0] < 1000) {
            world.engine.drawText(graphics, hpPos[0] + 30, hpPos[1], new StringBuffer("/").append(hitPoints[1]).toString(), false, null, 13, 10);
        } else if (hitPoints[0] < 10000) {
            world.engine.drawText(graphics, hpPos[0] + 40, hpPos[1], new StringBuffer("/").append(hitPoints[1]).toString(), false, null, 13, 10);
        } else {
            world.engine.drawText(graphics, hpPos[0] + 50, hpPos[1], new StringBuffer("/").append(hitPoints[1]).toString(), false, null, 13, 10);
        }
        graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        short[] ragePos = engine.layoutPosition(null, engine.cursorImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 5);
        int rageWidth;
        // The rage bar is 58 pixels over a cap of 100 or 200, matching the cap in `usePotion`.
        if (world.engine.purchaseStates[0] == 0) {
            rageWidth = 58 * attributes[20] / 100;
        } else {
            rageWidth = 58 * attributes[20] / 200;
        }
        short[] rageClip = {ragePos[0], ragePos[1], (short) (rageWidth + ragePos[0]), (short) (ragePos[1] + 6)};
        engine.drawImage(graphics, engine.cursorImage, ragePos[0], ragePos[1], 1, 1, rageClip);
        world.engine.drawText(graphics, ragePos[0], ragePos[1], new StringBuffer().append(attributes[20]).toString(), false, null, 13, 10);
        if (attributes[20] < 10) {
            world.engine.drawText(graphics, ragePos[0] + 10, ragePos[1], new StringBuffer("/").append(world.engine.purchaseStates[0] == 0 ? 100 : 200).toString(),
                    false, null, 13, 10);
        } else if (attributes[20] < 100) {
            world.engine.drawText(graphics, ragePos[0] + 20, ragePos[1], new StringBuffer("/").append(world.engine.purchaseStates[0] == 0 ? 100 : 200).toString(),
                    false, null, 13, 10);
        } else {
            world.engine.drawText(graphics, ragePos[0] + 30, ragePos[1], new StringBuffer("/").append(world.engine.purchaseStates[0] == 0 ? 100 : 200).toString(),
                    false, null, 13, 10);
        }
        short[] expPos = engine.layoutPosition(null, engine.cursorImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 6);
        // The experience bar is 54 pixels wide and 2 tall; 105 of 210 fills 27.
        int expWidth = 54 * experience[0] / experience[1];
        short[] expClip = {expPos[0], expPos[1], (short) (expWidth + expPos[0]), (short) (expPos[1] + 2)};
        engine.drawImage(graphics, engine.cursorImage, expPos[0], expPos[1], 1, 2, expClip);
        graphics.setColor(1827328);
        if (heroDodgeTime > 0) {
            // 400 is a full buff, giving a 20-pixel bar; 200 gives 10.
            int buffWidth = 20 * heroDodgeTime / 400;
            engine.drawImage(graphics, engine.cursorImage, 12, 60, 8, 18, null);
            graphics.fillRect(22, 62, buffWidth, 3);
        }
        int fontHeight = GameUtil.font.getHeight();
        int barX = GameUtil.screenWidth - 61 - 30;
        if (bossBarTime > 0) {
            // The boss bar fills 61 pixels by `bossBar[1]` out of `bossBar[0]`, so `bossBar[0]`
            // must not be zero while `bossBarTime` is positive.
            int progressWidth = 61 * bossBar[1] / bossBar[0];
            if (bossBar[1] % bossBar[0] > 0 && progressWidth > 0 && progressWidth <= 1) {
                progressWidth = 1;
            }
            world.engine.drawImage(graphics, world.engine.cursorImage, barX - 5, 5, 14, 0, null);
            graphics.setColor(16777215);
            graphics.setFont(GameUtil.font);
            graphics.drawString(bossName, barX + 40, 8, 17);
            short[] barClip = {(short) barX, (short) (fontHeight + 5 + 7), (short) (barX + 10 + progressWidth), (short) (fontHeight + 5 + 12)};
            world.engine.drawImage(graphics, world.engine.cursorImage, barX + 10, fontHeight + 5 + 7, 1, 0, barClip);
        }
        if (comboCount > 0) {
            world.engine.drawText(graphics, GameUtil.screenWidth - 45, fontHeight + 65, "@", false, null, 7, 13);
            // Each extra digit of the combo count moves the number 16 pixels further left.
            if (comboCount < 10) {
                world.engine.drawText(graphics, GameUtil.screenWidth - 53 - 16, fontHeight + 68, new StringBuffer().append(comboCount).toString(), false, null, 7,
                        13);
            } else if (comboCount < 100) {
                world.engine.drawText(graphics, GameUtil.screenWidth - 53 - 32, fontHeight + 68, new StringBuffer().append(comboCount).toString(), false, null, 7,
                        13);
            } else if (comboCount < 1000) {
                world.engine.drawText(graphics, GameUtil.screenWidth - 53 - 48, fontHeight + 68, new StringBuffer().append(comboCount).toString(), false, null, 7,
                        13);
            } else {
                world.engine.drawText(graphics, GameUtil.screenWidth - 53 - 64, fontHeight + 68, new StringBuffer().append(comboCount).toString(), false, null, 7,
                        13);
            }
        }
        // potion shortcuts
        for (int i = 0; i < 2; i++) {
            short[] slotPos = engine.layoutPosition(null, engine.cursorImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, i + 11);
            if (shortcuts[i + 4] >= 0) {
                // Icon 36 marks a health potion row (below 3) and 37 a rage potion row, the same
                // split that `usePotion` uses.
                engine.drawImage(graphics, engine.cursorImage, slotPos[0] - 7, slotPos[1] - 8, 9, shortcuts[i + 4] < 3 ? 36 : 37, null);
                if (stacks[shortcuts[i + 4]][2] > 9) {
                    world.engine.drawText(graphics, slotPos[0] - 4, slotPos[1] - 2, new StringBuffer().append(stacks[shortcuts[i + 4]][2]).toString(),
                            false, null, 6, 5);
                } else {
                    world.engine.drawText(graphics, slotPos[0], slotPos[1] - 2, new StringBuffer().append(stacks[shortcuts[i + 4]][2]).toString(), false,
                            null, 6, 5);
                }
            }
        }
        // skill shortcuts, greyed out when the rage is too low
        for (int i = 0; i < 4; i++) {
            short[] slotPos = engine.layoutPosition(null, engine.cursorImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, i + 7);
            if (shortcuts[i] >= 0) {
                world.engine.drawImage(graphics, world.engine.cursorImage, slotPos[0], slotPos[1], 8, shortcuts[i], null);
                // Skill 16 is never greyed, because its cost is checked against its stack rather
                // than rage.
                if (attributes[20] < skillCost(shortcuts[i], false) && shortcuts[i] != 16) {
                    world.engine.drawImage(graphics, world.engine.cursorImage, slotPos[0], slotPos[1], 8, 19, null);
                }
            }
        }
        engine.layoutPosition(null, engine.cursorImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 13);
        for (int i = 0; i < notices.size() / 2; i++) {
            int[] pos;
            // Notices queued lower than screenHeight - 30 stay hidden until `onEvent` has moved
            // them up to that row. An icon is drawn only when it is above 0, placed 15 pixels left
            // of the centred text.
            if ((pos = (int[]) notices.elementAt((i << 1) + 1))[0] <= GameUtil.screenHeight - 30) {
                graphics.setColor(0);
                GameUtil.drawText(notices.elementAt(i << 1).toString(), GameUtil.screenWidth / 2, pos[0], graphics, 0, 16777215, 17);
                if (pos[1] > 0) {
                    engine.drawImage(graphics, engine.cursorImage, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(notices.elementAt(i << 1).toString()) / 2 - 15, pos[0],
                            9, pos[1], null);
                }
            }
        }
        graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /**
     * Attacks are refused while `packedState(2, 0, false)` is 26, 27 or 28.
     */
    final boolean canAttack()
    {
        int level;
        if ((level = world.packedState(2, 0, false)) != 26 && level != 27 && level != 28) {
            return true;
        }
        return false;
    }

    /**
     * Picks one random material whose table category shares its tens digit with `dropCategory` and
     * adds one with a notice. A ones digit of 0 in `dropCategory` accepts any ones digit: 30
     * accepts 31 and 32, while 32 accepts only 32. When no row qualifies, nothing is granted.
     */
    final void grantRandomItem()
    {
        Vector candidates = new Vector<>();
        for (int i = 0; i <= engine.materialTable.size() / 2 - 2; i++) {
            int category;
            if ((category = GameUtil.readEntry(engine.materialTable, i, 4, 0, null, false)) / 10 == dropCategory / 10) {
                if (dropCategory % 10 == 0) {
                    candidates.addElement(new StringBuffer(String.valueOf(i)).toString());
                } else if (category % 10 == dropCategory % 10) {
                    candidates.addElement(new StringBuffer(String.valueOf(i)).toString());
                }
            }
        }
        if (candidates.size() > 0) {
            addLoot((byte) Integer.parseInt(candidates.elementAt((byte) world.randomInt(candidates.size())).toString()), 5, 1, true);
        }
    }

    /**
     * Looks through quest rows 11 to 15 of `taskProgress` for the first row in state 1 whose [2]
     * equals the material id, and adds the amount to its [4]. When [4] reaches the target [3], the
     * row moves to state 2 and `achievementDelay` is set to 9 if it was 0. Only the first matching
     * row is updated.
     */
    private void progressQuests(int itemId, int amount)
    {
        int i = 0;
        while (i < 5) {
            if (world.taskProgress[i + 11][0] != 1 || itemId != world.taskProgress[i + 11][2]) {
                i++;
                continue;
            }
            world.taskProgress[i + 11][4] += amount;
            if (world.taskProgress[i + 11][4] >= world.taskProgress[i + 11][3]) {
                world.taskProgress[i + 11][0] = 2;
                if (world.achievementDelay == 0) {
                    world.achievementDelay = 9;
                    return;
                }
            }
            break;
        }
    }

    /**
     * Returns the rage a skill needs, from column 3 of the skill table. Skill 16 instead costs 0
     * while its stack holds any units and 10000 when empty, which no rage total meets, so the cast
     * is refused. Its dialog shows only the first time a casting call finds the stack empty.
     */
    private short skillCost(int skill, boolean notify)
    {
        byte cost = (byte) GameUtil.readEntry(world.engine.skillTable, skill, 3, 0, null, false);
        if (skill == 16) {
            // This skill consumes a potion instead of rage.
            if (world.player.stacks[materialIdBase - 1 - 7][2] > 0) {
                return 0;
            }
            if (notify && rageHintPending) {
                TextDialog.getInstance(world).showWithImages("\u8bf7\u8d2d\u4e70\u6012\u80fd\u836f\u5242", null, 2);
                rageHintPending = false;
            }
            return 10000;
        }
        return cost;
    }
}
