package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Map extends BattleUnit
{
    private Assets assets;
    // Last cast time of each skill shortcut, used for the cooldowns.
    private long[][] mapskillSlots = new long[5][2];
    // Slots 0-3 hold skills, slots 4 and 5 hold potions.
    protected byte[] shortcuts;
    protected boolean comboQueued;
    protected Vector equipment = new Vector<>();
    protected byte[][] items = new byte[6][10];
    protected byte[][] bianshen = new byte[102][5];
    protected byte[][] primaryList;
    protected byte primaryCount;
    protected byte[][] secondaryList;
    protected byte secondaryCount;
    protected byte[][] tertiaryList;
    protected byte tertiaryCount;
    protected byte idOffsetA = 41;
    protected byte idOffsetB = 98;
    protected short modelId;
    protected short selectedSlot = 0;
    protected byte[] seenFlags = new byte[104];
    // [0] current experience, [1] experience needed for the next level.
    protected int[] expTable;
    // Pairs of text and {y position, icon}.
    private Vector notices;
    protected int money;
    protected short skillPoints;
    protected int[] questProgress;
    protected String questLabel;
    protected byte questTimer;
    protected byte lastChoice;
    protected byte phase;
    protected byte activeEntry;
    protected short tally;
    protected boolean busy;
    protected boolean hudHidden;
    protected short badgeCount;
    protected byte tier;
    protected short timerValue;
    protected boolean autoMode;
    protected short delay;
    protected boolean shielded;
    protected short shieldTime;
    protected boolean visited;
    protected boolean finished;
    protected short bonusAttack;
    protected short bonusDefense;
    private boolean levelUpFlash;
    protected byte mountType;
    protected short dropCategory;
    protected byte entryIndex;
    protected byte[][] specialEntries;
    private boolean rageHintPending;
    protected byte struggleCount;

    public Map(Game game)
    {
        super(game);
        int[] exp = new int[2];
        exp[1] = 100;
        expTable = exp;
        notices = new Vector<>();
        money = 0;
        skillPoints = 0;
        questProgress = new int[5];
        questTimer = 0;
        lastChoice = -1;
        phase = 0;
        activeEntry = 0;
        tally = 0;
        busy = false;
        hudHidden = false;
        badgeCount = 0;
        tier = 0;
        timerValue = 0;
        autoMode = false;
        delay = 0;
        shielded = false;
        shieldTime = 0;
        visited = false;
        finished = false;
        bonusAttack = 0;
        bonusDefense = 0;
        levelUpFlash = false;
        byte[][] table = {{30, 20, 3, 3, 3}, {6, 4, 3, 6, 1}, {2, 8, 2, 2, 6}};
        entryIndex = 0;
        byte[][] entries = new byte[2][];
        entries[0] = new byte[]{1, 5, 28, 2};
        byte[] second = new byte[4];
        second[0] = 12;
        second[1] = 18;
        second[2] = 13;
        entries[1] = second;
        specialEntries = entries;
        rageHintPending = true;
        struggleCount = 0;
        assets = game.assets;
        modelId = 42;
        init(true);
    }

    final void addExp(int amount, boolean raw)
    {
        if (!raw) {
            expTable[0] += amount * 5 + amount * status[5] / 100
                    + (game.bonuses[6][1] == 1 ? (amount << 1) * game.bonuses[6][0] / 100 : 0);
        } else {
            this.expTable[0] += amount;
        }
        while (this.expTable[0] >= this.expTable[1]) {
            if (this.state[5] < 99) {
                this.expTable[0] -= this.expTable[1];
                this.expTable[1] = this.expTable[1] + this.state[5] * 10 + 100;
                setAttr(this.state[5] + 1, 1, true);
                this.state[47] = 17;
                if (this.state[5] > 10) {
                    game.player.skillPoints++;
                } else if (this.state[5] == 10) {
                    game.player.skillPoints += 9;
                }
                addMessage(new StringBuffer(String.valueOf(game.texts[99])).append(this.state[5]).append(game.texts[100]).toString(), 0);
                continue;
            }
            this.expTable[0] = this.expTable[1] - 1;
        }
    }

    final void initSlots()
    {
        shortcuts = new byte[6];
        questProgress = new int[5];
        state[13] = 1;
        setAttr(1, 0, false);
        selectedSlot = 0;
        shortcuts[0] = -1;
        shortcuts[1] = -1;
        shortcuts[2] = -1;
        shortcuts[3] = -1;
        shortcuts[4] = 0;
        shortcuts[5] = 3;
        activeEntry = 0;
    }

    final void activateEntry(int id)
    {
        for (int i = 0; i < specialEntries.length; i++) {
            if (id == specialEntries[i][0]) {
                specialEntries[i][3] = 1;
                activeEntry = (byte) i;
                return;
            }
        }
    }

    final void onDeath()
    {
        if (game.sceneId == 45) {
            if (hp[0] == 0) {
                hp[0] = hp[1];
                game.script.run(45, 31, 16, 1);
            }
            return;
        }
        game.playerDead = true;
    }

    final boolean obtain(int id, int type, int amount, boolean notify)
    {
        int count = 0;
        String[] name = {""};
        if (type == 4) {
            // money
            if (game.bonuses[3][1] == 1) {
                id += id * game.bonuses[3][0] / 10;
            }
            money += id;
            if (money > 999999) {
                money = 999999;
            }
            if (notify) {
                addMessage(new StringBuffer(String.valueOf(game.texts[41])).append(id).toString(), 20);
            }
            game.refreshTask(3, true);
        } else if (type == 5) {
            if (bianshen[id + game.player.idOffsetA][2] + amount > 99) {
                bianshen[id + game.player.idOffsetA][2] = 99;
                if (notify) {
                    addMessage(game.texts[40], -1);
                }
            } else {
                if (!game.actions.addItem(id + game.player.idOffsetA, Assets.lookup(assets.consumables, id, 2, 0, null, false), amount, false)) {
                    if (notify) {
                        addMessage(game.texts[39], -1);
                    }
                    return false;
                }
                byte icon = (byte) (Assets.lookup(assets.consumables, id, 6, 0, null, false) - 1);
                bianshen[id + game.player.idOffsetA][0] = (byte) (id + game.player.idOffsetA);
                bianshen[id + game.player.idOffsetA][1] = 0;
                bianshen[id + game.player.idOffsetA][2] += amount;
                bianshen[id + game.player.idOffsetA][3] = (byte) Assets.lookup(assets.consumables, id, 2, 0, null, false);
                bianshen[id + game.player.idOffsetA][4] = (byte) Assets.lookup(assets.consumables, id, 6, 0, null, false);
                Assets.lookup(game.assets.consumables, id, 0, 0, name, false);
                if (amount < 0) {
                    if (notify) {
                        addMessage(new StringBuffer(String.valueOf(name[0])).append(amount).toString(), icon);
                    }
                } else {
                    progressQuests(id, amount);
                    if (notify) {
                        addMessage(new StringBuffer(String.valueOf(name[0])).append("+").append(amount).toString(), icon);
                    }
                }
            }
        } else if (type == 6) {
            if (bianshen[id - game.player.idOffsetB][2] + amount > 99) {
                bianshen[id - game.player.idOffsetB][2] = 99;
                if (notify) {
                    addMessage(game.texts[40], -1);
                }
            } else {
                if (!game.actions.addItem(id - game.player.idOffsetB, Assets.lookup(assets.equipTable, id, 1, 0, null, false), amount, false)) {
                    if (notify) {
                        addMessage(game.texts[39], -1);
                    }
                    return false;
                }
                byte icon = (byte) (Assets.lookup(assets.equipTable, id, 16, 0, null, false) - 1);
                bianshen[id - game.player.idOffsetB][0] = (byte) (id - game.player.idOffsetB);
                bianshen[id - game.player.idOffsetB][1] = 0;
                bianshen[id - game.player.idOffsetB][2] += amount;
                bianshen[id - game.player.idOffsetB][3] = (byte) Assets.lookup(assets.equipTable, id, 1, 0, null, false);
                bianshen[id - game.player.idOffsetB][4] = (byte) Assets.lookup(assets.equipTable, id, 16, 0, null, false);
                Assets.lookup(game.assets.equipTable, id, 0, 0, name, false);
                if (amount < 0) {
                    if (notify) {
                        addMessage(new StringBuffer(String.valueOf(name[0])).append(amount).toString(), icon);
                    }
                } else if (notify) {
                    addMessage(new StringBuffer(String.valueOf(name[0])).append("+").append(amount).toString(), icon);
                }
            }
        } else {
            if (!game.actions.addItem(id, 1, amount, false)) {
                if (notify) {
                    addMessage(game.texts[39], -1);
                }
                return false;
            }
            Assets.lookup(game.assets.equipTable, id, 0, 0, name, false);
            byte icon = (byte) (Assets.lookup(assets.equipTable, id, 16, 0, null, false) - 1);
            if (amount < 0) {
                for (int i = 0; i < equipment.size(); i++) {
                    byte[] entry = (byte[]) equipment.elementAt(i);
                    if (id == entry[0] && type == entry[1]) {
                        equipment.removeElementAt(i);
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
            entry[3] = (byte) Assets.lookup(assets.equipTable, id, 1, 0, null, false);
            entry[4] = 0;
            entry[5] = 0;
            entry[6] = 0;
            entry[7] = 0;
            entry[8] = 0;
            entry[9] = (byte) Assets.lookup(assets.equipTable, id, 16, 0, null, false);
            if (id < seenFlags.length) {
                seenFlags[id] = 1;
            }
            equipment.addElement(entry);
            if (notify) {
                addMessage(new StringBuffer(String.valueOf(name[0])).append("+").append(amount).toString(), icon);
            }
        }
        return true;
    }

    private void addMessage(String msg, int icon)
    {
        // Do not stack a second "bag full" message.
        if (notices.size() > 1 && game.texts[39].equals(notices.elementAt(notices.size() - 2).toString())) {
            return;
        }
        int[] pos = new int[2];
        pos[0] = Assets.height - 30 + notices.size() / 2 * Assets.lineHeight;
        pos[1] = icon;
        notices.addElement(msg);
        notices.addElement(pos);
    }

    final void usePotion(int slot)
    {
        int level = Assets.lookup(game.assets.equipTable, slot + game.player.idOffsetB, 3, 0, null, false);
        if (slot < 3) {
            int gain = level * 10;
            if (game.bonuses[5][1] == 1) {
                gain += gain * 10 * ((game.bonuses[5][0] << 1) - 1) / 100;
            }
            this.hp[0] += gain;
            if (this.hp[0] > this.hp[1]) {
                this.hp[0] = this.hp[1];
            }
        } else {
            int gain = level * 10;
            if (game.bonuses[5][1] == 1) {
                gain += gain * 10 * ((game.bonuses[5][0] << 1) - 1) / 100;
            }
            attrs[20] += gain;
            if (game.assets.flags[0] == 0) {
                if (attrs[20] >= 100) {
                    attrs[20] = 100;
                }
            } else if (attrs[20] >= 200) {
                attrs[20] = 200;
            }
        }
        game.potionsUsed++;
        game.refreshTask(5, true);
    }

    final boolean meetsRequirement(int kind, int id, int amount)
    {
        if (kind == 0) {
            if (game.player.money >= amount * 100) {
                return true;
            }
        } else if (kind == 1) {
            if (game.countItem(id, true, true) >= amount) {
                return true;
            }
        } else if (kind == 2) {
            if (game.countItem(id, false, false) >= amount) {
                return true;
            }
        } else if (game.countItem(id + game.player.idOffsetA, false, false) >= amount) {
            return true;
        }
        return false;
    }

    final void handleKey(int key, boolean keyReleased)
    {
        if (questTimer > 0) {
            questTimer--;
            if (questTimer <= 0) {
                game.questBarVisible = false;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (shortcuts[i] >= 0 && skills[shortcuts[i]][4] < skills[shortcuts[i]][2]
                    && System.currentTimeMillis() - mapskillSlots[i][0] >= skills[shortcuts[i]][2] * 1000) {
                skills[shortcuts[i]][4] = skills[shortcuts[i]][2];
            }
        }
        int topY = Assets.height - 30 - 50;
        for (int i = 0; i < notices.size() / 2; i++) {
            game.dirty |= 1;
            int[] pos;
            if ((pos = (int[]) notices.elementAt((i << 1) + 1))[0] > topY) {
                pos[0] -= 2;
            } else {
                notices.removeElementAt(i);
                notices.removeElementAt(i << 1);
            }
        }
        if (game.ticks[0] % 20 == 0) {
            if (status[11] > 0) {
                this.hp[0] -= (this.hp[1] << 1) / 100;
                if (this.hp[0] <= 0) {
                    this.hp[0] = 1;
                }
            }
            if (status[13] > 0) {
                this.hp[0] -= (this.hp[1] << 1) / 100;
                if (this.hp[0] <= 0) {
                    this.hp[0] = 1;
                }
            }
        }
        if (key == 0) {
            game.dirty |= 1;
            if (keyReleased && this.state[10] != 0 && this.state[10] != 12) {
                if (Mount.riding) {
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
                    if (status[11] > 0) {
                        // Pressing fire repeatedly breaks free.
                        struggleCount++;
                        if (struggleCount >= 8) {
                            status[11] = 0;
                            struggleCount = 0;
                        }
                        assets.refresh();
                        break;
                    }
                    if (canAttack()) {
                        switch (this.state[10]) {
                            case 0:
                            case 1:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                setAction(this.state[9], this.state[11], 3);
                                break;
                            case 3:
                            case 37:
                                if (this.state[6] > animations[this.state[7]].length - 4) {
                                    if (comboQueued) {
                                        this.state[12]++;
                                        comboQueued = false;
                                    }
                                    if (this.state[10] == 37) {
                                        for (int i = 0; i < 5; i++) {
                                            strike(2, this.state[7] - 1 - ((this.state[7] - 1) / 4 << 2));
                                        }
                                        if (this.state[12] > 2) {
                                            this.state[12] = 0;
                                        }
                                        break;
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        strike(2, this.state[7] - (this.state[7] / 4 << 2));
                                    }
                                    if (this.state[12] > 3) {
                                        this.state[12] = 0;
                                    }
                                }
                                break;
                            case 11:
                            case 12:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                setAction(this.state[9], this.state[11], 37);
                                break;
                            default:
                                break;
                        }
                        game.dirty |= 1;
                    }
                    assets.refresh();
                    break;
                case -4:
                case 54:
                    // status[12] swaps the directions
                    if (canMove(this.state[10])) {
                        if (status[12] <= 0) {
                            direction = 1;
                            break;
                        }
                        direction = 3;
                    }
                    break;
                case -3:
                case 52:
                    if (canMove(this.state[10])) {
                        if (status[12] <= 0) {
                            direction = 3;
                            break;
                        }
                        direction = 1;
                    }
                    break;
                case -2:
                case 56:
                    if (canMove(this.state[10])) {
                        if (status[12] <= 0) {
                            direction = 0;
                            break;
                        }
                        direction = 2;
                    }
                    break;
                case -1:
                case 50:
                    if (canMove(this.state[10])) {
                        if (status[12] <= 0) {
                            direction = 2;
                            break;
                        }
                        direction = 0;
                    }
                    break;
                case 35:
                    if (shortcuts[5] != -1) {
                        if (bianshen[shortcuts[5]][2] > 0) {
                            usePotion(shortcuts[5]);
                        }
                        game.actions.addItem(shortcuts[5], 9, -1, false);
                        if (bianshen[shortcuts[5]][2] > 0) {
                            bianshen[shortcuts[5]][2]--;
                        }
                        if (bianshen[shortcuts[5]][2] <= 0) {
                            bianshen[shortcuts[5]][2] = 0;
                            shortcuts[5] = 3;
                        }
                    }
                    game.dirty |= 1;
                    assets.refresh();
                    break;
                case 42:
                    if (shortcuts[4] != -1) {
                        if (bianshen[shortcuts[4]][2] > 0) {
                            usePotion(shortcuts[4]);
                        }
                        game.actions.addItem(shortcuts[4], 8, -1, false);
                        if (bianshen[shortcuts[4]][2] > 0) {
                            bianshen[shortcuts[4]][2]--;
                        }
                        if (bianshen[shortcuts[4]][2] <= 0) {
                            bianshen[shortcuts[4]][2] = 0;
                            shortcuts[4] = 0;
                        }
                    }
                    game.dirty |= 1;
                    assets.refresh();
                    break;
                case 48:
                    if (canMove(this.state[10])) {
                        if (game.sceneId == 43 && game.chapter == 3 || game.sceneId == 44) {
                            game.actions.interact(this.state[9]);
                        } else {
                            game.actions.interact(this.state[9]);
                        }
                        game.dirty |= 1;
                        assets.refresh();
                    }
                    break;
                case 49:
                    if (status[11] <= 0) {
                        if (Mount.riding && shortcuts[0] >= 0) {
                            Notifier.get(game).show("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[0] >= 0 && attrs[20] >= skillCost(shortcuts[0], true) && game.actions.castSkill(this, skills[shortcuts[0]], this.state[9])) {
                            this.state[44] = shortcuts[0];
                            attrs[20] -= skillCost(shortcuts[0], true);
                            if (shortcuts[0] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                                if (this.hp[0] < 0) {
                                    this.hp[0] = 0;
                                }
                            }
                            if (shortcuts[0] == 16 && game.sceneId != 44) {
                                game.actions.addItem(idOffsetA - 1 - 7, 12, -1, false);
                                bianshen[idOffsetA - 8][2]--;
                            }
                            mapskillSlots[0][0] = System.currentTimeMillis();
                            skills[shortcuts[0]][4] = 0;
                        }
                        game.dirty |= 1;
                        assets.refresh();
                    }
                    break;
                case 51:
                    if (status[11] <= 0) {
                        if (Mount.riding && shortcuts[1] >= 0) {
                            Notifier.get(game).show("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[1] >= 0 && attrs[20] >= skillCost(shortcuts[1], true) && game.actions.castSkill(this, skills[shortcuts[1]], this.state[9])) {
                            this.state[44] = shortcuts[1];
                            attrs[20] -= skillCost(shortcuts[1], true);
                            if (shortcuts[1] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                                if (this.hp[0] < 0) {
                                    this.hp[0] = 0;
                                }
                            }
                            if (shortcuts[1] == 16) {
                                game.actions.addItem(idOffsetA - 1 - 7, 12, -1, false);
                                bianshen[idOffsetA - 8][2]--;
                            }
                            mapskillSlots[1][0] = System.currentTimeMillis();
                            skills[shortcuts[1]][4] = 0;
                        }
                        game.dirty |= 1;
                        assets.refresh();
                    }
                    break;
                case 55:
                    if (status[11] <= 0) {
                        if (Mount.riding && shortcuts[2] >= 0) {
                            Notifier.get(game).show("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[2] >= 0 && attrs[20] >= skillCost(shortcuts[2], true) && game.actions.castSkill(this, skills[shortcuts[2]], this.state[9])) {
                            this.state[44] = shortcuts[2];
                            attrs[20] -= skillCost(shortcuts[2], true);
                            if (shortcuts[2] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                                if (this.hp[0] < 0) {
                                    this.hp[0] = 0;
                                }
                            }
                            if (shortcuts[2] == 16) {
                                game.actions.addItem(idOffsetA - 1 - 7, 12, -1, false);
                                bianshen[idOffsetA - 8][2]--;
                            }
                            mapskillSlots[2][0] = System.currentTimeMillis();
                            skills[shortcuts[2]][4] = 0;
                        }
                        game.dirty |= 1;
                        assets.refresh();
                    }
                    break;
                case 57:
                    if (status[11] <= 0) {
                        if (Mount.riding && shortcuts[3] >= 0) {
                            Notifier.get(game).show("\u9a91\u4e58\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", null, 2);
                        } else if (shortcuts[3] >= 0 && attrs[20] >= skillCost(shortcuts[3], true) && game.actions.castSkill(this, skills[shortcuts[3]], this.state[9])) {
                            this.state[44] = shortcuts[3];
                            attrs[20] -= skillCost(shortcuts[3], true);
                            if (shortcuts[3] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                                if (this.hp[0] < 0) {
                                    this.hp[0] = 0;
                                }
                            }
                            if (shortcuts[3] == 16) {
                                game.actions.addItem(idOffsetA - 1 - 7, 12, -1, false);
                                bianshen[idOffsetA - 8][2]--;
                            }
                            mapskillSlots[3][0] = System.currentTimeMillis();
                            skills[shortcuts[3]][4] = 0;
                        }
                        game.dirty |= 1;
                        assets.refresh();
                    }
                    break;
                default:
                    break;
            }
            if (direction >= 0) {
                stopped = false;
                if (this.state[9] != direction) {
                    setAction(direction, direction, this.state[10]);
                    return;
                }
                if (this.state[10] != 1 && this.state[10] != 11) {
                    if (Mount.riding) {
                        setAction(direction, direction, 11);
                    } else {
                        setAction(direction, direction, 1);
                    }
                    this.state[6] = 1;
                    game.dirty |= 1;
                }
            }
        }
    }

    private boolean canMove(byte action)
    {
        if (action != 0 && action != 1 && action != 11 && action != 12 || status[11] > 0) {
            return false;
        }
        return true;
    }

    final boolean tryMove(int mode)
    {
        byte distance = (byte) (state[22] << 1);
        if (stopped) {
            distance = 0;
        }
        short[] target = game.offset(attrs[0], attrs[1], distance, state[9]);
        short targetX = target[0];
        short targetY = target[1];
        BattleUnit other;
        if ((other = game.unitAt(targetX, targetY, this, true, null, 3)) != null && other != this) {
            if (mode == 1) {
                if (other.animations == null) {
                    return true;
                }
                if (other.hasState(4, 0)) {
                    return true;
                }
            }
            if (other.animations == null) {
                other = null;
            }
        }
        if (other == null) {
            attrs[0] = targetX;
            attrs[1] = targetY;
            short[] cell = game.toCell(attrs[0], attrs[1], null, true);
            state[0] = (byte) cell[0];
            state[1] = (byte) cell[1];
            game.dirty |= 2;
        }
        return false;
    }

    final void paint(Graphics graphics)
    {
        if (game.sceneId == 43) {
            attrs[20] = 100;
        }
        assets.drawFrame(graphics, assets.frames, Assets.width / 2, Assets.height / 2, 0, -1, null);
        if (animations == null) {
            return;
        }
        if (hudHidden) {
            return;
        }
        short[] hpPos = assets.framePoint(null, assets.frames, Assets.width / 2, Assets.height / 2, 0, 4);
        int hpWidth = 61 * hp[0] / hp[1];
        short[] hpClip = {hpPos[0], hpPos[1], (short) (hpWidth + hpPos[0]), (short) (hpPos[1] + 6)};
        if (hp[0] < 0) {
            hp[0] = 0;
        }
        game.assets.drawNumber(graphics, hpPos[0], hpPos[1], new StringBuffer().append(hp[0]).toString(), false, null, 13, 10);
        if (hp[0] < 10) {
            game.assets.drawNumber(graphics, hpPos[0] + 10, hpPos[1], new StringBuffer("/").append(hp[1]).toString(), false, null, 13, 10);
        } else if (hp[0] < 100) {
            game.assets.drawNumber(graphics, hpPos[0] + 20, hpPos[1], new StringBuffer("/").append(hp[1]).toString(), false, null, 13, 10);
        } else if (hp[0] < 1000) {
            game.assets.drawNumber(graphics, hpPos[0] + 30, hpPos[1], new StringBuffer("/").append(hp[1]).toString(), false, null, 13, 10);
        } else if (hp[0] < 10000) {
            game.assets.drawNumber(graphics, hpPos[0] + 40, hpPos[1], new StringBuffer("/").append(hp[1]).toString(), false, null, 13, 10);
        } else {
            game.assets.drawNumber(graphics, hpPos[0] + 50, hpPos[1], new StringBuffer("/").append(hp[1]).toString(), false, null, 13, 10);
        }
        graphics.setClip(0, 0, Assets.width, Assets.height);
        short[] ragePos = assets.framePoint(null, assets.frames, Assets.width / 2, Assets.height / 2, 0, 5);
        int rageWidth;
        if (game.assets.flags[0] == 0) {
            rageWidth = 58 * attrs[20] / 100;
        } else {
            rageWidth = 58 * attrs[20] / 200;
        }
        short[] rageClip = {ragePos[0], ragePos[1], (short) (rageWidth + ragePos[0]), (short) (ragePos[1] + 6)};
        game.assets.drawNumber(graphics, ragePos[0], ragePos[1], new StringBuffer().append(attrs[20]).toString(), false, null, 13, 10);
        if (attrs[20] < 10) {
            game.assets.drawNumber(graphics, ragePos[0] + 10, ragePos[1], new StringBuffer("/").append(game.assets.flags[0] == 0 ? 100 : 200).toString(),
                    false, null, 13, 10);
        } else if (attrs[20] < 100) {
            game.assets.drawNumber(graphics, ragePos[0] + 20, ragePos[1], new StringBuffer("/").append(game.assets.flags[0] == 0 ? 100 : 200).toString(),
                    false, null, 13, 10);
        } else {
            game.assets.drawNumber(graphics, ragePos[0] + 30, ragePos[1], new StringBuffer("/").append(game.assets.flags[0] == 0 ? 100 : 200).toString(),
                    false, null, 13, 10);
        }
        short[] expPos = assets.framePoint(null, assets.frames, Assets.width / 2, Assets.height / 2, 0, 6);
        int expWidth = 54 * expTable[0] / expTable[1];
        short[] expClip = {expPos[0], expPos[1], (short) (expWidth + expPos[0]), (short) (expPos[1] + 2)};
        assets.drawFrame(graphics, assets.frames, expPos[0], expPos[1], 1, 2, expClip);
        graphics.setColor(1827328);
        if (buffTime > 0) {
            int buffWidth = 20 * buffTime / 400;
            assets.drawFrame(graphics, assets.frames, 12, 60, 8, 18, null);
            graphics.fillRect(22, 62, buffWidth, 3);
        }
        int fontHeight = Assets.font.getHeight();
        int barX = Assets.width - 61 - 30;
        if (questTimer > 0) {
            int progressWidth = 61 * questProgress[1] / questProgress[0];
            if (questProgress[1] % questProgress[0] > 0 && progressWidth > 0 && progressWidth <= 1) {
                progressWidth = 1;
            }
            game.assets.drawFrame(graphics, game.assets.frames, barX - 5, 5, 14, 0, null);
            graphics.setColor(16777215);
            graphics.setFont(Assets.font);
            graphics.drawString(questLabel, barX + 40, 8, 17);
            short[] barClip = {(short) barX, (short) (fontHeight + 5 + 7), (short) (barX + 10 + progressWidth), (short) (fontHeight + 5 + 12)};
            game.assets.drawFrame(graphics, game.assets.frames, barX + 10, fontHeight + 5 + 7, 1, 0, barClip);
        }
        if (badgeCount > 0) {
            game.assets.drawNumber(graphics, Assets.width - 45, fontHeight + 65, "@", false, null, 7, 13);
            if (badgeCount < 10) {
                game.assets.drawNumber(graphics, Assets.width - 53 - 16, fontHeight + 68, new StringBuffer().append(badgeCount).toString(), false, null, 7,
                        13);
            } else if (badgeCount < 100) {
                game.assets.drawNumber(graphics, Assets.width - 53 - 32, fontHeight + 68, new StringBuffer().append(badgeCount).toString(), false, null, 7,
                        13);
            } else if (badgeCount < 1000) {
                game.assets.drawNumber(graphics, Assets.width - 53 - 48, fontHeight + 68, new StringBuffer().append(badgeCount).toString(), false, null, 7,
                        13);
            } else {
                game.assets.drawNumber(graphics, Assets.width - 53 - 64, fontHeight + 68, new StringBuffer().append(badgeCount).toString(), false, null, 7,
                        13);
            }
        }
        // potion shortcuts
        for (int i = 0; i < 2; i++) {
            short[] slotPos = assets.framePoint(null, assets.frames, Assets.width / 2, Assets.height / 2, 0, i + 11);
            if (shortcuts[i + 4] >= 0) {
                assets.drawFrame(graphics, assets.frames, slotPos[0] - 7, slotPos[1] - 8, 9, shortcuts[i + 4] < 3 ? 36 : 37, null);
                if (bianshen[shortcuts[i + 4]][2] > 9) {
                    game.assets.drawNumber(graphics, slotPos[0] - 4, slotPos[1] - 2, new StringBuffer().append(bianshen[shortcuts[i + 4]][2]).toString(),
                            false, null, 6, 5);
                } else {
                    game.assets.drawNumber(graphics, slotPos[0], slotPos[1] - 2, new StringBuffer().append(bianshen[shortcuts[i + 4]][2]).toString(), false,
                            null, 6, 5);
                }
            }
        }
        // skill shortcuts, greyed out when the rage is too low
        for (int i = 0; i < 4; i++) {
            short[] slotPos = assets.framePoint(null, assets.frames, Assets.width / 2, Assets.height / 2, 0, i + 7);
            if (shortcuts[i] >= 0) {
                game.assets.drawFrame(graphics, game.assets.frames, slotPos[0], slotPos[1], 8, shortcuts[i], null);
                if (attrs[20] < skillCost(shortcuts[i], false) && shortcuts[i] != 16) {
                    game.assets.drawFrame(graphics, game.assets.frames, slotPos[0], slotPos[1], 8, 19, null);
                }
            }
        }
        assets.framePoint(null, assets.frames, Assets.width / 2, Assets.height / 2, 0, 13);
        for (int i = 0; i < notices.size() / 2; i++) {
            int[] pos;
            if ((pos = (int[]) notices.elementAt((i << 1) + 1))[0] <= Assets.height - 30) {
                graphics.setColor(0);
                Assets.drawOutlined(notices.elementAt(i << 1).toString(), Assets.width / 2, pos[0], graphics, 0, 16777215, 17);
                if (pos[1] > 0) {
                    assets.drawFrame(graphics, assets.frames, Assets.width / 2 - Assets.font.stringWidth(notices.elementAt(i << 1).toString()) / 2 - 15, pos[0],
                            9, pos[1], null);
                }
            }
        }
        graphics.setClip(0, 0, Assets.width, Assets.height);
    }

    final boolean canAttack()
    {
        int tile;
        if ((tile = game.frontTile(2, 0, false)) != 26 && tile != 27 && tile != 28) {
            return true;
        }
        return false;
    }

    final void grantRandomItem()
    {
        Vector candidates = new Vector<>();
        for (int i = 0; i <= assets.consumables.size() / 2 - 2; i++) {
            int category;
            if ((category = Assets.lookup(assets.consumables, i, 4, 0, null, false)) / 10 == dropCategory / 10) {
                if (dropCategory % 10 == 0) {
                    candidates.addElement(new StringBuffer(String.valueOf(i)).toString());
                } else if (category % 10 == dropCategory % 10) {
                    candidates.addElement(new StringBuffer(String.valueOf(i)).toString());
                }
            }
        }
        if (candidates.size() > 0) {
            obtain((byte) Integer.parseInt(candidates.elementAt((byte) game.random(candidates.size())).toString()), 5, 1, true);
        }
    }

    private void progressQuests(int itemId, int amount)
    {
        int i = 0;
        while (i < 5) {
            if (game.quests[i + 11][0] != 1 || itemId != game.quests[i + 11][2]) {
                i++;
                continue;
            }
            game.quests[i + 11][4] += amount;
            if (game.quests[i + 11][4] >= game.quests[i + 11][3]) {
                game.quests[i + 11][0] = 2;
                if (game.popup == 0) {
                    game.popup = 9;
                    return;
                }
            }
            break;
        }
    }

    private short skillCost(int skill, boolean notify)
    {
        byte cost = (byte) Assets.lookup(game.assets.skillTable, skill, 3, 0, null, false);
        if (skill == 16) {
            // This skill consumes a potion instead of rage.
            if (game.player.bianshen[idOffsetA - 1 - 7][2] > 0) {
                return 0;
            }
            if (notify && rageHintPending) {
                Notifier.get(game).show("\u8bf7\u8d2d\u4e70\u6012\u80fd\u836f\u5242", null, 2);
                rageHintPending = false;
            }
            return 10000;
        }
        return cost;
    }
}
