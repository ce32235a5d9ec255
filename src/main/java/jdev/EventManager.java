package jdev;

import java.util.Vector;

public final class EventManager {
    /**
     * Copied from game.engine once in the constructor and used for sprite tables, sprite frames,
     * flush and music calls throughout the class.
     */
    private Session engine;
    private GameWorld game;
    /**
     * Holds SkillEffect objects in ascending order of values[1], an order that insertSorted keeps.
     * An entry whose state[3] is negative counts as a free slot: spawnEffect recycles it rather
     * than allocating, and the teardown in processCommand marks every entry this way.
     */
    protected Vector effects;
    /**
     * Each element is a short[5] built by dropLoot: [0] item id or amount, [1] and [2] screen x
     * and y, [3] item type code, [4] quantity (always 1 here). toggleMount reads these same
     * indices when it picks drops up.
     */
    protected Vector drops = new Vector();
    /**
     * Tile offsets as {dx, dy}: the unit's own tile first, then y+1, x+1, y-1 and x-1. dropLoot
     * indexes this by how many drops it has placed so far, so it has room for at most five.
     */
    protected byte[][] dropOffsets;
    /**
     * Static, so it is shared by every EventManager. toggleMount flips it, processCommand case 4
     * sets it when the action code is 11, and case 6 clears it. processCommand case 2 reads it to
     * choose the player's action code.
     */
    static boolean mounted = false;

    public EventManager(GameWorld game) {
        this.dropOffsets = new byte[][]{new byte[]{0, 0}, new byte[]{0, 1}, new byte[]{1, 0}, new byte[]{0, -1}, new byte[]{-1, 0}};
        this.game = game;
        this.engine = game.engine;
    }

    protected final void spawnEffect(int x, int y, int direction, int typeCode, int skillId, Actor owner) {
        int tileIdx = 0;
        // Linear scan for the first entry in sprite set 1 whose type code equals typeCode. If
        // nothing matches, tileIdx stays 0 and the first entry's sprite is used.
        for (int i = 0; i < game.spriteSets[1].length; ++i) {
            short tile;
            // bits 4..9 of the type flags hold the type code
            if ((this.engine.spriteTypes[tile = game.spriteSets[1][i]] >> 4 & 63) == typeCode) {
                tileIdx = i;
                break;
            }
        }
        int reused = 0;
        int idx = 0;
        // Live effects (state[3] >= 0) are skipped. The first dead one found is reused and the
        // loop stops, so at most one object is recycled per call.
        while (idx < effects.size()) {
            SkillEffect effect;
            if ((effect = (SkillEffect) effects.elementAt(idx)).state[3] >= 0) {
                ++idx;
                continue;
            }
            // The recycled object is taken out before init because its old list position reflects
            // its old y. insertSorted then puts it back where the new values[1] belongs. If init
            // leaves state[3] negative, insertSorted declines, and the object is left out of
            // effects altogether.
            effects.removeElementAt(idx);
            reused = 1;
            short tile = game.spriteSets[1][tileIdx];
            // The slot index passed to init is the position the dead effect held before removal.
            effect.init(x, y, engine.sprites[tile], engine.spriteTypes[tile], typeCode, direction, skillId, owner, idx);
            insertSorted(effect, true);
            break;
        }
        if (reused == 0) {
            SkillEffect effect = new SkillEffect(game);
            short tile = game.spriteSets[1][tileIdx];
            // A fresh effect receives size()+1 as its index. For example, with 4 effects in the
            // list, the new one gets 5.
            effect.init(x, y, engine.sprites[tile], engine.spriteTypes[tile], typeCode, direction, skillId, owner, effects.size() + 1);
            insertSorted(effect, true);
        }
    }

    public final void toggleMount(byte dir) {
        // This call runs before the level check, so it happens even when the toggle is refused.
        game.packedState(2, 0, false);
        // Because && binds tighter than ||, the level43Visits and mounted conditions apply only to
        // level 43. Levels 1 to 12 and the other listed ids always refuse. Level 43 refuses only
        // while level43Visits is not 3 and the player is not mounted. For example, with levelId 43
        // and visits 3 the toggle proceeds, while with levelId 5 it is refused even when mounted.
        if (game.levelId > 0 && game.levelId < 13 || game.levelId == 46 || game.levelId == 31 || game.levelId == 33 || game.levelId == 26 || game.levelId == 27 || game.levelId == 28 || game.levelId == 34 || game.levelId == 35 || game.levelId == 36 || game.levelId == 42 || game.levelId == 45 || game.levelId == 43 && game.level43Visits != 3 && !EventManager.mounted) {
            TextDialog.getInstance(this.game).showWithImages("特殊场景或剧情不能使用骑乘", null, 2);
            return;
        }
        // When player.state[10] is 6 or 9, the method does nothing and the mounted flag keeps its
        // value.
        if (game.player.state[10] != 6) {
            if (game.player.state[10] != 9) {
                game.player.state[6] = 0;
                if (EventManager.mounted) {
                    // When mounted, the method computes the tile one step ahead from the player's
                    // screen position, state[22] and state[9]. If findSpriteAt reports another
                    // sprite there, it returns without dismounting and without touching the flag.
                    short[] ahead = this.game.stepFrom(this.game.player.attributes[0], this.game.player.attributes[1], this.game.player.state[22], this.game.player.state[9]);
                    short x2 = ahead[0], y2 = ahead[1];
                    Actor blocker;
                    if ((blocker = this.game.findSpriteAt(x2, y2, this.game.player, true, null, 3)) != null) {
                        return;
                    }
                    this.game.player.aggressive = false;
                    // Restores state[22] from state[32] before switching to action 0.
                    this.game.player.state[22] = this.game.player.state[32];
                    this.game.player.setAction(dir, dir, 0);
                    // Pickup pass over the drops. Each drop is given a box 7 pixels to either side
                    // of its stored position; for example, a drop at (100, 50) yields (93, 43,
                    // 107, 57). A drop is removed only if it overlaps the player and addLoot
                    // accepts it. The idx-- makes the element that shifted into this index get
                    // checked next.
                    for (int idx = 0; idx < this.drops.size(); ++idx) {
                        short[] drop = (short[]) this.drops.elementAt(idx);
                        short[] rect = new short[]{(short) (drop[1] - 7), (short) (drop[2] - 7), (short) (drop[1] + 7), (short) (drop[2] + 7)};
                        if (this.game.player.overlapsRect(rect) && this.game.player.addLoot(drop[0], drop[3], drop[4], true)) {
                            this.drops.removeElementAt(idx--);
                        }
                    }
                } else {
                    this.game.player.aggressive = false;
                    // Mounting uses action code 12. processCommand case 0 checks for this same
                    // code on the player.
                    this.game.player.setAction(dir, dir, 12);
                }
                // Reached only when the toggle was not refused or blocked, so the flag always
                // matches the action just set.
                EventManager.mounted = !EventManager.mounted;
            }
        }
    }

    public final boolean castSkill(Actor caster, byte[] skill, byte dir) {
        // This first gate asks game.player, whatever actor is passed as caster.
        if (!game.player.canAttack()) {
            return false;
        }

        // The caster must currently be in action 0, 1, 4 or 7. Any other action rejects the cast
        // before skill[3] is read.
        if (caster.state[10] != 0 && caster.state[10] != 1 && caster.state[10] != 4 && caster.state[10] != 7) {
            return false;
        }
        // skill[3] selects the caster's action code; for example, 21 gives action 69 and 22 gives
        // action 6. A value with no case, such as 5 or 25, sets no action but still returns true.
        switch (skill[3]) {
            case 9:
                caster.setAction(dir, dir, 31);
                break;
            case 10:
                caster.setAction(dir, dir, 26);
                break;
            case 11:
                caster.setAction(dir, dir, 19);
                break;
            case 12:
                caster.setAction(dir, dir, 20);
                break;
            case 13:
                caster.setAction(dir, dir, 15);
                break;
            case 14:
                caster.setAction(dir, dir, 16);
                break;
            case 15:
                caster.setAction(dir, dir, 18);
                break;
            case 16:
                caster.setAction(dir, dir, 22);
                break;
            case 17:
                caster.setAction(dir, dir, 21);
                break;
            case 18:
                caster.setAction(dir, dir, 23);
                break;
            case 19:
                caster.setAction(dir, dir, 27);
                break;
            case 20:
                caster.setAction(dir, dir, 24);
                break;
            case 21:
                caster.setAction(dir, dir, 69);
                break;
            case 22:
                caster.setAction(dir, dir, 6);
                break;
            case 28:
                caster.setAction(dir, dir, 25);
        }
        return true;
    }

    /**
     * Keeps effects sorted ascending by values[1] and rejects dead effects (state[3] < 0) by
     * returning false without inserting. The boolean parameter is not read.
     */
    private boolean insertSorted(SkillEffect effect, boolean z) {
        if (effect.state[3] < 0) {
            return false;
        }
        if (this.effects.size() == 0) {
            this.effects.addElement(effect);
        } else {
            int y = effect.values[1];
            int low = 0;
            int high = this.effects.size() - 1;
            int mid = (high + 0) / 2;
            // A y equal to the first element's y goes in front of it. A y at or above the last
            // element's y is appended.
            if (y <= ((SkillEffect) this.effects.elementAt(0)).values[1]) {
                this.effects.insertElementAt(effect, 0);
            } else if (y < ((SkillEffect) this.effects.elementAt(high)).values[1]) {
                // binary search for the insertion point
                while (high - low > 1) {
                    int midY = ((SkillEffect) this.effects.elementAt(mid)).values[1];
                    if (y == midY) {
                        low = mid;
                        break;
                    }

                    if (y > midY) {
                        low = mid;
                    } else {
                        high = mid;
                    }

                    mid = (low + high) / 2;
                }

                this.effects.insertElementAt(effect, low + 1);
            } else {
                this.effects.insertElementAt(effect, high + 1);
            }
        }
        return true;
    }

    /**
     * Returns 1 only for ids 0, 3 and 10. The listed cases 1, 2 and 4 fall into default and return
     * 0, like every other id.
     */
    static byte isPassive(byte skillId) {
        byte passive;
        switch (skillId) {
            case 0:
            case 3:
            case 10:
                passive = 1;
                break;

            case 1:
            case 2:
            case 4:
            default:
                passive = 0;
        }
        return passive;
    }

    final void dropLoot(Actor unit) {
        byte spawned = 0;
        short[] position = new short[2];
        if (unit.state[24] != 3) {
            game.randomInt(50);
        }

        // Each pass can place at most one drop. The target tile is the unit's tile (state[0],
        // state[1]) plus dropOffsets[spawned], so the offset only moves on after a successful
        // drop.
        for (int i = 0; i <= 0 && spawned < 5; ++i) {
            int roll = game.randomInt(100);
            int x = (short) unit.state[0] + this.dropOffsets[spawned][0];
            int y = (short) unit.state[1] + this.dropOffsets[spawned][1];
            // Tiles outside tileGrid are skipped. tileGrid is indexed [row][column], so y is
            // checked against the row count and x against the row length.
            if (x >= 0 && x < game.tileGrid[0].length && y >= 0 && y < game.tileGrid.length) {
                // Two fields are unpacked from the tile word, each by its own shift and mask. The
                // ground index is doubled, and groundTiles[groundIdx-1] is read below. The object
                // index is 1-based, with 0 meaning no object.
                int groundIdx = (game.tileGrid[y][x] >> game.mapParams[1] & game.bitMasks[0]) << 1;
                int objectIdx = game.tileGrid[y][x] >> game.mapParams[2] & game.bitMasks[1];
                // A drop is refused on a tile whose object has type code 10. It is also refused on
                // a tile whose ground entry has any of its low four bits set, or whose ground
                // index is below 2.
                if (objectIdx <= 0 || (this.engine.spriteTypes[game.spriteSets[0][objectIdx - 1]] >> 4 & 63) != 10) {
                    if (groundIdx >= 2 && (game.groundTiles[groundIdx - 1] & 15) == 0) {
                        short[] drop;
                        (drop = new short[5])[4] = 1;
                        // The roll chooses a loot slot by band: up to 25 uses state[14], 26 to 40
                        // state[15], 41 to 45 state[16], 46 to 85 state[17], 86 to 95 state[18],
                        // and anything higher state[19]. A slot that is zero or negative ends the
                        // pass with nothing placed.
                        if (roll <= 25) {
                            if (unit.state[14] <= 0) {
                                continue;
                            }

                            drop[3] = 4;
                            // Type 4 amounts scale with the roll. For example, state[14] = 3 and
                            // roll = 20 give (3 + 20) * 10 = 230.
                            drop[0] = (short) ((unit.state[14] + roll) * 10);
                        } else if (roll <= 40) {
                            if (unit.state[15] <= 0) {
                                continue;
                            }

                            // Slot values are stored one above the item id. Values up to
                            // itemIdBase get type 0, values below 128 get type 6, and larger ones
                            // get type 7. For example, 130 with itemIdBase 100 gives type 7 and id
                            // 129.
                            if (unit.state[15] < this.game.player.itemIdBase + 1) {
                                game.randomInt(100);
                                drop[3] = 0;
                            } else if (unit.state[15] < 128) {
                                drop[3] = 6;
                            } else {
                                drop[3] = 7;
                            }

                            drop[0] = (short) (unit.state[15] - 1);
                        } else if (roll <= 45) {
                            if (unit.state[16] <= 0) {
                                continue;
                            }

                            if (unit.state[16] < this.game.player.itemIdBase + 1) {
                                game.randomInt(100);
                                drop[3] = 0;
                            } else if (unit.state[16] < 128) {
                                drop[3] = 6;
                            } else {
                                drop[3] = 7;
                            }

                            drop[0] = (short) (unit.state[16] - 1);
                        } else if (roll <= 85) {
                            if (unit.state[17] <= 0) {
                                continue;
                            }

                            drop[3] = 5;
                            drop[0] = (short) (unit.state[17] - 1);
                        } else if (roll <= 95) {
                            if (unit.state[18] <= 0) {
                                continue;
                            }
                            drop[3] = 5;
                            drop[0] = (short) (unit.state[18] - 1);
                        } else {
                            if (unit.state[19] <= 0) {
                                continue;
                            }
                            drop[3] = 5;
                            drop[0] = (short) (unit.state[19] - 1);
                        }

                        ++spawned;
                        // Screen coordinates are stored in the drop, and toggleMount's pickup box
                        // is centred on them.
                        game.mapToScreen(x, y, position);
                        drop[1] = position[0];
                        drop[2] = position[1];
                        this.drops.addElement(drop);
                    }
                }
            }
        }

    }

    /**
     * Adjusts player.usedSlots for a change of delta to the item at stackId. The method never
     * writes stacks itself, so stacks[stackId][2] still holds the count before delta is applied.
     */
    final boolean updateUsedSlots(int stackId, int itemType, int delta, boolean force) {
        // For types above 7, a slot is counted only when the stack goes from empty to non-empty,
        // or when its count would fall to zero or below. For example, a count of 3 with delta -3
        // frees a slot, but delta -2 does not. Types 7 and below move usedSlots by exactly one
        // whatever the size of delta, and a delta of 0 takes the decrement branch.
        if (itemType > 7) {
            if (delta > 0) {
                if (game.player.stacks[stackId][2] <= 0) {
                    ++game.player.usedSlots;
                }
            } else if (delta < 0 && game.player.stacks[stackId][2] + delta <= 0) {
                --game.player.usedSlots;
            }
        } else if (delta > 0) {
            ++game.player.usedSlots;
        } else {
            --game.player.usedSlots;
        }


        // Overflow is clamped back to slotCount and reported as false, unless force is set. With
        // force, usedSlots may stay above slotCount.
        if (game.player.usedSlots > game.player.slotCount && !force) {
            game.player.usedSlots = game.player.slotCount;
            return false;
        }
        return true;
    }

    final void refreshSkill(int skillId) {
        // Only skill id 2 reaches skillTable; every other id returns without effect.
        if (skillId == 2) {
            GameUtil.readEntry(this.game.engine.skillTable, skillId, 8, 0, null, false);
            GameUtil.readEntry(this.game.engine.skillTable, skillId, 2, 0, null, false);
        }
    }

    final void executeAction(int id, int action, byte targetX, byte targetY) {
        Actor actor = null;
        // Ids above 1 select the first sprite with frames whose state[13] equals id, and id 1
        // selects the player. Otherwise, or when no sprite matches, actor stays null, so actions 2
        // and 3 need a matching id.
        if (id > 1) {
            int i = 0;

            for (Actor candidate; i < this.game.spriteList.size(); ++i) {
                if ((candidate = (Actor) this.game.spriteList.elementAt(i)).frames != null && candidate.state[13] == id) {
                    actor = candidate;
                    break;
                }
            }
        } else if (id == 1) {
            actor = game.player;
        }

        switch (action) {
            case 0:
                // Action 0 always moves the player, whatever id is. It sets the tile position and
                // then recomputes the screen position into attributes.
                this.game.player.state[0] = targetX;
                this.game.player.state[1] = targetY;
                this.game.mapToScreen(targetX, targetY, this.game.player.attributes);
                break;

            case 1:
                Actor unit = new Actor(game);
                short tile;
                // Here id indexes sprite set 1 directly rather than naming an existing actor. The
                // new unit is allocated with frames only when sprites exist and the type code is
                // not 50.
                int typeFlags = this.engine.spriteTypes[tile = game.spriteSets[1][id]];
                short[][] sprites;
                if ((sprites = this.engine.sprites[tile]) != null && (typeFlags >> 4 & 63) != 50) {
                    unit.allocate(true);
                } else {
                    unit.allocate(false);
                }

                unit.initialize(0, 0, sprites, typeFlags, 0, tile);
                game.spriteList.addElement(unit);
                // targetY becomes the unit's state[8] key and targetX its state[13] id. These are
                // the keys updateUnitState and the actor lookups match on. The unit itself stays
                // at tile (0, 0).
                unit.state[8] = targetY;
                unit.state[13] = targetX;
                break;

            case 2:
                // Both the current tile (state[0], state[1]) and state[2], state[3] are set, so
                // the two pairs agree after a scripted teleport.
                actor.state[2] = actor.state[0] = targetX;
                actor.state[3] = actor.state[1] = targetY;
                this.game.mapToScreen(targetX, targetY, actor.attributes);
                break;

            case 3:
                actor.loadTemplate(targetX, targetY, false);
                // Resets the actor to action 0 after its template is reloaded.
                actor.setAction(0, 0, 0);
        }
    }

    final void processCommand(int cmdId, int cmd, byte first, byte second) {
        Actor actor = null;

        int i;
        // The lookup matches executeAction's. cmdId serves both as actor id and, in cases 3, 5 and
        // 6, as a sub-command selector.
        if (cmdId > 1) {
            for (i = 0; i < this.game.spriteList.size(); ++i) {
                Actor candidate;
                if ((candidate = (Actor) this.game.spriteList.elementAt(i)).frames != null && candidate.state[13] == cmdId) {
                    actor = candidate;
                    break;
                }
            }
        } else if (cmdId == 1) {
            actor = game.player;
        }

        switch (cmd) {
            case 0:
                // A mounted player (state[13] is 1 and action 12) is flagged as retreating before
                // pathing starts. Case 1 clears this flag when all paths are done.
                if (actor.state[13] == 1 && actor.state[10] == 12) {
                    this.game.player.retreating = true;
                }

                this.game.scriptedScene = true;
                this.game.scriptRunner.findPathTo(actor, first, second);
                break;

            case 1:
                this.game.scriptedScene = true;
                // For scripted actors, the camera is held and the actor is marked as pathing. The
                // loop below overwrites actor, so these two lines must come first.
                if (cmdId > 1) {
                    this.game.cameraHeld = true;
                    actor.pathPending = true;
                }

                // keep advancing until no unit has a path left to walk
                do {
                    this.game.counters[0]++;
                    boolean pending = false;

                    // A sprite still counts as busy while it has waypoints or is in action 1. The
                    // player is checked the same way just below.
                    for (i = 0; i < this.game.spriteList.size(); ++i) {
                        actor = (Actor) this.game.spriteList.elementAt(i);
                        if (actor.frames != null && (actor.waypoints.size() != 0 || actor.state[10] == 1)) {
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

                    // The only way out of this loop is this return. It clears every pathPending
                    // flag, sets dirty bit 2, sleeps and flushes, then releases the camera and
                    // scripted-scene flags. A unit that never empties its waypoints keeps the loop
                    // running.
                    if (!pending) {
                        for (i = 0; i < this.game.spriteList.size(); ++i) {
                            actor = (Actor) this.game.spriteList.elementAt(i);
                            if (actor.frames != null) {
                                actor.pathPending = false;
                            }
                        }

                        this.game.player.pathPending = false;
                        this.game.player.retreating = false;
                        this.game.dirtyFlags |= 2;
                        GameUtil.sleep(50);
                        this.engine.flush();
                        this.game.cameraHeld = false;
                        this.game.scriptedScene = false;
                        return;
                    }

                    this.game.scriptRunner.advanceFrame(false, false);
                } while (true);
            case 2:
                if (actor != null) {
                    this.game.scriptedScene = true;
                    this.game.ready = true;
                    actor.finished = false;
                    // For the player, the scripted action code is replaced by 12 when mounted and
                    // 0 otherwise.
                    if (actor.state[13] == 1) {
                        if (EventManager.mounted) {
                            second = 12;
                        } else {
                            second = 0;
                        }
                    }

                    actor.setAction(first, first, second);

                    boolean alive = false;
                    // The body runs at least once because alive starts false. It keeps stepping
                    // frames while the actor is still in action second and not finished, or while
                    // any effect is live (state[3] not -1) with state[4] other than 28.
                    while (actor.state[10] == second && !actor.finished || !alive) {
                        alive = true;
                        for (i = 0; i < effects.size(); ++i) {
                            // alive is computed before advanceFrame, so the exit test uses effect
                            // states from before that frame's step.
                            if (((SkillEffect) effects.elementAt(i)).state[3] != -1 && ((SkillEffect) effects.elementAt(i)).state[4] != 28) {
                                alive = false;
                                break;
                            }
                        }
                        game.scriptRunner.advanceFrame(true, false);
                    }

                    this.game.ready = false;
                    this.game.scriptedScene = false;
                    actor.finished = false;
                    GameUtil.sleep(20);
                    this.engine.flush();
                    return;
                }
                break;

            case 3:
                short[] position = new short[2];
                this.game.mapToScreen(first, second, position);
                // Spawns an effect whose type code is cmdId, at the screen position of tile
                // (first, second), with skill id 80 and no owner.
                this.spawnEffect(position[0], position[1], 0, cmdId, 80, null);
                break;

            case 4:
                if (actor != null) {
                    actor.setAction(first, first, second);
                    // Action 11 sets mounted to true but never clears it; case 6 with cmdId 2 and
                    // first 9 clears it.
                    if (second == 11) {
                        EventManager.mounted = true;
                    }

                    actor.finished = false;
                    // This check runs after setAction, so it sees whatever action setAction
                    // actually left in state[10].
                    if (actor.state[10] == 5) {
                        actor.state[46] = 4;
                    }
                }
                break;

            case 5:
                if (cmdId == 0) {
                    if (first == 1) {
                        // shakeTime is either 30000 or 0, and in both cases the mask comes from
                        // second.
                        this.game.canvas.shakeTime = 30000;
                        this.game.canvas.shakeMask = second;
                    } else {
                        this.game.canvas.shakeTime = 0;
                        this.game.canvas.shakeMask = second;
                    }
                }

                if (cmdId == 1) {
                    if (first == 1) {
                        this.game.canvas.blackout = true;
                    } else {
                        this.game.canvas.blackout = false;
                    }
                }

                if (cmdId == 2 && first == 1) {
                    this.game.canvas.fadeAlpha = 0;

                    // The fade goes through alpha values 0, 10, up to 90, flushing each step, so
                    // there are ten frames and alpha never reaches 100.
                    for (i = 0; i < 100; i += 10) {
                        this.game.canvas.fadeAlpha = i;
                        GameCanvas.fadeActive = true;
                        this.game.dirtyFlags |= 1;
                        this.engine.flush();
                    }

                    GameCanvas.fadeActive = false;
                }
                break;

            case 6:
                if (cmdId == 0) {
                    if (first == 1) {
                        game.player.rewardA = true;
                    } else {
                        game.player.rewardA = false;
                    }
                    if (second == 1) {
                        game.player.rewardB = true;
                    } else {
                        game.player.rewardB = false;
                    }
                }

                if (cmdId == 1) {
                    if (first == 1) {
                        this.game.dirty = true;
                    } else {
                        this.game.dirty = false;
                    }
                }

                if (cmdId == 2) {
                    if (first == 0) {
                        this.game.idle = true;
                    } else if (first == 1) {
                        game.player.equipment[0][4] = 8;
                        game.player.addLoot(129, 6, -1, false);
                    } else if (first == 2) {
                        game.player.shortcuts[0] = 13;
                        game.player.skillData[13][1] = 1;
                    } else if (first == 3) {
                        game.player.shortcuts[0] = 16;
                        game.player.shortcuts[1] = -1;
                        game.player.shortcuts[2] = -1;
                        game.player.shortcuts[3] = -1;
                        game.player.addLoot(131, 6, 1, false);
                    } else if (first == 4) {
                        game.player.shortcuts[0] = -1;
                        game.player.shortcuts[1] = -1;
                        game.player.shortcuts[2] = -1;
                        game.player.shortcuts[3] = -1;

                        // Clears the second field of every skillData row after emptying all four
                        // shortcuts.
                        for (i = 0; i < game.player.skillData.length; ++i) {
                            game.player.skillData[i][1] = 0;
                        }
                    } else if (first == 5) {
                        game.player.shortcuts[0] = 1;
                        game.player.skillData[1][1] = 1;
                        game.player.shortcuts[1] = 6;
                        game.player.skillData[6][1] = 1;
                    } else if (first == 6) {
                        game.player.shortcuts[0] = 13;
                        game.player.skillData[13][1] = 1;
                        game.player.shortcuts[1] = 6;
                        game.player.skillData[6][1] = 1;
                        game.player.shortcuts[2] = 5;
                        game.player.skillData[5][1] = 1;
                    } else if (first == 7) {
                        game.player.shortcuts[0] = 13;
                        game.player.skillData[13][1] = 1;
                        game.player.shortcuts[1] = 6;
                        game.player.skillData[6][1] = 1;
                        game.player.shortcuts[2] = 5;
                        game.player.skillData[5][1] = 1;
                        game.player.shortcuts[3] = 14;
                        game.player.skillData[14][1] = 1;
                    } else if (first == 8) {
                        game.player.addLoot(1, 0, 1, true);
                        game.player.addLoot(21, 0, 1, true);
                        game.player.addLoot(20, 0, 1, true);
                        game.player.addLoot(22, 0, 1, true);
                        game.player.addLoot(23, 0, 1, true);
                    } else if (first == 9) {
                        EventManager.mounted = false;
                        game.player.setAction(game.player.state[9], game.player.state[9], 0);
                    }
                }

                // Tears the session down in order: unload the world, drop the canvas, reset the
                // dialog and player, and mark every effect dead so that spawnEffect recycles it
                // later. It then returns to the menu, resets ItemMenu.openPage and levelId to -1,
                // loads map 4, reactivates the engine and starts track 0.
                if (cmdId == 3) {
                    this.engine.paused = false;
                    this.engine.unloadWorld(this.game);
                    if (this.game.canvas != null) {
                        this.game.canvas = null;
                    }

                    TextDialog.getInstance(this.game).reset();
                    this.game.player = null;

                    for (int index = 0; index < this.game.eventManager.effects.size(); ++index) {
                        ((SkillEffect) this.game.eventManager.effects.elementAt(index)).state[3] = -1;
                    }

                    this.engine.returnToMenu();
                    System.gc();
                    ItemMenu.openPage = -1;
                    this.game.levelId = -1;
                    this.engine.loadMap(4, this.engine.world, false);
                    this.engine.setActive(true);
                    GameUtil.screenState = 100;
                    this.engine.playMusic(0, -1);
                }
                break;

            case 7:
                // Script values are one above the playMusic arguments, so first 1 and second 0
                // give playMusic(0, -1).
                this.engine.playMusic(first - 1, second - 1);
        }
    }

    final void updateUnitState(Actor actor, int command, int code, int value, int option) {
        switch (command) {
            case 0:
                // Every matching unit (state[8] == code) gets the overlay, not just the first. Its
                // frame is taken from the first type-53 entry in sprite set 1, or from entry 0 if
                // none exists. A value of 5 or more clears the overlay.
                for (int i = 0; i < this.game.spriteList.size(); ++i) {
                    Actor unit;
                    if ((unit = (Actor) this.game.spriteList.elementAt(i)).frames != null && unit.state[8] == code) {
                        if (value < 5) {
                            int index = 0;
                            for (int b = 0; b < game.spriteSets[1].length; ++b) {
                                short tile = game.spriteSets[1][b];
                                int typeFlags = this.game.engine.spriteTypes[tile];
                                if ((typeFlags >> 4 & 63) == 53) {
                                    index = b;
                                    break;
                                }
                            }

                            unit.overlay = this.game.engine.sprites[game.spriteSets[1][index]][value];
                        } else {
                            unit.overlay = null;
                        }
                    }
                }
                break;
            case 1:
                // Value 1 runs a blocking offer. If no scene is open, a MenuScreen is pushed at
                // page 3. Key input is then fed to scenes[0] in mode 9 until offeredTask returns
                // to -1, and in mode 10 while acceptedTask is not -1.
                if (value == 1) {
                    this.game.offeredTask = (byte) code;
                    this.game.acceptedTask = -1;
                    this.engine.returnSection = 4;
                    if (this.game.scenes.size() == 0) {
                        ItemMenu.openPage = 3;
                        MenuScreen.startPage = 3;
                        MenuScreen menu = new MenuScreen(this.game);
                        this.game.scenes.addElement(menu);
                    }

                    while (this.game.offeredTask != -1) {
                        this.game.counters[0]++;
                        int keyCode = this.engine.getKey();
                        ((MenuScreen) this.game.scenes.elementAt(0)).handleKey(keyCode, 9);
                        this.engine.flush();
                        GameUtil.sleep(50);
                    }

                    while (this.game.acceptedTask != -1) {
                        this.game.counters[0]++;
                        int keyCode = this.engine.getKey();
                        ((MenuScreen) this.game.scenes.elementAt(0)).handleKey(keyCode, 10);
                        this.engine.flush();
                        GameUtil.sleep(50);
                    }

                    // A task with status 1 has its progress taken from current holdings and then
                    // rechecked. Kind 1 counts item materialIdBase + [2]. Kind 3 counts [2] with
                    // both flags true. Any other kind restarts at 0 without a recheck.
                    if (this.game.taskProgress[code][0] == 1) {
                        if (this.game.taskProgress[code][1] == 1) {
                            this.game.taskProgress[code][4] = this.game.countHeld(this.game.taskProgress[code][2] + this.game.player.materialIdBase, false, false);
                            this.game.markTaskDone(code);
                        } else if (this.game.taskProgress[code][1] == 3) {
                            this.game.taskProgress[code][4] = this.game.countHeld(this.game.taskProgress[code][2], true, true);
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
                // Adds value to progress only for status 1 or 2, then lets markTaskDone
                // re-evaluate. Other statuses ignore the increment.
                if (this.game.taskProgress[code][0] == 1 || this.game.taskProgress[code][0] == 2) {
                    this.game.taskProgress[code][4] += value;
                    this.game.markTaskDone(code);
                }
                break;
            case 5:
                if (this.game.taskProgress[code][0] == 1 || this.game.taskProgress[code][0] == 2) {
                    int index = 0;

                    for (int b = 0; b < game.spriteSets[1].length; ++b) {
                        short tile = game.spriteSets[1][b];
                        int typeFlags = this.game.engine.spriteTypes[tile];
                        if ((typeFlags >> 4 & 63) == 53) {
                            index = b;
                            break;
                        }
                    }

                    // The overlay frame comes from the first type-53 entry. Kinds other than 1 and
                    // 3 use frame status + 2, so status 1 gives 3 and status 2 gives 4. Kinds 1
                    // and 3 use frame 4 when hasEnough passes and 3 otherwise.
                    if (this.game.taskProgress[code][1] != 1 && this.game.taskProgress[code][1] != 3) {
                        actor.overlay = this.game.engine.sprites[game.spriteSets[1][index]][this.game.taskProgress[code][0] + 2];
                    } else if (this.game.player.hasEnough(option, value, this.game.taskProgress[code][3])) {
                        actor.overlay = this.game.engine.sprites[game.spriteSets[1][index]][4];
                    } else {
                        actor.overlay = this.game.engine.sprites[game.spriteSets[1][index]][3];
                    }
                }
                break;
            case 6:
                if (value == 1) {
                    this.game.taskProgress[code][0] = 1;
                } else {
                    this.game.taskProgress[code][0] = (byte) value;
                }
                break;
            case 7:
                // Code 1 targets the player. Any other code targets only the first unit whose
                // state[8] matches, so later duplicates are left alone. The stored animation is
                // value + 1, and looping is on only when option is 1.
                if (code == 1) {
                    this.game.player.effectAnimation = (byte) (value + 1);
                    if (option == 1) {
                        this.game.player.looping = true;
                    } else {
                        this.game.player.looping = false;
                    }
                } else {
                    for (int i = 0; i < this.game.spriteList.size(); ++i) {
                        Actor unit;
                        if ((unit = (Actor) this.game.spriteList.elementAt(i)).frames != null && unit.state[8] == code) {
                            unit.effectAnimation = (byte) (value + 1);
                            if (option == 1) {
                                unit.looping = true;
                            } else {
                                unit.looping = false;
                            }
                            break;
                        }
                    }
                }
                break;
        }
    }

    final void addUnit(int typeCode, int code, int unitId, int col, int row, int template, int mode, int level) {
        Actor unit = new Actor(this.game);

        int idx = 0;
        int found = 0;
        // Takes the first entry in sprite set 1 with a matching type code, or entry 0 if none
        // matches. Unlike executeAction case 1, the frame allocation here depends only on whether
        // sprites exist.
        for (int b = 0; b < game.spriteSets[1].length; ++b) {
            short tile = game.spriteSets[1][b];
            int typeFlags = this.game.engine.spriteTypes[tile];
            if ((typeFlags >> 4 & 63) == typeCode) {
                found = b;
                break;
            }
        }

        short tile = this.game.spriteSets[1][idx = found];
        int typeFlags = this.engine.spriteTypes[tile];
        short[][] sprites = this.engine.sprites[tile];
        if (sprites == null) {
            unit.allocate(false);
        } else {
            unit.allocate(true);
        }

        unit.initialize(col, row, sprites, typeFlags, 0, tile);
        this.game.spriteList.addElement(unit);

        // Both keys are narrowed to byte, so values above 127 wrap. For example, unitId 200 is
        // stored as -56, which the actor lookups for ids above 1 can never match.
        unit.state[8] = (byte) code;
        unit.state[13] = (byte) unitId;
        unit.loadTemplate(1, template, false);
        // Mode 1 records level in the first empty linkedIds slot out of three, with none recorded
        // if all are taken, and starts action 64. Other modes set groupId only when it is still 0
        // and start action 0. A level of 0 or less is ignored in both.
        if (mode == 1) {
            if (level > 0) {
                for (idx = 0; idx < 3; ++idx) {
                    if (unit.linkedIds[idx] == 0) {
                        unit.linkedIds[idx] = level;
                        break;
                    }
                }
            }
            unit.setAction(unit.state[11], unit.state[11], 64);
        } else {
            if (level > 0 && unit.groupId == 0) {
                unit.groupId = level;
            }
            unit.setAction(unit.state[11], unit.state[11], 0);
        }

        // Sets dirty bits 1 and 2 so that the added unit is drawn.
        this.game.dirtyFlags |= 3;
    }
}
