package jdev;

import java.util.Vector;

public final class EventManager {
    private Session mapData;
    private GameWorld game;
    protected Vector monsters;
    protected Vector pendingSpawns = new Vector();
    protected byte[][] offsets;
    static boolean mounted = false;

    public EventManager(GameWorld game) {
        this.offsets = new byte[][]{new byte[]{0, 0}, new byte[]{0, 1}, new byte[]{1, 0}, new byte[]{0, -1}, new byte[]{-1, 0}};
        this.game = game;
        this.mapData = game.engine;
    }

    protected final void spawnMonster(int x, int y, int mode, int typeCode, int i3, Actor m) {
        int tileIdx = 0;
        for (int i = 0; i < game.tileSets[1].length; ++i) {
            short tile;
            // bits 4..9 of the type flags hold the type code
            if ((this.mapData.mapTypes[tile = game.tileSets[1][i]] >> 4 & 63) == typeCode) {
                tileIdx = i;
                break;
            }
        }
        int found = 0;
        int idx = 0;
        while (idx < monsters.size()) {
            SkillEffect mon;
            if ((mon = (SkillEffect) monsters.elementAt(idx)).state[3] >= 0) {
                ++idx;
                continue;
            }
            monsters.removeElementAt(idx);
            found = 1;
            short i = game.tileSets[1][tileIdx];
            mon.init(x, y, mapData.sprites[i], mapData.mapTypes[i], typeCode, mode, i3, m, idx);
            insertSorted(mon, true);
            break;
        }
        if (found == 0) {
            SkillEffect mon = new SkillEffect(game);
            short i = game.tileSets[1][tileIdx];
            mon.init(x, y, mapData.sprites[i], mapData.mapTypes[i], typeCode, mode, i3, m, monsters.size() + 1);
            insertSorted(mon, true);
        }
    }

    public final void toggleMount(byte dir) {
        game.getStat(2, 0, false);
        if (game.lastKey > 0 && game.lastKey < 13 || game.lastKey == 46 || game.lastKey == 31 || game.lastKey == 33 || game.lastKey == 26 || game.lastKey == 27 || game.lastKey == 28 || game.lastKey == 34 || game.lastKey == 35 || game.lastKey == 36 || game.lastKey == 42 || game.lastKey == 45 || game.lastKey == 43 && game.keyPresses != 3 && !EventManager.mounted) {
            TextDialog.getInstance(this.game).showWithImages("特殊场景或剧情不能使用骑乘", null, 2);
            return;
        }
        if (game.player.state[10] != 6) {
            if (game.player.state[10] != 9) {
                game.player.state[6] = 0;
                if (EventManager.mounted) {
                    short[] tmp = this.game.tileToScreen(this.game.player.attributes[0], this.game.player.attributes[1], this.game.player.state[22], this.game.player.state[9]);
                    short x2 = tmp[0], y2 = tmp[1];
                    Actor blocker;
                    if ((blocker = this.game.findSpriteAt(x2, y2, this.game.player, true, null, 3)) != null) {
                        return;
                    }
                    this.game.player.aggressive = false;
                    this.game.player.state[22] = this.game.player.state[32];
                    this.game.player.setAction(dir, dir, 0);
                    for (int idx = 0; idx < this.pendingSpawns.size(); ++idx) {
                        short[] event = (short[]) this.pendingSpawns.elementAt(idx);
                        short[] tmp2 = new short[]{(short) (event[1] - 7), (short) (event[2] - 7), (short) (event[1] + 7), (short) (event[2] + 7)};
                        if (this.game.player.overlapsRect(tmp2) && this.game.player.addSkill(event[0], event[3], event[4], true)) {
                            this.pendingSpawns.removeElementAt(idx--);
                        }
                    }
                } else {
                    this.game.player.aggressive = false;
                    this.game.player.setAction(dir, dir, 12);
                }
                EventManager.mounted = !EventManager.mounted;
            }
        }
    }

    public final boolean applyEffect(Actor obj, byte[] effect, byte dir) {
        if (!game.player.canAttack()) {
            return false;
        }

        if (obj.state[10] != 0 && obj.state[10] != 1 && obj.state[10] != 4 && obj.state[10] != 7) {
            return false;
        }
        switch (effect[3]) {
            case 9:
                obj.setAction(dir, dir, 31);
                break;
            case 10:
                obj.setAction(dir, dir, 26);
                break;
            case 11:
                obj.setAction(dir, dir, 19);
                break;
            case 12:
                obj.setAction(dir, dir, 20);
                break;
            case 13:
                obj.setAction(dir, dir, 15);
                break;
            case 14:
                obj.setAction(dir, dir, 16);
                break;
            case 15:
                obj.setAction(dir, dir, 18);
                break;
            case 16:
                obj.setAction(dir, dir, 22);
                break;
            case 17:
                obj.setAction(dir, dir, 21);
                break;
            case 18:
                obj.setAction(dir, dir, 23);
                break;
            case 19:
                obj.setAction(dir, dir, 27);
                break;
            case 20:
                obj.setAction(dir, dir, 24);
                break;
            case 21:
                obj.setAction(dir, dir, 69);
                break;
            case 22:
                obj.setAction(dir, dir, 6);
                break;
            case 28:
                obj.setAction(dir, dir, 25);
        }
        return true;
    }

    private boolean insertSorted(SkillEffect m, boolean z) {
        if (m.state[3] < 0) {
            return false;
        }
        if (this.monsters.size() == 0) {
            this.monsters.addElement(m);
        } else {
            int mDex = m.values[1];
            int idx = 0;
            int last = this.monsters.size() - 1;
            int tmp = (last + 0) / 2;
            if (mDex <= ((SkillEffect) this.monsters.elementAt(0)).values[1]) {
                this.monsters.insertElementAt(m, 0);
            } else if (mDex < ((SkillEffect) this.monsters.elementAt(last)).values[1]) {
                // binary search for the insertion point
                while (last - idx > 1) {
                    int mon = ((SkillEffect) this.monsters.elementAt(tmp)).values[1];
                    if (mDex == mon) {
                        idx = tmp;
                        break;
                    }

                    if (mDex > mon) {
                        idx = tmp;
                    } else {
                        last = tmp;
                    }

                    tmp = (idx + last) / 2;
                }

                this.monsters.insertElementAt(m, idx + 1);
            } else {
                this.monsters.insertElementAt(m, last + 1);
            }
        }
        return true;
    }

    static byte isPassable(byte zone) {
        byte i;
        switch (zone) {
            case 0:
            case 3:
            case 10:
                i = 1;
                break;

            case 1:
            case 2:
            case 4:
            default:
                i = 0;
        }
        return i;
    }

    final void spawnRandomEvents(Actor u) {
        byte spawned = 0;
        short[] arr = new short[2];
        if (u.state[24] != 3) {
            game.randomInt(50);
        }

        for (int i = 0; i <= 0 && spawned < 5; ++i) {
            int roll = game.randomInt(100);
            int x = (short) u.state[0] + this.offsets[spawned][0];
            int y = (short) u.state[1] + this.offsets[spawned][1];
            if (x >= 0 && x < game.tileGrid[0].length && y >= 0 && y < game.tileGrid.length) {
                int groundIdx = (game.tileGrid[y][x] >> game.mapParams[1] & game.bitMasks[0]) << 1;
                int objectIdx = game.tileGrid[y][x] >> game.mapParams[2] & game.bitMasks[1];
                if (objectIdx <= 0 || (this.mapData.mapTypes[game.tileSets[0][objectIdx - 1]] >> 4 & 63) != 10) {
                    if (groundIdx >= 2 && (game.tileFlags[groundIdx - 1] & 15) == 0) {
                        short[] event;
                        (event = new short[5])[4] = 1;
                        if (roll <= 25) {
                            if (u.state[14] <= 0) {
                                continue;
                            }

                            event[3] = 4;
                            event[0] = (short) ((u.state[14] + roll) * 10);
                        } else if (roll <= 40) {
                            if (u.state[15] <= 0) {
                                continue;
                            }

                            if (u.state[15] < this.game.player.itemIdBase + 1) {
                                game.randomInt(100);
                                event[3] = 0;
                            } else if (u.state[15] < 128) {
                                event[3] = 6;
                            } else {
                                event[3] = 7;
                            }

                            event[0] = (short) (u.state[15] - 1);
                        } else if (roll <= 45) {
                            if (u.state[16] <= 0) {
                                continue;
                            }

                            if (u.state[16] < this.game.player.itemIdBase + 1) {
                                game.randomInt(100);
                                event[3] = 0;
                            } else if (u.state[16] < 128) {
                                event[3] = 6;
                            } else {
                                event[3] = 7;
                            }

                            event[0] = (short) (u.state[16] - 1);
                        } else if (roll <= 85) {
                            if (u.state[17] <= 0) {
                                continue;
                            }

                            event[3] = 5;
                            event[0] = (short) (u.state[17] - 1);
                        } else if (roll <= 95) {
                            if (u.state[18] <= 0) {
                                continue;
                            }
                            event[3] = 5;
                            event[0] = (short) (u.state[18] - 1);
                        } else {
                            if (u.state[19] <= 0) {
                                continue;
                            }
                            event[3] = 5;
                            event[0] = (short) (u.state[19] - 1);
                        }

                        ++spawned;
                        game.mapToScreen(x, y, arr);
                        event[1] = arr[0];
                        event[2] = arr[1];
                        this.pendingSpawns.addElement(event);
                    }
                }
            }
        }

    }

    final boolean updateCapacity(int i, int dir, int delta, boolean check) {
        if (dir > 7) {
            if (delta > 0) {
                if (game.player.bianshen[i][2] <= 0) {
                    ++game.player.charges;
                }
            } else if (delta < 0 && game.player.bianshen[i][2] + delta <= 0) {
                --game.player.charges;
            }
        } else if (delta > 0) {
            ++game.player.charges;
        } else {
            --game.player.charges;
        }


        if (game.player.charges > game.player.slotCount && !check) {
            game.player.charges = game.player.slotCount;
            return false;
        }
        return true;
    }

    final void refreshHud(int i) {
        if (i == 2) {
            GameUtil.readEntry(this.game.engine.textData, i, 8, 0, null, false);
            GameUtil.readEntry(this.game.engine.textData, i, 2, 0, null, false);
        }
    }

    final void executeAction(int id, int action, byte targetX, byte targetY) {
        Actor m = null;
        if (id > 1) {
            int i = 0;

            for (Actor m1; i < this.game.spriteList.size(); ++i) {
                if ((m1 = (Actor) this.game.spriteList.elementAt(i)).frames != null && m1.state[13] == id) {
                    m = m1;
                    break;
                }
            }
        } else if (id == 1) {
            m = game.player;
        }

        switch (action) {
            case 0:
                this.game.player.state[0] = targetX;
                this.game.player.state[1] = targetY;
                this.game.mapToScreen(targetX, targetY, this.game.player.attributes);
                break;

            case 1:
                Actor unit = new Actor(game);
                short tile;
                int typeFlags = this.mapData.mapTypes[tile = game.tileSets[1][id]];
                short[][] sprites;
                if ((sprites = this.mapData.sprites[tile]) != null && (typeFlags >> 4 & 63) != 50) {
                    unit.allocate(true);
                } else {
                    unit.allocate(false);
                }

                unit.initialize(0, 0, sprites, typeFlags, 0, tile);
                game.spriteList.addElement(unit);
                unit.state[8] = targetY;
                unit.state[13] = targetX;
                break;

            case 2:
                m.state[2] = m.state[0] = targetX;
                m.state[3] = m.state[1] = targetY;
                this.game.mapToScreen(targetX, targetY, m.attributes);
                break;

            case 3:
                m.loadTemplate(targetX, targetY, false);
                m.setAction(0, 0, 0);
        }
    }

    final void processCommand(int cmdId, int cmd, byte count, byte loop) {
        Actor m = null;

        int i;
        if (cmdId > 1) {
            for (i = 0; i < this.game.spriteList.size(); ++i) {
                Actor m2;
                if ((m2 = (Actor) this.game.spriteList.elementAt(i)).frames != null && m2.state[13] == cmdId) {
                    m = m2;
                    break;
                }
            }
        } else if (cmdId == 1) {
            m = game.player;
        }

        switch (cmd) {
            case 0:
                if (m.state[13] == 1 && m.state[10] == 12) {
                    this.game.player.retreating = true;
                }

                this.game.inBattle = true;
                this.game.renderer.updateVision(m, count, loop);
                break;

            case 1:
                this.game.inBattle = true;
                if (cmdId > 1) {
                    this.game.fightOver = true;
                    m.pathPending = true;
                }

                // keep advancing until no unit has a path left to walk
                do {
                    this.game.counters[0]++;
                    boolean pending = false;

                    for (i = 0; i < this.game.spriteList.size(); ++i) {
                        m = (Actor) this.game.spriteList.elementAt(i);
                        if (m.frames != null && (m.waypoints.size() != 0 || m.state[10] == 1)) {
                            pending = true;
                            break;
                        }
                    }

                    if (this.game.player.waypoints.size() == 0) {
                        if (this.game.player.state[10] == 1) {
                            pending = true;
                        }
                    } else {
                        pending = true;
                    }

                    if (!pending) {
                        for (i = 0; i < this.game.spriteList.size(); ++i) {
                            m = (Actor) this.game.spriteList.elementAt(i);
                            if (m.frames != null) {
                                m.pathPending = false;
                            }
                        }

                        this.game.player.pathPending = false;
                        this.game.player.retreating = false;
                        this.game.dirtyFlags |= 2;
                        GameUtil.sleep(50);
                        this.mapData.flush();
                        this.game.fightOver = false;
                        this.game.inBattle = false;
                        return;
                    }

                    this.game.renderer.advanceTurn(false, false);
                } while (true);
            case 2:
                if (m != null) {
                    this.game.inBattle = true;
                    this.game.ready = true;
                    m.finished = false;
                    if (m.state[13] == 1) {
                        if (EventManager.mounted) {
                            loop = 12;
                        } else {
                            loop = 0;
                        }
                    }

                    m.setAction(count, count, loop);

                    boolean alive = false;
                    while (m.state[10] == loop && !m.finished || !alive) {
                        alive = true;
                        for (i = 0; i < monsters.size(); ++i) {
                            if (((SkillEffect) monsters.elementAt(i)).state[3] != -1 && ((SkillEffect) monsters.elementAt(i)).state[4] != 28) {
                                alive = false;
                                break;
                            }
                        }
                        game.renderer.advanceTurn(true, false);
                    }

                    this.game.ready = false;
                    this.game.inBattle = false;
                    m.finished = false;
                    GameUtil.sleep(20);
                    this.mapData.flush();
                    return;
                }
                break;

            case 3:
                short[] position = new short[2];
                this.game.mapToScreen(count, loop, position);
                this.spawnMonster(position[0], position[1], 0, cmdId, 80, null);
                break;

            case 4:
                if (m != null) {
                    m.setAction(count, count, loop);
                    if (loop == 11) {
                        EventManager.mounted = true;
                    }

                    m.finished = false;
                    if (m.state[10] == 5) {
                        m.state[46] = 4;
                    }
                }
                break;

            case 5:
                if (cmdId == 0) {
                    if (count == 1) {
                        this.game.overlay.shakeTime = 30000;
                        this.game.overlay.shakeMask = loop;
                    } else {
                        this.game.overlay.shakeTime = 0;
                        this.game.overlay.shakeMask = loop;
                    }
                }

                if (cmdId == 1) {
                    if (count == 1) {
                        this.game.overlay.blackout = true;
                    } else {
                        this.game.overlay.blackout = false;
                    }
                }

                if (cmdId == 2 && count == 1) {
                    this.game.overlay.fadeAlpha = 0;

                    for (i = 0; i < 100; i += 10) {
                        this.game.overlay.fadeAlpha = i;
                        GameCanvas.fadeActive = true;
                        this.game.dirtyFlags |= 1;
                        this.mapData.flush();
                    }

                    GameCanvas.fadeActive = false;
                }
                break;

            case 6:
                if (cmdId == 0) {
                    if (count == 1) {
                        game.player.rewardA = true;
                    } else {
                        game.player.rewardA = false;
                    }
                    if (loop == 1) {
                        game.player.rewardB = true;
                    } else {
                        game.player.rewardB = false;
                    }
                }

                if (cmdId == 1) {
                    if (count == 1) {
                        this.game.dirty = true;
                    } else {
                        this.game.dirty = false;
                    }
                }

                if (cmdId == 2) {
                    if (count == 0) {
                        this.game.idle = true;
                    } else if (count == 1) {
                        game.player.charStats[0][4] = 8;
                        game.player.addSkill(129, 6, -1, false);
                    } else if (count == 2) {
                        game.player.shortcuts[0] = 13;
                        game.player.skillData[13][1] = 1;
                    } else if (count == 3) {
                        game.player.shortcuts[0] = 16;
                        game.player.shortcuts[1] = -1;
                        game.player.shortcuts[2] = -1;
                        game.player.shortcuts[3] = -1;
                        game.player.addSkill(131, 6, 1, false);
                    } else if (count == 4) {
                        game.player.shortcuts[0] = -1;
                        game.player.shortcuts[1] = -1;
                        game.player.shortcuts[2] = -1;
                        game.player.shortcuts[3] = -1;

                        for (i = 0; i < game.player.skillData.length; ++i) {
                            game.player.skillData[i][1] = 0;
                        }
                    } else if (count == 5) {
                        game.player.shortcuts[0] = 1;
                        game.player.skillData[1][1] = 1;
                        game.player.shortcuts[1] = 6;
                        game.player.skillData[6][1] = 1;
                    } else if (count == 6) {
                        game.player.shortcuts[0] = 13;
                        game.player.skillData[13][1] = 1;
                        game.player.shortcuts[1] = 6;
                        game.player.skillData[6][1] = 1;
                        game.player.shortcuts[2] = 5;
                        game.player.skillData[5][1] = 1;
                    } else if (count == 7) {
                        game.player.shortcuts[0] = 13;
                        game.player.skillData[13][1] = 1;
                        game.player.shortcuts[1] = 6;
                        game.player.skillData[6][1] = 1;
                        game.player.shortcuts[2] = 5;
                        game.player.skillData[5][1] = 1;
                        game.player.shortcuts[3] = 14;
                        game.player.skillData[14][1] = 1;
                    } else if (count == 8) {
                        game.player.addSkill(1, 0, 1, true);
                        game.player.addSkill(21, 0, 1, true);
                        game.player.addSkill(20, 0, 1, true);
                        game.player.addSkill(22, 0, 1, true);
                        game.player.addSkill(23, 0, 1, true);
                    } else if (count == 9) {
                        EventManager.mounted = false;
                        game.player.setAction(game.player.state[9], game.player.state[9], 0);
                    }
                }

                if (cmdId == 3) {
                    this.mapData.paused = false;
                    this.mapData.unloadWorld(this.game);
                    if (this.game.overlay != null) {
                        this.game.overlay = null;
                    }

                    TextDialog.getInstance(this.game).reset();
                    this.game.player = null;

                    for (int index = 0; index < this.game.spriteManager.monsters.size(); ++index) {
                        ((SkillEffect) this.game.spriteManager.monsters.elementAt(index)).state[3] = -1;
                    }

                    this.mapData.returnToMenu();
                    System.gc();
                    ItemMenu.selectedIndex = -1;
                    this.game.lastKey = -1;
                    this.mapData.loadMap(4, this.mapData.currentMap, false);
                    this.mapData.setActive(true);
                    GameUtil.screenState = 100;
                    this.mapData.setCell(0, -1);
                }
                break;

            case 7:
                this.mapData.setCell(count - 1, loop - 1);
        }
    }

    final void updateUnitState(Actor m, int verified, int code, int value, int option) {
        switch (verified) {
            case 0:
                for (int i = 0; i < this.game.spriteList.size(); ++i) {
                    Actor m1;
                    if ((m1 = (Actor) this.game.spriteList.elementAt(i)).frames != null && m1.state[8] == code) {
                        if (value < 5) {
                            int index = 0;
                            for (int b = 0; b < game.tileSets[1].length; ++b) {
                                short st = game.tileSets[1][b];
                                int typeFlags = this.game.engine.mapTypes[st];
                                if ((typeFlags >> 4 & 63) == 53) {
                                    index = b;
                                    break;
                                }
                            }

                            m1.overlay = this.game.engine.sprites[game.tileSets[1][index]][value];
                        } else {
                            m1.overlay = null;
                        }
                    }
                }
                break;
            case 1:
                if (value == 1) {
                    this.game.selectedSlot = (byte) code;
                    this.game.selectedItem = (byte) -1;
                    this.mapData.mode = 4;
                    if (this.game.scenes.size() == 0) {
                        ItemMenu.selectedIndex = 3;
                        MenuScreen.savedIndex = 3;
                        MenuScreen menu = new MenuScreen(this.game);
                        this.game.scenes.addElement(menu);
                    }

                    while (this.game.selectedSlot != -1) {
                        this.game.counters[0]++;
                        int keyCode = this.mapData.getKey();
                        ((MenuScreen) this.game.scenes.elementAt(0)).onSizeChanged(keyCode, 9);
                        this.mapData.flush();
                        GameUtil.sleep(50);
                    }

                    while (this.game.selectedItem != -1) {
                        this.game.counters[0]++;
                        int keyCode2 = this.mapData.getKey();
                        ((MenuScreen) this.game.scenes.elementAt(0)).onSizeChanged(keyCode2, 10);
                        this.mapData.flush();
                        GameUtil.sleep(50);
                    }

                    if (this.game.taskProgress[code][0] == 1) {
                        if (this.game.taskProgress[code][1] == 1) {
                            this.game.taskProgress[code][4] = this.game.getBuff(this.game.taskProgress[code][2] + this.game.player.idOffsetA, false, false);
                            this.game.markTaskDone(code);
                        } else if (this.game.taskProgress[code][1] == 3) {
                            this.game.taskProgress[code][4] = this.game.getBuff(this.game.taskProgress[code][2], true, true);
                            this.game.markTaskDone(code);
                        } else {
                            this.game.taskProgress[code][4] = 0;
                        }
                    }
                } else if (value == 6) {
                    this.game.taskProgress[code][0] = (byte) value;
                    this.game.taskProgress[code][4] = 0;
                } else {
                    this.game.taskProgress[code][0] = (byte) value;
                    this.game.taskProgress[code][4] = 0;
                }
                break;
            case 3:
                if (this.game.taskProgress[code][0] == 1 || this.game.taskProgress[code][0] == 2) {
                    this.game.taskProgress[code][4] += value;
                    this.game.markTaskDone(code);
                }
                break;
            case 5:
                if (this.game.taskProgress[code][0] == 1 || this.game.taskProgress[code][0] == 2) {
                    int index = 0;

                    for (int b = 0; b < game.tileSets[1].length; ++b) {
                        short st = game.tileSets[1][b];
                        int typeFlags = this.game.engine.mapTypes[st];
                        if ((typeFlags >> 4 & 63) == 53) {
                            index = b;
                            break;
                        }
                    }

                    if (this.game.taskProgress[code][1] != 1 && this.game.taskProgress[code][1] != 3) {
                        m.overlay = this.game.engine.sprites[game.tileSets[1][index]][this.game.taskProgress[code][0] + 2];
                    } else if (this.game.player.decodeFrame(option, value, this.game.taskProgress[code][3])) {
                        m.overlay = this.game.engine.sprites[game.tileSets[1][index]][4];
                    } else {
                        m.overlay = this.game.engine.sprites[game.tileSets[1][index]][3];
                    }
                }
                break;
            case 6:
                if (value == 1) {
                    this.game.taskProgress[code][0] = (byte) 1;
                } else {
                    this.game.taskProgress[code][0] = (byte) value;
                }
                break;
            case 7:
                if (code == 1) {
                    this.game.player.effectFrame = (byte) (value + 1);
                    if (option == 1) {
                        this.game.player.looping = true;
                    } else {
                        this.game.player.looping = false;
                    }
                } else {
                    for (int i = 0; i < this.game.spriteList.size(); ++i) {
                        Actor m2;
                        if ((m2 = (Actor) this.game.spriteList.elementAt(i)).frames != null && m2.state[8] == code) {
                            m2.effectFrame = (byte) (value + 1);
                            if (option == 1) {
                                m2.looping = true;
                            } else {
                                m2.looping = false;
                            }
                            break;
                        }
                    }
                }
                break;
        }
    }

    final void addUnit(int reward, int code, int unitId, int col, int row, int template, int mode, int level) {
        Actor mon = new Actor(this.game);

        int idx = 0;
        int found = 0;
        for (int b = 0; b < game.tileSets[1].length; ++b) {
            short st = game.tileSets[1][b];
            int typeFlags = this.game.engine.mapTypes[st];
            if ((typeFlags >> 4 & 63) == reward) {
                found = b;
                break;
            }
        }

        short tile = this.game.tileSets[1][idx = found];
        int typeFlags = this.mapData.mapTypes[tile];
        short[][] sprites = this.mapData.sprites[tile];
        if (sprites == null) {
            mon.allocate(false);
        } else {
            mon.allocate(true);
        }

        mon.initialize(col, row, sprites, typeFlags, 0, tile);
        this.game.spriteList.addElement(mon);

        mon.state[8] = (byte) code;
        mon.state[13] = (byte) unitId;
        mon.loadTemplate(1, template, false);
        if (mode == 1) {
            if (level > 0) {
                for (idx = 0; idx < 3; ++idx) {
                    if (mon.linkedIds[idx] == 0) {
                        mon.linkedIds[idx] = level;
                        break;
                    }
                }
            }
            mon.setAction(mon.state[11], mon.state[11], 64);
        } else {
            if (level > 0 && mon.groupId == 0) {
                mon.groupId = level;
            }
            mon.setAction(mon.state[11], mon.state[11], 0);
        }

        this.game.dirtyFlags |= 3;
    }
}
