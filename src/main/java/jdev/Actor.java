/*
 * Models one map unit and advances it each tick: update either hands a trigger to the unit's
 * script or runs the animation clock and the handler for the action in state[10]. setAction maps
 * an action and facing to an animation row. Handlers call attackNearby on frames whose data
 * carries a hit box, and it computes damage and moves targets into hurt, dodge or block actions.
 * loadTemplate fills stats from the engine's tables, readState and writeState stream the same
 * fields in one fixed order, and the draw methods render frames, flashes, damage numbers and
 * icons. Most state sits in fixed slots of state, attributes and hitPoints, which allocate sizes
 * and must run first.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 맵 스프라이트(플레이어 및 NPC/몬스터 공용) 클래스.
 * world의 내부 메소드와 변수를 직접 이용한다.
 */
public class Actor {

    /**
     * Script that update runs when state[8] is 0. It is passed to the runner with level flag 1 and
     * world.scriptLines[0].
     */
    private static int[] defaultScript = {273678753, 689963808, -1991245422};
    /**
     * Index 0 is the current value and index 1 the cap. Refills copy 1 into 0, healing clamps 0 to
     * 1, and damage in attackNearby lowers 0 and stops it at zero. Only allocate(true) or
     * readState creates this array, so light actors leave it null.
     */
    protected int[] hitPoints;
    /**
     * Fixed-slot shorts: 0 and 1 are the pixel position written by mapToScreen, 2 the reset
     * countdown, 10 and 11 the low and high ends of the damage roll, 12 defence, 13 the damage
     * last taken, 14 the experience granted on defeat, 20 energy and 21 weapon power. Light actors
     * get only slots 0 to 2.
     */
    protected short[] attributes;
    /**
     * Fixed-slot bytes: 0-1 current cell, 2-3 home cell, 6 frame index, 7 animation row, 8 script
     * id, 9 move direction, 10 action, 11 facing, 21-22 current animation delay and step size, and
     * 31-32 their base values. The code uses state.length > 14 to tell the 49-byte full layout
     * from the 14-byte light one.
     */
    protected byte[] state;
    /**
     * Knockback strength. attackNearby sets it to 2 or 3, and the hurt handler in update also
     * accepts 1. That handler applies it once and then sets it back to 0.
     */
    private byte knockback = 0;
    /**
     * Direction 0 to 3 that the knockback pushes toward, taken from the attacker's facing.
     */
    private byte knockbackDirection = 0;
    /**
     * Set by attackNearby for actions 15, 16 and 23. While it is true, targets whose state[41]
     * already equals this actor's state[13] are skipped. setAction clears it on full actors.
     */
    private boolean hasHit = false;
    protected boolean hitByEffect = false;
    /**
     * Counts update calls between frame advances. It wraps at 126 and drops to 0 whenever a frame
     * advances, so a value of 0 marks the tick right after an advance.
     */
    private byte tickCount;
    protected GameWorld world;
    private ActionRunner scriptRunner;
    private EventManager eventManager;
    /**
     * Last result of checkInView. A change in it sets bit 2 of world.dirtyFlags.
     */
    protected boolean visible;
    /**
     * Animation rows indexed by state[7], each a list of frame ids for the engine. Null marks an
     * actor without a sprite; setAction, overlapsRect and checkInView each have a separate branch
     * for that case.
     */
    protected short[][] frames;
    /**
     * Optional second row drawn by drawOverlay with the same frame index state[6]. When it is
     * longer than the body row, it lengthens the animation cycle in update.
     */
    protected short[] overlay;
    /**
     * The low 4 bits are the frame delay used for kind 50, and bits 4 to 9 are the kind the code
     * branches on. For example 147 (0x93) gives kind 9 and delay 3.
     */
    protected int typeCode;
    /**
     * Six bytes per skill, indexed by skill id. loadTemplate sets 0 to EventManager.isPassive, 1
     * to the level, 2 and 4 to the cost, 3 to the effect id given to spawnEffect and 5 to the cost
     * growth.
     */
    protected byte[][] skillData;
    /**
     * One entry per frame id read in loadTemplate: a chance byte followed by value pairs from the
     * frame table. Entries are saved with one-byte lengths.
     */
    protected byte[][] skillChoices;
    protected short unitId;
    protected Vector stepQueue;
    /**
     * Damage numbers waiting to be drawn, each a short[3] of value, remaining ticks and scale.
     * update lowers the ticks and drops an entry when they reach zero.
     */
    protected Vector popups;
    protected byte[] patrolPoints;
    /**
     * Queue of byte[2] cells that the walk handler heads for in order. The first one is removed
     * once the actor is within state[22] pixels of it on both axes.
     */
    protected Vector waypoints;
    /**
     * Multiplier on state[21] taken from the frame data by decodeFrame part 0. setAction resets it
     * to 1.
     */
    private byte speedScale;
    /**
     * Attack box of the current frame as left, top, right and bottom offsets from
     * attributes[0..1]. decodeFrame zeroes it on every call and refills it only for part 1.
     */
    byte[] hitBox;
    /**
     * Body box used by overlapsRect, with the same offset layout. decodeFrame part 2 sets it, and
     * it is not cleared between frames.
     */
    protected byte[] bodyBox;
    protected short height;
    protected short width;
    /**
     * Fourteen counters. Slots 0 to 7 are sums of item effect amounts added in loadTemplate,
     * several of which attackNearby reads as percentage chances. Slots 8 to 13 are timed effects
     * that update lowers every other world tick and draw shows as icons.
     */
    protected byte[] statusTimers;
    protected byte critChance;
    /**
     * Set when an action's cycle completes or the animation holds on its last frame. initialize
     * clears it.
     */
    protected boolean finished;
    protected boolean pathPending;
    protected boolean idle;
    protected int spriteIndex;
    private boolean extended;
    /**
     * 1-based index into the animations of the type-52 effect sprite; 0 means no effect is
     * playing.
     */
    protected byte effectAnimation = 0;
    private byte effectIndex = 0;
    /**
     * When true, the effect restarts at frame 0 instead of clearing effectAnimation at its end.
     */
    protected boolean looping = false;
    protected byte invulnerableTime = 0;
    protected byte rank = 0;
    protected short bonusA = 0;
    protected short bonusB = 0;
    /**
     * Dodge windows set to 400 and 500 by action 69. While one is positive, the basic-attack dodge
     * chance in attackNearby gets 30 added.
     */
    protected short heroDodgeTime = 0;
    protected short monsterDodgeTime = 0;
    private boolean hasMoved = false;
    /**
     * Action 13 raises this on world.player, and the defeat of a kind-11 actor lowers it.
     */
    byte scrollCount = 0;
    /**
     * Number of summons tied to this actor. Actions 40 and 43 raise it, defeats of kinds 13 and 12
     * lower it, and think stops choosing action 43 once it reaches 2.
     */
    byte summonCount = 0;
    /**
     * Shared id source for action 44. Each spawn takes the next value, which is passed to addUnit
     * and stored in linkedIds.
     */
    private static int spawnCounter = 0;
    /**
     * Up to three spawn ids, where 0 marks a free slot. A defeated kind 14 to 16 actor zeroes the
     * matching slot on itself and on a kind-18 actor.
     */
    int[] linkedIds = new int[3];
    /**
     * Shared id source for action 46. The new value is copied into the groupId of the actor that
     * runs the action.
     */
    private static int summonCounter = 0;
    /**
     * Group id passed along by action 46. A defeated kind-23 actor resets it to 0 on kind 20 and
     * 31 actors that hold the same value.
     */
    int groupId;
    /**
     * While it is positive, action 29 re-enters itself and keeps blocking set.
     */
    protected byte blockTime = 0;
    /**
     * Blocks left. Each block in attackNearby uses one, and action 30 goes back to idle when none
     * remain.
     */
    private byte blockCharges = 0;
    /**
     * Projectile position in pixels, or -1 when no shot is in flight.
     */
    private short projectileX = -1;
    private short projectileY = -1;
    /**
     * Aim point, the player's position when the shot was launched.
     */
    private short targetX;
    private short targetY;
    private boolean projectileFlying = false;
    /**
     * Static, so a single actor in action 29 lets the block check in attackNearby succeed for
     * every target that has blockCharges left.
     */
    private static boolean blocking;
    /**
     * Read from unit table column 23, and only ever set to true here. In attackNearby, targetMode
     * 0 skips targets with this flag, mode 1 hits only them, and mode 2 ignores it.
     */
    protected boolean aggressive = false;
    protected boolean retreating = false;
    /**
     * Static guard so that the kind-10 low-health heal in action 8 fires once across all actors.
     * readState resets it to 0.
     */
    private static byte bossHealed;
    /**
     * Starts at 1. think acts only in phase 1, and a kind-9 actor in phase 0 idles on row 7 until
     * an idle cycle ends.
     */
    private byte phase = 1;
    /**
     * Set by think before action 3: 1 when the player is in another column, 2 otherwise. setAction
     * reads it once to pick row 2 or 3 for kind 9, then clears it.
     */
    private byte direction = 0;
    /**
     * Set to 1 by think after one decision; think does nothing more while it stays 1.
     */
    byte scanned = 0;

    /**
     * Keeps the world's script runner and event manager so later calls can use them directly. The
     * stat arrays stay null until allocate runs.
     */
    public Actor(GameWorld world) {
        this.world = world;
        this.scriptRunner = world.scriptRunner;
        this.eventManager = world.eventManager;
        this.waypoints = new Vector();
        this.hitBox = new byte[4];
        this.bodyBox = new byte[4];
        this.speedScale = 1;
    }

    /**
     * Sizes the arrays for a full actor (49 state bytes, 24 attributes, hit points, 26 skill rows,
     * 14 status timers, queues) or for a light one (14 state bytes, 3 attributes). Anything that
     * reads state slots above 13, popups, hitPoints or statusTimers needs the full form.
     */
    final void allocate(boolean full) {
        if (full) {
            this.hitPoints = new int[2];
            this.skillData = new byte[26][6];
            this.attributes = new short[24];
            this.state = new byte[49];
            this.stepQueue = new Vector();
            this.popups = new Vector();
            this.statusTimers = new byte[14];
        } else {
            this.attributes = new short[3];
            this.state = new byte[14];
        }
        // -1 in state[7] means no animation row. isInactive then reports true and draw returns at
        // once until setAction assigns a row.
        this.state[7] = -1;
    }

    /**
     * Reports whether the actor is left out of hit tests. That is the case with no animation row,
     * in action 5, or, when forAttack is true, with a kind of 40 or more.
     */
    final boolean isInactive(boolean forAttack) {
        if (this.state[7] < 0) {
            return true;
        }
        if (this.state[10] == 5) {
            return true;
        }
        int kind;
        if (forAttack && (kind = (this.typeCode >> 4) & 63) >= 40) {
            return true;
        }
        return false;
    }

    /**
     * Places the body box at the point screenToMap returns for attributes[0..1] and tests it
     * against rect with GameUtil.intersects.
     */
    final boolean overlapsRect(short[] rect) {
        int left = this.bodyBox[0];
        int top = this.bodyBox[1];
        int right = this.bodyBox[2];
        int bottom = this.bodyBox[3];
        // Frameless actors use a box of half map parameter 10 or 11 plus 2 on each side; a value
        // of 24 in slot 10 spans -14 to 14. They also skip the inactive check, so they can overlap
        // while state[7] is -1.
        if (this.frames == null) {
            left = -((this.world.mapParams[10] >> 1) + 2);
            top = -((this.world.mapParams[11] >> 1) + 2);
            right = (this.world.mapParams[10] >> 1) + 2;
            bottom = (this.world.mapParams[11] >> 1) + 2;
        } else if (isInactive(false)) {
            return false;
        }
        short[] pos = this.world.screenToMap(this.attributes[0], this.attributes[1], null, false);
        return GameUtil.intersects(rect, new short[]{(short) (pos[0] + left), (short) (pos[1] + top), (short) (pos[0] + right), (short) (pos[1] + bottom)});
    }

    /**
     * Stores the direction, action and facing in state[9], state[10] and state[11], then picks the
     * row state[7] from the action, the facing and the kind. Most actions also restart the row at
     * frame 0.
     */
    final void setAction(int dir, int facing, int action) {
        this.state[9] = (byte) dir;
        this.state[10] = (byte) action;
        this.state[11] = (byte) facing;
        // state[41] holds the state[13] of the last actor that hit this one. Resetting it and
        // hasHit on each action change reopens both sides of the repeat-hit filter in
        // attackNearby.
        if (this.state.length > 14) {
            this.state[41] = -1;
            this.hasHit = false;
        }
        this.speedScale = 1;
        // A frameless actor has nothing to play, so it is left without a row and reads as
        // inactive.
        if (this.frames == null) {
            this.state[7] = -1;
            return;
        }
        // Rows come in blocks of four, one per facing 0 to 3, so most actions add the facing to a
        // block start. A few actions use a fixed row, and some depend on the kind or on state[13].
        switch (this.state[10]) {
            case 0:
            case 7:
                // Idle also clears state[12]. Kind 9 ignores the facing and uses row 7 in phase 0
                // and row 0 otherwise.
                this.state[12] = 0;
                this.state[6] = 0;
                if (((this.typeCode >> 4) & 63) == 9) {
                    if (this.phase == 0) {
                        this.state[7] = 7;
                        return;
                    } else {
                        this.state[7] = 0;
                        return;
                    }
                }
                this.state[7] = (byte) facing;
                return;
            case 1:
                this.state[6] = 0;
                // Walking uses action 1 shifted left by 2, plus the facing; facing 2 gives row 6.
                this.state[7] = (byte) (facing + (this.state[10] << 2));
                return;
            case 2:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 56);
                return;
            case 3:
                this.state[6] = 0;
                // With state[13] at 1, the row also steps four places per state[12] and
                // player.bonusPending is raised. Facing 1 with state[12] at 2 gives 1 + 16 + 8 =
                // 25.
                if (this.state[13] == 1) {
                    this.world.player.bonusPending = true;
                    this.state[7] = (byte) ((facing + 16) + (this.state[12] << 2));
                    return;
                }
                switch ((this.typeCode >> 4) & 63) {
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        this.state[7] = (byte) (facing + 16);
                        return;
                    case 8:
                        this.state[7] = (byte) (facing + 20);
                        return;
                    case 9:
                        // Kind 9 takes its row from the hint think left in direction: 1 picks row
                        // 2, 2 picks row 3, and 0 keeps the previous row.
                        switch (this.direction) {
                            case 1:
                                this.state[7] = 2;
                                break;
                            case 2:
                                this.state[7] = 3;
                                break;
                        }
                        this.direction = 0;
                        return;
                    case 10:
                        this.state[7] = (byte) (facing + 15);
                        return;
                    case 12:
                    case 13:
                    case 17:
                    case 20:
                    case 31:
                        this.state[7] = (byte) (facing + 12);
                        return;
                    default:
                        // Other kinds step through blocks by state[12]; facing 3 with state[12] at
                        // 1 gives 3 + 12 + 4 = 19.
                        this.state[7] = (byte) ((facing + 12) + (this.state[12] << 2));
                        return;
                }
            case 5:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 12);
                    return;
                }
                switch ((this.typeCode >> 4) & 63) {
                    case 9:
                        this.state[7] = 0;
                        return;
                    default:
                        this.state[7] = (byte) (facing + 8);
                        return;
                }
            case 6:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 16);
                    return;
                } else {
                    this.state[7] = (byte) (facing + 20);
                    return;
                }
            case 8:
                this.state[6] = 0;
                // The row at 113 applies only when state[13] is 1 and EventManager.mounted is set.
                // Otherwise kind 9 uses row 1 and other kinds 8 + facing.
                if (this.state[13] == 1 && EventManager.mounted) {
                    this.state[7] = (byte) (facing + 113);
                    return;
                }
                switch ((this.typeCode >> 4) & 63) {
                    case 9:
                        this.state[7] = 1;
                        return;
                    default:
                        this.state[7] = (byte) (facing + 8);
                        return;
                }
            case 9:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 12);
                return;
            case 10:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 117);
                return;
            case 11:
                // Actions 11, 12 and 29 keep state[6], so re-entering them carries on from the
                // current frame. Action 29 relies on this, since update selects it again every
                // tick.
                this.state[7] = (byte) (facing + 36);
                return;
            case 12:
                this.state[7] = (byte) (facing + 32);
                return;
            case 13:
                this.state[6] = 0;
                this.state[7] = 20;
                return;
            case 14:
                this.state[6] = 0;
                switch ((this.typeCode >> 4) & 63) {
                    case 23:
                        this.state[7] = 12;
                        return;
                    default:
                        this.state[7] = (byte) (facing + 12);
                        return;
                }
            case 15:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 44);
                return;
            case 16:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 48);
                return;
            case 17:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 52);
                return;
            case 18:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 60);
                return;
            case 19:
                this.state[6] = 0;
                // Actions 19 to 25, 28, 69 and 37 change the row only when state[13] is 1.
                // Otherwise the previous row plays again from frame 0.
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 64);
                    return;
                }
                return;
            case 20:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 68);
                    return;
                }
                return;
            case 21:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 72);
                    return;
                }
                return;
            case 22:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 76);
                    return;
                }
                return;
            case 23:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 97);
                    return;
                }
                return;
            case 24:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 88);
                    return;
                }
                return;
            case 25:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 80);
                    return;
                }
                return;
            case 26:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 84);
                    return;
                } else {
                    this.state[7] = (byte) (facing + 12);
                    return;
                }
            case 27:
                this.state[6] = 0;
                this.state[7] = 96;
                return;
            case 28:
            // Actions 28 and 69 share the row at 40 + facing.
            case 69:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 40);
                    return;
                }
                return;
            case 29:
                this.state[7] = (byte) (facing + 32);
                return;
            case 30:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.state[7] = (byte) (facing + 36);
                    return;
                } else {
                    this.state[7] = (byte) (facing + 20);
                    return;
                }
            case 31:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 92);
                return;
            case 32:
                this.state[6] = 0;
                if (((this.typeCode >> 4) & 63) == 9) {
                    this.state[7] = 5;
                    return;
                } else {
                    this.state[7] = (byte) (facing + 25);
                    return;
                }
            case 33:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 28);
                return;
            case 34:
                this.state[6] = 0;
                this.state[7] = 12;
                return;
            case 35:
                this.state[6] = 0;
                this.state[7] = 19;
                return;
            case 36:
                this.state[6] = 0;
                this.state[7] = 20;
                return;
            case 37:
                this.state[6] = 0;
                if (this.state[13] == 1) {
                    this.world.player.bonusPending = true;
                    // Works like action 3 with state[13] at 1 but starts from row 101; facing 0
                    // with state[12] at 1 gives row 105.
                    this.state[7] = (byte) ((facing + 101) + (this.state[12] << 2));
                    return;
                }
                return;
            case 38:
                this.state[6] = 0;
                switch ((this.typeCode >> 4) & 63) {
                    case 12:
                    case 13:
                    case 17:
                        this.state[7] = (byte) (facing + 16);
                        return;
                    default:
                        this.state[7] = (byte) (facing + 20);
                        return;
                }
            case 39:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 20);
                return;
            case 40:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 20);
                return;
            case 41:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 20);
                return;
            case 42:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 20);
                return;
            case 43:
                this.state[6] = 0;
                this.state[7] = 6;
                return;
            case 44:
                this.state[6] = 0;
                this.state[7] = 12;
                return;
            case 45:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 16);
                return;
            case 46:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 16);
                return;
            case 57:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 102);
                return;
            case 58:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 20);
                return;
            case 64:
                this.state[6] = 0;
                switch ((this.typeCode >> 4) & 63) {
                    case 12:
                        this.state[7] = 24;
                        return;
                    case 14:
                    case 15:
                    case 16:
                        this.state[7] = 16;
                        return;
                    default:
                        this.state[7] = 20;
                        return;
                }
            case 65:
                this.state[6] = 0;
                this.state[7] = 13;
                return;
            case 66:
                this.state[6] = 0;
                this.state[7] = 14;
                return;
            case 76:
                this.state[6] = 0;
                this.state[7] = (byte) (facing + 16);
                return;
            case 78:
                this.state[6] = 0;
                if (((this.typeCode >> 4) & 63) == 9) {
                    this.state[7] = 4;
                    return;
                } else {
                    this.state[7] = (byte) (facing + 32);
                    return;
                }
            // Any action not listed, including 4, falls back to the idle row equal to the facing
            // and clears state[12].
            default:
                this.state[12] = 0;
                this.state[6] = 0;
                this.state[7] = (byte) facing;
                return;
        }
    }

    /**
     * Fills the actor from unit table row unitType: animation delay and step, six slot bytes,
     * packed digits, skill chances, skills and base stats. When state[13] is 1 it also adds the
     * bonuses of the items in state[14..19]. With levelUp true it only applies one level's gains
     * and returns early. Needs a full actor, since it writes hitPoints, skillData and high state
     * slots.
     */
    final void loadTemplate(int unitLevel, int unitType, boolean levelUp) {
        // Frameless actors and kind 50 keep whatever stats they already have.
        if (this.frames == null || ((this.typeCode >> 4) & 63) == 50) {
            return;
        }
        this.state[5] = (byte) unitLevel;
        // Level-up path: above 99 the level is pinned to 99 with no gain. Otherwise max hit points
        // rise by 10, both pools refill and world.player gets 10 stat points, without reading the
        // table again.
        if (levelUp) {
            if (this.state[5] > 99) {
                this.state[5] = 99;
                return;
            }
            this.world.checkAchievement(6, true);
            if (this.state[5] <= 99) {
                this.hitPoints[1] += 10;
            }
            this.hitPoints[0] = this.hitPoints[1];
            this.attributes[4] = this.attributes[6];
            this.world.player.statPoints += 10;
            return;
        }
        // A level of 0 or less means matching the player: the player's level plus randomInt(5) -
        // 1, then clamped to 1..99.
        if (this.state[5] <= 0) {
            this.state[5] = this.world.player.state[5];
            this.state[5] += this.world.randomInt(5) - 1;
            if (this.state[5] <= 0) {
                this.state[5] = 1;
            } else if (this.state[5] > 99) {
                this.state[5] = 99;
            }
        }
        this.unitId = (short) unitType;
        // Unit table columns 10, 11, 12 and 21 go to state[20], [21], [22] and [30]. [21] and [22]
        // are also copied to [31] and [32] so that status effects and reset can restore them.
        this.state[20] = (byte) GameUtil.readEntry(this.world.engine.unitTable, unitType, 10, 0, null, false);
        this.state[21] = (byte) GameUtil.readEntry(this.world.engine.unitTable, unitType, 11, 0, null, false);
        this.state[31] = this.state[21];
        this.state[22] = (byte) GameUtil.readEntry(this.world.engine.unitTable, unitType, 12, 0, null, false);
        this.state[32] = this.state[22];
        this.state[30] = (byte) GameUtil.readEntry(this.world.engine.unitTable, unitType, 21, 0, null, false);
        // Columns 13 to 18 fill state[14] to state[19]. When state[13] is 1, the equipment code
        // below reads them as item ids.
        for (int slot = 0; slot < 6; slot++) {
            this.state[slot + 14] = (byte) GameUtil.readEntry(this.world.engine.unitTable, unitType, slot + 13, 0, null, false);
        }
        // four decimal digits packed into one value
        short code = (short) GameUtil.readEntry(this.world.engine.unitTable, unitType, 1, 0, null, false);
        // Splits column 1 into thousands, hundreds, tens and units in state[23] to state[26]. 1234
        // gives 1, 2, 3 and 4, since each step divides by the divisor and subtracts the digit
        // times that divisor.
        int divisor = 1000;
        for (int digit = 0; digit < 4; digit++) {
            this.state[digit + 23] = (byte) (code / divisor);
            code -= this.state[digit + 23] * divisor;
            divisor /= 10;
        }
        // state[39] starts from the hundreds digit, and attackNearby changes it from 1 to 2 on the
        // first hit.
        this.state[39] = this.state[24];
        String[] text = {""};
        GameUtil.readEntry(this.world.engine.unitTable, unitType, 20, 0, text, false);
        // Column 20 holds frame ids and chances separated by '%', each list split on '/', with one
        // skillChoices entry per frame id. An empty string leaves skillChoices as it was.
        if (!text[0].equals("")) {
            text = GameUtil.split(text[0], '%');
            String[] frameIds = GameUtil.split(text[0], '/');
            String[] chances = GameUtil.split(text[1], '/');
            String[] firstValues = {""};
            String[] secondValues = {""};
            this.skillChoices = new byte[frameIds.length][];
            for (int entry = 0; entry < frameIds.length; entry++) {
                GameUtil.readEntry(this.world.engine.frameTable, Integer.parseInt(frameIds[entry]), 0, 0, firstValues, false);
                GameUtil.readEntry(this.world.engine.frameTable, Integer.parseInt(frameIds[entry]), 1, 0, secondValues, false);
                firstValues = GameUtil.split(firstValues[0], '/');
                secondValues = GameUtil.split(secondValues[0], '/');
                // An entry is its chance followed by one pair per value from frame table columns 0
                // and 1. Values 3/7 and 1/2 with chance 40 give {40, 3, 1, 7, 2}. The second list
                // must be at least as long as the first.
                this.skillChoices[entry] = new byte[1 + (firstValues.length << 1)];
                this.skillChoices[entry][0] = (byte) Integer.parseInt(chances[entry]);
                for (int n = 0; n < firstValues.length; n++) {
                    this.skillChoices[entry][1 + (n << 1)] = (byte) Integer.parseInt(firstValues[n]);
                    this.skillChoices[entry][1 + (n << 1) + 1] = (byte) Integer.parseInt(secondValues[n]);
                }
            }
        }
        text[0] = "";
        GameUtil.readEntry(this.world.engine.unitTable, unitType, 22, 0, text, false);
        // Column 22 holds skill ids and levels separated by '%'. Each id indexes a skillData row
        // directly, so ids must be below 26.
        if (!text[0].equals("")) {
            String[] parts = GameUtil.split(text[0], '%');
            String[] skillIds = GameUtil.split(parts[0], '/');
            String[] skillLevels = GameUtil.split(parts[1], '/');
            for (int n = 0; n < skillIds.length; n++) {
                byte skillId = (byte) Integer.parseInt(skillIds[n]);
                this.skillData[skillId][0] = EventManager.isPassive(skillId);
                this.skillData[skillId][1] = (byte) Integer.parseInt(skillLevels[n]);
                this.skillData[skillId][3] = (byte) GameUtil.readEntry(this.world.engine.skillTable, skillId, 1, 0, null, false);
                this.skillData[skillId][5] = (byte) GameUtil.readEntry(this.world.engine.skillTable, skillId, 8, 0, null, false);
                byte baseCost = (byte) GameUtil.readEntry(this.world.engine.skillTable, skillId, 4, 0, null, false);
                // Cost grows with the level as base + base * (level - 1) * growth / 2 / 100 in
                // integer steps, and is stored in slots 2 and 4. Base 10, level 3 and growth 20
                // give 10 + 400 / 2 / 100 = 12.
                this.skillData[skillId][4] = this.skillData[skillId][2] = (byte) (baseCost + baseCost * (this.skillData[skillId][1] - 1) * this.skillData[skillId][5] / 2 / 100);
                this.eventManager.refreshSkill(skillId);
            }
        }
        byte aggressiveFlag;
        // Only a value of 1 sets aggressive; any other value leaves the flag as it was.
        if ((aggressiveFlag = (byte) GameUtil.readEntry(this.world.engine.unitTable, unitType, 23, 0, null, false)) == 1) {
            this.aggressive = true;
        }
        // Column 2 is the max hit points, and columns 3 to 6 go to attributes[6] to [9].
        for (int n = 0; n < 5; n++) {
            if (n == 0) {
                this.hitPoints[1] = GameUtil.readEntry(this.world.engine.unitTable, unitType, n + 2, 0, null, false);
            } else {
                this.attributes[n + 5] = (short) GameUtil.readEntry(this.world.engine.unitTable, unitType, n + 2, 0, null, false);
            }
        }
        this.attributes[10] = (short) GameUtil.readEntry(this.world.engine.unitTable, unitType, 7, 0, null, false);
        this.attributes[12] = (short) GameUtil.readEntry(this.world.engine.unitTable, unitType, 9, 0, null, false);
        // When state[13] is 1, world.player's equipment rows are rebuilt from world.player's
        // state[14..]. Each row holds the item id, fixed defaults, and item table columns 1 and
        // 16.
        if (this.state[13] == 1) {
            for (int slot = 0; slot < this.world.player.equipment.length; slot++) {
                this.world.player.equipment[slot][0] = this.world.player.state[slot + 14];
                this.world.player.equipment[slot][1] = 0;
                this.world.player.equipment[slot][2] = 1;
                // Item ids start at 1 and the table at 0, so id n reads table row n - 1.
                this.world.player.equipment[slot][3] = (byte) GameUtil.readEntry(this.world.engine.itemTable, this.world.player.state[slot + 14] - 1, 1, 0, null, false);
                this.world.player.equipment[slot][4] = 0;
                this.world.player.equipment[slot][5] = 0;
                this.world.player.equipment[slot][6] = 0;
                this.world.player.equipment[slot][7] = 0;
                this.world.player.equipment[slot][8] = 0;
                this.world.player.equipment[slot][9] = (byte) GameUtil.readEntry(this.world.engine.itemTable, this.world.player.state[slot + 14] - 1, 16, 0, null, false);
                // Only ids that fit in seenFlags are marked, and id 0 fails the > 0 test.
                if (this.world.player.state[slot + 14] > 0 && this.world.player.state[slot + 14] - 1 < this.world.player.seenFlags.length) {
                    this.world.player.seenFlags[this.world.player.state[slot + 14] - 1] = 1;
                }
            }
            // matching item levels on slots 1..4 unlock the set effects of every slot
            int setBonus = 0;
            // Slot 1 must hold an item whose level is above 0, and slots 2 to 4 must match that
            // level exactly.
            if (this.state[15] != 0 && this.world.getItemLevel(this.state[15]) > 0 && this.world.getItemLevel(this.state[15]) == this.world.getItemLevel(this.state[16])
                    && this.world.getItemLevel(this.state[15]) == this.world.getItemLevel(this.state[17]) && this.world.getItemLevel(this.state[15]) == this.world.getItemLevel(this.state[18])) {
                setBonus = 25;
            }
            for (int slot = 0; slot < 6; slot++) {
                if (this.state[slot + 14] != 0) {
                    // Every filled slot adds its item's defence from column 7 to attributes[12].
                    // Slot 0 also adds weapon power from column 6 to attributes[21].
                    byte statMask = (byte) GameUtil.readEntry(this.world.engine.itemTable, this.state[slot + 14] - 1, 2, 0, null, false);
                    byte defense = (byte) GameUtil.readEntry(this.world.engine.itemTable, this.state[slot + 14] - 1, 7, 0, null, false);
                    this.attributes[12] += defense;
                    if (slot == 0) {
                        short weaponPower = (short) GameUtil.readEntry(this.world.engine.itemTable, this.state[slot + 14] - 1, 6, 0, null, false);
                        this.attributes[21] += weaponPower;
                    }
                    byte statIndex = 0;
                    // Bits 0 to 4 of the mask pick attributes[5] to [9], and each set bit uses the
                    // next column from 3 upward. Mask 5 reads column 3 into attributes[5] and
                    // hitPoints[1], then column 4 into attributes[7].
                    if (statMask > 0) {
                        for (int bit = 0; bit < 5; bit++) {
                            if ((statMask >> bit & 1) == 1) {
                                byte bonus = (byte) GameUtil.readEntry(this.world.engine.itemTable, this.state[slot + 14] - 1, statIndex + 3, 0, null, false);
                                this.attributes[bit + 5] += bonus;
                                if (bit == 0) {
                                    this.hitPoints[1] += bonus;
                                }
                                statIndex++;
                            }
                        }
                    }
                    byte effectMask;
                    // Effect bits add consecutive columns from 9 upward into statusTimers[0..7].
                    // This happens only for slot 0, slot 5, or any slot while the set bonus is
                    // active.
                    if ((effectMask = (byte) GameUtil.readEntry(this.world.engine.itemTable, this.state[slot + 14] - 1, 8, 0, null, false)) > 0
                            && (slot == 0 || slot == 5 || setBonus > 0)) {
                        byte effectSlot = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            if ((effectMask >> bit & 1) == 1) {
                                byte amount = (byte) GameUtil.readEntry(this.world.engine.itemTable, this.state[slot + 14] - 1, effectSlot + 9, 0, null, false);
                                this.statusTimers[bit] += amount;
                                effectSlot++;
                            }
                        }
                    }
                }
            }
        } else {
            // Other actors take the high damage bound from column 8. For kind 1, attackNearby
            // recomputes both bounds on every hit.
            this.attributes[11] = (short) GameUtil.readEntry(this.world.engine.unitTable, unitType, 8, 0, null, false);
        }
        // Next come the experience granted on defeat and the crit chance, then both pools refill
        // and the energy gauge starts empty.
        this.attributes[14] = (short) GameUtil.readEntry(this.world.engine.unitTable, unitType, 19, 0, null, false);
        this.critChance = (byte) GameUtil.readEntry(this.world.engine.unitTable, unitType, 24, 0, null, false);
        this.hitPoints[0] = this.hitPoints[1];
        this.attributes[4] = this.attributes[6];
        this.attributes[20] = 0;
    }

    /**
     * Puts the actor on cell (col, row) as both its current and home cell and sets its script id.
     * When spriteData is given, it also sets the frames, kind code, body box and size. The actor
     * stays hidden with state[7] at -1 until setAction picks a row, and allocate must have run
     * first.
     */
    final void initialize(int col, int row, short[][] spriteData, int typeCode, int script, int spriteIndex) {
        this.state[0] = this.state[2] = (byte) col;
        this.state[1] = this.state[3] = (byte) row;
        // Full actors start with no walk target; -1 in state[27] and state[28] sends the walk
        // handler to idle.
        if (this.state.length > 14) {
            this.state[27] = -1;
            this.state[28] = -1;
            this.extended = true;
        } else {
            this.extended = false;
        }
        this.visible = false;
        // attributes[0..1] receive the pixel position of the home cell.
        this.world.mapToScreen(this.state[2], this.state[3], this.attributes);
        this.state[8] = (byte) script;
        this.state[7] = -1;
        this.spriteIndex = -1;
        if (spriteData != null) {
            this.typeCode = typeCode;
            this.frames = spriteData;
            this.spriteIndex = spriteIndex;
            // Reads the body box from the first frame of row 0, so overlapsRect works before any
            // animation plays.
            decodeFrame(0, 0, 2);
            short[] bounds = new short[4];
            // Width and height come from the bounds of the first frame of row 0.
            this.world.engine.computeBounds(col, row, this.frames[0][0], bounds, -1);
            this.width = (short) (bounds[2] - bounds[0]);
            this.height = (short) (bounds[3] - bounds[1]);
        }
        // attributes[2] is the countdown that calls reset when update brings it to zero; 0 leaves
        // it off.
        this.attributes[2] = 0;
        this.finished = false;
        this.pathPending = false;
        this.idle = false;
    }

    /**
     * Draw-order key. For map types below 2 it is the pixel y. Otherwise it is row * 100 + 100 -
     * column, so row 3, column 5 gives 395, and within one row lower columns rank higher.
     */
    final int priority(int mapType) {
        if (mapType < 2) {
            return this.attributes[1];
        }
        return this.state[1] * 100 + 100 - this.state[0];
    }

    /**
     * Decides whether the actor touches clip and records the answer in visible. Frameless actors
     * test their cell against viewport[2..5] with a one-cell margin. Others measure the current
     * frame at the screen position offset by viewport[6..7]. An actor with frames but no row is
     * reported as not visible.
     */
    final boolean checkInView(short[] clip) {
        boolean visible;
        if (visible = this.state[7] >= 0 || this.frames == null) {
            if (this.frames == null) {
                visible = this.state[0] >= this.world.viewport[2] - 1 && this.state[0] < this.world.viewport[4] + 1 && this.state[1] >= this.world.viewport[3] - 1 && this.state[1] < this.world.viewport[5] + 1;
            } else {
                short[] bounds = new short[4];
                int x = this.attributes[0] + this.world.viewport[6];
                int y = this.attributes[1] + this.world.viewport[7];
                short[] animation = this.frames[this.state[7]];
                // state[6] can run past the end of the body row while a longer overlay plays, so
                // the index is clamped here.
                int frame = GameUtil.clamp(this.state[6], animation.length - 1);
                this.world.engine.computeBounds(x, y, animation[frame], bounds, -1);
                visible = GameUtil.intersects(clip, bounds);
            }
        }
        // Only a change of result sets the dirty flag, so repeated calls with the same result
        // leave world.dirtyFlags alone.
        if (this.visible != visible) {
            this.world.dirtyFlags |= 2;
            this.visible = visible;
        }
        return visible;
    }

    /**
     * Draws the current frame at the actor's screen position. Full actors then get, in this order,
     * the hit flash, damage numbers, death icon, state[47] sprite and status icons.
     */
    final void draw(Graphics graphics, short[] clip) {
        if (this.state[7] < 0) {
            return;
        }
        int x = this.attributes[0] + this.world.viewport[6];
        int y = this.attributes[1] + this.world.viewport[7];
        // In action 5 the body is hidden unless state[13] is 1; the drawings below still appear.
        if (this.state[10] != 5 || this.state[13] == 1) {
            this.world.engine.drawSprite(graphics, this.frames[this.state[7]], x, y, GameUtil.clamp(this.state[6], this.frames[this.state[7]].length - 1), -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
        }
        if (this.state.length > 14) {
            // state[43] counts down from 5 or 6 after a hit, and the frame shown is the row length
            // minus the count. A 10-frame row therefore shows frames 4 to 9 after a critical.
            if (this.state[43] > 0) {
                int set = 0;
                int anim = 0;
                // state[45] picks the flash: 4, which attackNearby sets on criticals, and 5 use
                // sprite set 1, and any other value uses set 0.
                if (this.state[45] == 4) {
                    set = 1;
                    anim = 0;
                } else if (this.state[45] == 5) {
                    set = 1;
                    anim = 1;
                }
                short[] hitSprite = this.world.engine.sprites[this.world.spriteSets[0][set]][anim];
                int hitFrame = this.world.engine.sprites[this.world.spriteSets[0][set]][anim].length - this.state[43];
                this.world.engine.drawSprite(graphics, hitSprite, x, y - 5, hitFrame, -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
                // Count 5 of a set-1 flash on any actor other than world.player sets the player's
                // critFlashTime to 10.
                if (set == 1 && this != this.world.player && this.state[43] == 5) {
                    this.world.player.critFlashTime = 10;
                }
                // Actors with state[13] above 1 also get a flash from set 2, picked by state[9],
                // with its frame floored at 0.
                if (this.state[13] > 1) {
                    short[] bossSprite = this.world.engine.sprites[this.world.spriteSets[0][2]][this.state[9]];
                    int bossFrame = this.world.engine.sprites[this.world.spriteSets[0][2]][this.state[9]].length - this.state[43] >= 0
                            ? this.world.engine.sprites[this.world.spriteSets[0][2]][this.state[9]].length - this.state[43] : 0;
                    this.world.engine.drawSprite(graphics, bossSprite, x, y, bossFrame, -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
                }
            }
            if (this.popups != null) {
                for (int n = 0; n < this.popups.size(); n++) {
                    short[] popup;
                    // Popups with scale 20 use the large font at offset 8 minus the remaining
                    // ticks; others use the small font at 12 minus the remaining ticks. Kinds 8 to
                    // 10 place them 50 pixels up instead of at the sprite height.
                    if ((popup = (short[]) this.popups.elementAt(n))[2] == 20) {
                        if (((this.typeCode >> 4) & 63) >= 8 && ((this.typeCode >> 4) & 63) <= 10) {
                            this.world.engine.drawText(graphics, this.world.engine.largeFont, x, y - 50, 8 - popup[1], new StringBuffer(String.valueOf(popup[0])).toString(), clip, 1);
                        } else {
                            this.world.engine.drawText(graphics, this.world.engine.largeFont, x, y - this.height, 8 - popup[1], new StringBuffer(String.valueOf(popup[0])).toString(), clip, 1);
                        }
                    } else if (((this.typeCode >> 4) & 63) >= 8 && ((this.typeCode >> 4) & 63) <= 10) {
                        this.world.engine.drawText(graphics, this.world.engine.smallFont, x, y - 50, 12 - popup[1], new StringBuffer(String.valueOf(popup[0])).toString(), clip, 0);
                    } else {
                        this.world.engine.drawText(graphics, this.world.engine.smallFont, x, y - this.height, 12 - popup[1], new StringBuffer(String.valueOf(popup[0])).toString(), clip, 0);
                    }
                }
            }
            // Death icon: state[46] runs down from 4 during action 5 and is drawn as frame 4 -
            // state[46]. The loop looks for the type-27 sprite in spriteSets[1] and falls back to
            // the first set if none matches.
            if (this.state[46] > 0) {
                int iconSet = 0;
                for (int n = 0; n < this.world.spriteSets[1].length; n++) {
                    if ((this.world.engine.spriteTypes[this.world.spriteSets[1][n]] >> 4 & 63) == 27) {
                        iconSet = n;
                        break;
                    }
                }
                if (this.state[13] != 1) {
                    this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[1][iconSet]][0], x, y, 4 - this.state[46], -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
                }
            }
            // state[47] is drawn as frame 17 - state[47] of set 1, animation 1.
            if (this.state[47] > 0) {
                this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[0][1]][1], x, y, 17 - this.state[47], -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
            }
            // Timers 9, 11, 12 and 13 each show their own icon sprite (types 54, 59, 60 and 61),
            // animated by world.counters[0]. Timers 9 and 12 sit at sprite height, 11 and 13 at
            // the feet.
            if (this.statusTimers != null && this.statusTimers[9] > 0) {
                int iconSet = 0;
                for (int n = 0; n < this.world.spriteSets[1].length; n++) {
                    if ((this.world.engine.spriteTypes[this.world.spriteSets[1][n]] >> 4 & 63) == 54) {
                        iconSet = n;
                        break;
                    }
                }
                this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[1][iconSet]][0], x, y - this.height, this.world.counters[0], -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
            }
            if (this.statusTimers != null && this.statusTimers[11] > 0) {
                int iconSet = 0;
                for (int n = 0; n < this.world.spriteSets[1].length; n++) {
                    if ((this.world.engine.spriteTypes[this.world.spriteSets[1][n]] >> 4 & 63) == 59) {
                        iconSet = n;
                        break;
                    }
                }
                this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[1][iconSet]][0], x, y, this.world.counters[0], -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
            }
            if (this.statusTimers != null && this.statusTimers[12] > 0) {
                int iconSet = 0;
                for (int n = 0; n < this.world.spriteSets[1].length; n++) {
                    if ((this.world.engine.spriteTypes[this.world.spriteSets[1][n]] >> 4 & 63) == 60) {
                        iconSet = n;
                        break;
                    }
                }
                this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[1][iconSet]][0], x, y - this.height, this.world.counters[0], -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
            }
            if (this.statusTimers != null && this.statusTimers[13] > 0) {
                int iconSet = 0;
                for (int n = 0; n < this.world.spriteSets[1].length; n++) {
                    if ((this.world.engine.spriteTypes[this.world.spriteSets[1][n]] >> 4 & 63) == 61) {
                        iconSet = n;
                        break;
                    }
                }
                this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[1][iconSet]][0], x, y, this.world.counters[0], -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
            }
        }
    }

    /**
     * Draws the overlay with the same frame index as the body, moved up by the sprite height and
     * back down half a tile.
     */
    final void drawOverlay(Graphics graphics, short[] clip) {
        if (this.overlay != null) {
            int x = this.attributes[0] + this.world.viewport[6];
            int y = this.attributes[1] + this.world.viewport[7] - this.height + this.world.tileSize[1] / 2;
            this.world.engine.drawSprite(graphics, this.overlay, x, y, GameUtil.clamp(this.state[6], this.overlay.length - 1), -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
        }
    }

    /**
     * Plays the effect one frame per call from the type-52 sprite. A non-looping effect clears
     * effectAnimation after its last frame, and a looping one wraps to frame 0. Because it
     * advances on draw, its speed follows the draw rate and not update's delays.
     */
    final void drawEffect(Graphics graphics) {
        if (this.effectAnimation > 0) {
            int iconSet = 0;
            for (int n = 0; n < this.world.spriteSets[1].length; n++) {
                if ((this.world.engine.spriteTypes[this.world.spriteSets[1][n]] >> 4 & 63) == 52) {
                    iconSet = n;
                    break;
                }
            }
            int x = this.attributes[0] + this.world.viewport[6];
            int y = this.attributes[1] + this.world.viewport[7] - this.height;
            this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[1][iconSet]][this.effectAnimation - 1], x, y, this.effectIndex, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);
            this.effectIndex++;
            if (!this.looping && this.effectIndex > this.world.engine.sprites[this.world.spriteSets[1][iconSet]][this.effectAnimation - 1].length - 1) {
                this.effectIndex = 0;
                this.effectAnimation = 0;
                return;
            }
            if (this.looping && this.effectIndex > this.world.engine.sprites[this.world.spriteSets[1][iconSet]][this.effectAnimation - 1].length - 1) {
                this.effectIndex = 0;
            }
        }
    }

    /**
     * Moves the shot half the remaining distance per call and detonates once it is within 3 pixels
     * on both axes. From 20 toward 100 it goes 60, 80, 90, 95, 97, 98 and then hits. update calls
     * this only on even world counters.
     */
    private void updateProjectile() {
        if (this.projectileFlying) {
            int dx = this.targetX - this.projectileX;
            int dy = this.targetY - this.projectileY;
            this.projectileX += dx / 2;
            this.projectileY += dy / 2;
            if (Math.abs(this.targetX - this.projectileX) < 3 && Math.abs(this.targetY - this.projectileY) < 3) {
                // Impact shakes the screen and spawns effect 30 for kinds 20 and 31, or 19 for
                // others, at the aim point, with state[44] set to 25 and passed along.
                this.world.canvas.shakeMask = 1;
                this.world.canvas.shakeTime = 15;
                int monster;
                switch ((this.typeCode >> 4) & 63) {
                    case 20:
                    case 31:
                        monster = 30;
                        break;
                    default:
                        monster = 19;
                        break;
                }
                this.state[44] = 25;
                this.world.eventManager.spawnEffect(this.targetX, this.targetY, 0, monster, this.state[44], this);
                this.projectileX = -1;
                this.projectileY = -1;
                this.projectileFlying = false;
            }
        }
    }

    /**
     * Draws the shot with the first type-24 sprite in spriteSets[1], advancing one frame every two
     * world ticks.
     */
    final void drawProjectile(Graphics graphics) {
        if (this.projectileFlying) {
            int iconSet = 0;
            for (int n = 0; n < this.world.spriteSets[1].length; n++) {
                if ((this.world.engine.spriteTypes[this.world.spriteSets[1][n]] >> 4 & 63) == 24) {
                    iconSet = n;
                    break;
                }
            }
            int x = this.projectileX + this.world.viewport[6];
            int y = this.projectileY + this.world.viewport[7];
            this.world.engine.drawSprite(graphics, this.world.engine.sprites[this.world.spriteSets[1][iconSet]][0], x, y, this.world.counters[0] / 2, -1, this.world.clipBounds, GameUtil.screenWidth, GameUtil.screenHeight);
        }
    }

    /**
     * Input hook that update calls when state[13] is 1, no scripted scene is running and
     * statusTimers[9] is not positive. It is empty here and can be overridden.
     */
    void onEvent(int key, boolean changed) {
    }

    /**
     * Hook checked on every tick of action 11. Returning true makes update return true at once,
     * skipping the idle fallback, the input hook and the reset countdown.
     */
    boolean isBlocked(int kind) {
        return false;
    }

    /**
     * Runs the actor's script with trigger 2 when it has one. It then idles the actor and hides it
     * with state[7] at -1, which takes it out of drawing and hit tests.
     */
    void deactivate() {
        if (this.state[8] > 0) {
            this.world.scriptRunner.runScript(this.world.scripts[this.state[8]], 2, this.world.levelFlag(-1, this.state[8], 0, false), this.world.levelFlag(-1, 0, 0, false), this.world.scriptLines[this.state[8]], this);
        }
        setAction(this.state[9], this.state[11], 0);
        this.state[7] = -1;
    }

    /**
     * Reads back the fields writeState saved, in the same order, and the extended flag read first
     * sizes the arrays through allocate. Current hit points survive only for state[13] at 1; every
     * other full actor comes back at full health.
     */
    final void readState(DataInputStream dataInputStream) throws IOException {
        // Loading clears the static kind-10 heal guard, so a reloaded fight can trigger that heal
        // again.
        bossHealed = 0;
        this.extended = dataInputStream.readBoolean();
        allocate(this.extended);
        // readArray replaces the hitPoints and attributes arrays that allocate just created.
        this.hitPoints = (int[]) GameUtil.readArray(dataInputStream, 0, 1);
        this.attributes = (short[]) GameUtil.readArray(dataInputStream, 0, 2);
        this.overlay = (short[]) GameUtil.readArray(dataInputStream, 0, 2);
        dataInputStream.read(this.state);
        dataInputStream.read(this.hitBox);
        dataInputStream.read(this.bodyBox);
        this.height = dataInputStream.readShort();
        this.width = dataInputStream.readShort();
        this.spriteIndex = dataInputStream.readInt();
        this.typeCode = dataInputStream.readInt();
        if (this.state.length > 14) {
            this.unitId = dataInputStream.readShort();
            if (this.state[13] != 1) {
                this.hitPoints[0] = this.hitPoints[1];
            }
            dataInputStream.read(this.statusTimers);
            // skillData is rebuilt at the saved row count, six bytes per row.
            int skillCount = dataInputStream.readInt();
            this.skillData = new byte[skillCount][6];
            for (int n = 0; n < skillCount; n++) {
                dataInputStream.read(this.skillData[n]);
            }
            // Each skillChoices entry carries its own one-byte length, and a count of 0 matches
            // what writeState writes when skillChoices is null.
            byte choiceCount = dataInputStream.readByte();
            if (choiceCount != 0) {
                this.skillChoices = new byte[choiceCount][];
                for (int n = 0; n < choiceCount; n++) {
                    byte entryLength = dataInputStream.readByte();
                    this.skillChoices[n] = new byte[entryLength];
                    dataInputStream.read(this.skillChoices[n]);
                }
            }
            this.effectAnimation = dataInputStream.readByte();
            this.effectIndex = dataInputStream.readByte();
            this.looping = dataInputStream.readBoolean();
            this.rank = dataInputStream.readByte();
            this.bonusA = dataInputStream.readShort();
            this.bonusB = dataInputStream.readShort();
            this.hasMoved = dataInputStream.readBoolean();
            this.scrollCount = dataInputStream.readByte();
            this.heroDodgeTime = dataInputStream.readShort();
        }
    }

    /**
     * Writes the persistent fields in a fixed order. readState must read them back in exactly this
     * order, so a new field needs a matching read at the same point.
     */
    final void writeState(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(this.extended);
        GameUtil.writeArray(dataOutputStream, this.hitPoints, 1);
        GameUtil.writeArray(dataOutputStream, this.attributes, 2);
        GameUtil.writeArray(dataOutputStream, this.overlay, 2);
        dataOutputStream.write(this.state);
        dataOutputStream.write(this.hitBox);
        dataOutputStream.write(this.bodyBox);
        dataOutputStream.writeShort(this.height);
        dataOutputStream.writeShort(this.width);
        dataOutputStream.writeInt(this.spriteIndex);
        dataOutputStream.writeInt(this.typeCode);
        // The extended block is written only for full actors. readState makes the same test after
        // allocate has sized state from the saved flag.
        if (this.state.length > 14) {
            dataOutputStream.writeShort(this.unitId);
            dataOutputStream.write(this.statusTimers);
            dataOutputStream.writeInt(this.skillData.length);
            for (int n = 0; n < this.skillData.length; n++) {
                dataOutputStream.write(this.skillData[n]);
            }
            if (this.skillChoices != null) {
                dataOutputStream.writeByte(this.skillChoices.length);
                for (int n = 0; n < this.skillChoices.length; n++) {
                    dataOutputStream.writeByte(this.skillChoices[n].length);
                    dataOutputStream.write(this.skillChoices[n]);
                }
            } else {
                dataOutputStream.writeByte(0);
            }
            dataOutputStream.writeByte(this.effectAnimation);
            dataOutputStream.writeByte(this.effectIndex);
            dataOutputStream.writeBoolean(this.looping);
            dataOutputStream.writeByte(this.rank);
            dataOutputStream.writeShort(this.bonusA);
            dataOutputStream.writeShort(this.bonusB);
            dataOutputStream.writeBoolean(this.hasMoved);
            dataOutputStream.writeByte(this.scrollCount);
            dataOutputStream.writeShort(this.heroDodgeTime);
        }
    }

    /**
     * Fills dirs with directions toward pixel point (x, y): 0 the main direction, 1 and 2 the side
     * alternatives, 3 the reverse, 4 the facing to show. Directions are 0 for a rising row, 1 a
     * rising column, 2 a falling row and 3 a falling column. The axis with the larger cell
     * difference wins, and ties go to columns.
     */
    final void computeDirection(byte[] dirs, int x, int y) {
        // The offset to the target is stretched tenfold from the actor's pixel position, so even a
        // small pixel gap lands in a different cell.
        int farX = (x - this.attributes[0]) * 10 + this.attributes[0];
        int farY = (y - this.attributes[1]) * 10 + this.attributes[1];
        short[] cell;
        int dx = (cell = this.world.screenToMap(farX, farY, null, true))[0] - this.state[0];
        int dy;
        // From cell (5, 5) toward cell (8, 6), dx is 3 and dy is 1, so dirs becomes 1, 0, 2, 3, 1.
        if (Math.abs(dy = cell[1] - this.state[1]) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[4] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[4] = 2;
                dirs[3] = 0;
            }
            // With state[23] at 3, a move toward a falling row and higher column faces 1, and a
            // move toward a rising row and a lower or equal column faces 3. Other digits keep the
            // vertical facing.
            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
                if (this.state[23] != 2 && this.state[23] == 3 && dirs[0] == 2) {
                    dirs[4] = 1;
                    return;
                }
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
                if (this.state[23] == 2) {
                    if (dirs[0] == 0) {
                        return;
                    }
                } else if (this.state[23] == 3 && dirs[0] == 0) {
                    dirs[4] = 3;
                    return;
                }
            }
        } else {
            if (dx > 0) {
                dirs[0] = 1;
                dirs[4] = 1;
                dirs[3] = 3;
            } else {
                dirs[0] = 3;
                dirs[4] = 3;
                dirs[3] = 1;
            }
            if (dy > 0) {
                dirs[1] = 0;
                dirs[2] = 2;
                return;
            }
            dirs[1] = 2;
            dirs[2] = 0;
        }
    }

    // 1 for monster kinds, 0 for the player and objects
    private int team() {
        // The kind is bits 4 to 9 of typeCode. Kinds 2 to 44 form one side and all others the
        // other, and attacks and the action-26 push only reach the opposite side.
        int kind;
        if ((kind = (this.typeCode >> 4) & 63) > 1 && kind < 45) {
            return 1;
        }
        return 0;
    }

    /**
     * With a trigger of 0 or more, passes the trigger to the actor's script and returns the
     * runner's answer. With a negative trigger, it runs one tick: timers, popups and projectile,
     * the frame clock, the handler for state[10], the input hook and the reset countdown. A tick
     * returns true only when a kind-1 walk is stopped by a frameless actor or by a blocker's
     * script, or when isBlocked asks for it.
     */
    final boolean update(int trigger, int input) {
        int kind = (this.typeCode >> 4) & 63;
        if (trigger >= 0) {
            // An actor with frames and a kind of 0 or below never runs scripts; frameless actors
            // of any kind can.
            if (kind <= 0 && this.frames != null) {
                return false;
            }
            if (this.state[8] > 0) {
                return this.world.scriptRunner.runScript(this.world.scripts[this.state[8]], trigger, this.world.levelFlag(-1, this.state[8], 0, false), this.world.levelFlag(-1, 0, 0, false), this.world.scriptLines[this.state[8]], this);
            }
            // With no script id, the default script runs with level flag 1 in place of the
            // per-script flag.
            return this.world.scriptRunner.runScript(defaultScript, trigger, 1, this.world.levelFlag(-1, 0, 0, false), this.world.scriptLines[0], this);
        }
        boolean changed = false;
        int cycleDone = 0;
        // Frameless or row-less actors skip the clock entirely, so cycleDone stays 0 and their
        // action never completes.
        if (this.state[7] >= 0 && this.frames != null) {
            this.tickCount++;
            this.tickCount %= 126;
            // The low bits of typeCode give the delay only for kind 50. Every other kind replaces
            // it below with state[21] * speedScale.
            int delay = this.typeCode & 15;
            if (kind != 50) {
                if (this.state[43] > 0) {
                    this.state[43]--;
                    if (this.state[45] == 4 && this.state[43] == 3) {
                        this.world.canvas.shakeTime = 3;
                        this.world.canvas.shakeMask = 0;
                    }
                }
                if (this.state[47] > 0) {
                    this.state[47]--;
                }
                if (this.state[48] > 0) {
                    this.state[48]--;
                }
                // Timers 8 to 13 tick on even world counters, so 80 lasts about 160 ticks. Timer 8
                // halves the animation delay and timer 10 doubles it, reapplied each tick from the
                // base in state[31]: base 4 becomes 2 or 8, and the base returns when the timer
                // runs out.
                if (this.world.counters[0] % 2 == 0) {
                    for (int n = 0; n < 6; n++) {
                        if (this.statusTimers[n + 8] > 0) {
                            if (n == 0) {
                                this.state[21] = (byte) (this.state[31] / 2);
                                this.state[22] = this.state[32];
                            } else if (n == 2) {
                                this.state[21] = (byte) (this.state[31] << 1);
                                this.state[22] = this.state[32];
                            }
                            this.statusTimers[n + 8]--;
                            if (this.statusTimers[n + 8] <= 0) {
                                this.state[21] = this.state[31];
                                this.state[22] = this.state[32];
                            }
                        }
                    }
                    // The projectile also moves only on even counters.
                    updateProjectile();
                }
                // Remaining ticks are lowered first and finished entries removed afterwards. The
                // n-- re-checks the slot that the next entry shifts into.
                if (this.popups != null && this.popups.size() != 0) {
                    for (int n = 0; n < this.popups.size(); n++) {
                        short[] popup;
                        if ((popup = (short[]) this.popups.elementAt(n))[1] > 0) {
                            popup[1]--;
                        }
                    }
                    for (int n = 0; n < this.popups.size(); n++) {
                        if (((short[]) this.popups.elementAt(n))[1] <= 0) {
                            this.popups.removeElementAt(n--);
                        }
                    }
                }
                delay = this.state[21] * this.speedScale;
            }
            // A frame advances when the delay is below 2, or when tickCount reaches a multiple of
            // it. With delay 3 that is every third call, since tickCount restarts at 0 after each
            // advance.
            if (delay < 2 || this.tickCount % delay == 0) {
                this.tickCount = 0;
                int frameCount = this.frames[this.state[7]].length;
                // An overlay longer than the body row sets the cycle length. Frames past the end
                // of the body row are not decoded, and draw clamps the index.
                if (this.overlay != null && frameCount < this.overlay.length) {
                    frameCount = this.overlay.length;
                }
                if (this.state[6] + 1 < frameCount) {
                    this.state[6]++;
                    if (this.overlay != null && this.state[6] == (this.overlay.length << 1) / 3) {
                    }
                } else if (!this.world.ready) {
                    this.state[6] = 0;
                    cycleDone = 1;
                } else {
                    this.finished = true;
                }
                // Each advanced frame reloads speedScale from the frame data.
                if (this.state[6] < this.frames[this.state[7]].length) {
                    decodeFrame(this.state[7], this.state[6], 0);
                }
                // A frame advance sets bit 1 of world.dirtyFlags and marks the tick as changed;
                // many handlers below reset changed to false.
                this.world.dirtyFlags |= 1;
                changed = true;
            }
        }
        // a plain break leaves the switch and falls back to the idle action below
        stateBlock: {
            // Most handlers react to cycleDone, which is 1 only on the tick the row wrapped, and
            // chain into their next action with setAction.
            switch (this.state[10]) {
                case 0:
                    // state[4] drops by one per tick while idle or in action 7 and stops at 0.
                    if (this.state[4] > 0) {
                        this.state[4]--;
                    }
                    if (cycleDone != 0) {
                        // Kind 9 in phase 0 moves to phase 1 at the end of its first idle cycle
                        // and goes back through idle, which now picks row 0.
                        if (kind == 9 && this.phase == 0) {
                            this.phase = 1;
                            break;
                        }
                        // Actors of kind above 1 report the finished idle cycle to the script
                        // runner.
                        if (kind > 1) {
                            this.scriptRunner.updateActor(this, 0, 0, kind);
                        }
                        this.finished = true;
                    }
                    break stateBlock;
                case 1:
                    if (this.frames != null) {
                        byte moveFlags = 0;
                        byte[] dirs = new byte[5];
                        short[] dest = new short[2];
                        int blocked = 0;
                        // Walking follows waypoints first. Only when the queue is empty do kinds
                        // above 1 head for the cell in state[27] and state[28].
                        if (this.waypoints != null && this.waypoints.size() > 0) {
                            byte[] waypoint = (byte[]) this.waypoints.firstElement();
                            this.world.mapToScreen(waypoint[0], waypoint[1], dest);
                            // The arrival tolerance equals the step size state[22], so a waypoint
                            // is dropped once a single step could reach it.
                            if (Math.abs(this.attributes[0] - dest[0]) <= this.state[22] && Math.abs(this.attributes[1] - dest[1]) <= this.state[22]) {
                                this.waypoints.removeElement(waypoint);
                            } else {
                                computeDirection(dirs, dest[0], dest[1]);
                                this.state[9] = dirs[0];
                                // Rows 4 + facing and 28 + facing both keep the facing as state[7]
                                // % 4. Facing 2 gives 6 or 30, and either one mod 4 is 2.
                                if (this.retreating) {
                                    this.state[7] = (byte) (dirs[4] + 28);
                                } else {
                                    this.state[7] = (byte) (dirs[4] + 4);
                                }
                                this.state[11] = (byte) (this.state[7] % 4);
                                this.world.scriptRunner.checkStuck(this);
                            }
                            // An emptied queue ends the walk for kind 1, in action 12 after a
                            // retreat and idle otherwise. moveFlags 1 tells the script the goal
                            // was reached, and state[40] is cleared.
                            if (this.waypoints.size() == 0) {
                                if (kind == 1) {
                                    if (this.retreating) {
                                        this.retreating = false;
                                        setAction(this.state[9], this.state[11], 12);
                                    } else {
                                        setAction(this.state[9] % 4, this.state[11], 0);
                                    }
                                }
                                moveFlags = 1;
                                this.state[40] = 0;
                            }
                        } else if (kind > 1) {
                            // With no target cell, the actor idles, the script is told with flags
                            // 1, and the tick ends early without moving, calling the input hook or
                            // running the reset countdown.
                            if (this.state[27] == -1 || this.state[28] == -1) {
                                setAction(this.state[9] % 4, this.state[11], 0);
                                this.scriptRunner.updateActor(this, 1, 1, kind);
                                this.world.dirtyFlags |= 2;
                                return false;
                            }
                            this.world.mapToScreen(this.state[27], this.state[28], dest);
                            // Reaching the target cell clears it to -1, so the next tick takes the
                            // idle branch above.
                            if (Math.abs(this.attributes[0] - dest[0]) <= this.state[22] && Math.abs(this.attributes[1] - dest[1]) <= this.state[22]) {
                                if (kind > 1) {
                                    this.state[27] = -1;
                                    this.state[28] = -1;
                                    moveFlags = 1;
                                    this.state[40] = 0;
                                }
                            } else {
                                computeDirection(dirs, dest[0], dest[1]);
                                this.state[9] = dirs[0];
                                this.state[7] = (byte) (dirs[4] + 4);
                                this.state[11] = (byte) (this.state[7] % 4);
                                this.world.scriptRunner.checkStuck(this);
                            }
                        }
                        short[] cell;
                        // The next position is one step of state[22] pixels in direction state[9]
                        // from the current pixel position.
                        short nextX = (cell = this.world.stepFrom(this.attributes[0], this.attributes[1], this.state[22], this.state[9]))[0];
                        short nextY = cell[1];
                        Actor blocker = null;
                        // Collisions are checked only when no waypoints remain, so waypoint paths
                        // pass through other actors.
                        if (this.waypoints == null || this.waypoints.size() <= 0) {
                            blocker = this.world.findSpriteAt(nextX, nextY, this, true, null, 3);
                        }
                        if (blocker != null && blocker != this) {
                            // For kind 1, walking into a frameless actor, or into one whose script
                            // answers trigger 4 with true, ends the tick with true.
                            if (kind == 1) {
                                if (blocker.frames == null) {
                                    return true;
                                }
                                if (blocker.update(4, 0)) {
                                    return true;
                                }
                            } else if (blocker.frames != null) {
                                // Other walkers stopped by an actor with frames report moveFlags
                                // with bit 2 set and skip the even-frame report below.
                                moveFlags |= 2;
                                blocked = 1;
                                this.scriptRunner.updateActor(this, 1, moveFlags, kind);
                            }
                            // A frameless blocker does not stop walkers of other kinds; clearing
                            // it lets the move below go ahead.
                            if (blocker.frames == null) {
                                blocker = null;
                            }
                        } else if (blocker != null) {
                            if (kind > 1) {
                                moveFlags |= 2;
                                blocked = 1;
                                this.scriptRunner.updateActor(this, 1, moveFlags, kind);
                            } else if (this.world.player.pushDirection >= 0) {
                                moveToward(this.state[22] / 2, this.world.player.pushDirection);
                                this.world.player.pushDirection = -1;
                            }
                        }
                        // The pixel position moves first, and the cell in state[0..1] is derived
                        // again from it.
                        if (blocker == null) {
                            this.attributes[0] = nextX;
                            this.attributes[1] = nextY;
                            short[] pos = this.world.screenToMap(this.attributes[0], this.attributes[1], null, true);
                            this.state[0] = (byte) pos[0];
                            this.state[1] = (byte) pos[1];
                            this.world.dirtyFlags |= 2;
                        }
                        if (kind > 1) {
                            // The camera follows a walker of kind above 1 only while pathPending
                            // and world.busy are both set.
                            if (this.pathPending && this.world.busy) {
                                this.world.canvas.moveCamera(this);
                            }
                            // Unblocked walkers report to the script on even frames only.
                            if (this.state[6] % 2 == 0 && blocked == 0) {
                                this.scriptRunner.updateActor(this, 1, moveFlags, kind);
                            }
                        }
                    }
                    break stateBlock;
                case 2:
                    changed = false;
                    // Repeats action 2 while world.player.gathersLeft is positive, each cycle
                    // using one and granting one random item. At 0 it falls back to idle.
                    if (cycleDone != 0) {
                        if (this.world.player.gathersLeft <= 0) {
                            break;
                        }
                        this.world.player.gathersLeft--;
                        this.world.player.grantRandomItem();
                        setAction(this.state[9], this.state[11], 2);
                    }
                    break stateBlock;
                case 3:
                    changed = false;
                    // decodeFrame part 1 returns 2 when the frame carries a hit box, so bit 1
                    // marks an active hit frame; frame 0 never attacks.
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        // The hit is applied only on the tick right after a frame advance, so each
                        // active frame hits once. With a delay below 2 it hits every tick.
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 3, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        if (kind > 1) {
                            this.scriptRunner.updateActor(this, 3, 0, kind);
                        } else {
                            // For kinds 1 and below, rows 44 to 47 end the chain: bonusPending is
                            // cleared and state[12] is set to 4.
                            if (this.state[7] >= 44 && this.state[7] <= 47) {
                                this.world.player.bonusPending = false;
                                this.state[12] = 4;
                            }
                            // Another swing follows when state[12] is non-zero and no bonus is
                            // pending; otherwise the actor idles.
                            if (this.state[12] != 0 && !this.world.player.bonusPending) {
                                setAction(this.state[9], this.state[11], 3);
                            } else {
                                setAction(this.state[9], this.state[11], 0);
                            }
                        }
                        this.finished = true;
                    }
                    break stateBlock;
                case 4:
                    if (cycleDone != 0 && kind > 1) {
                        this.scriptRunner.updateActor(this, 4, 0, kind);
                    }
                    break stateBlock;
                case 5:
                    changed = false;
                    // state[46] is the death icon countdown, which the hurt handler sets to 4
                    // before moving the actor here.
                    this.state[46]--;
                    if (cycleDone != 0) {
                        // With state[13] at 1 the frame holds at 4. The actor is then deactivated
                        // and its status timers 9 and 11 cleared.
                        if (this.state[13] == 1) {
                            this.state[6] = 4;
                        }
                        this.statusTimers[9] = 0;
                        this.statusTimers[11] = 0;
                        deactivate();
                        // Rewards and bookkeeping run only outside scripted scenes and when
                        // state[13] is not 1: a loot drop, then experience from attributes[14] to
                        // the player.
                        if (this.state[13] != 1 && !this.world.scriptedScene) {
                            this.eventManager.dropLoot(this);
                            short exp = this.attributes[14];
                            this.world.player.addExp(exp, false);
                            // Each case lowers a counter that an action in this class raises. Kind
                            // 11 lowers the player's scrollCount from action 13. Kind 12 frees a
                            // slot on the first kind-9 actor with one. Kind 13 frees a slot on a
                            // kind-12 actor holding exactly one. Kinds 14 to 16 clear the shared
                            // linkedIds entry. Kind 23 clears the groupId of kind 20 and 31
                            // actors.
                            switch ((this.typeCode >> 4) & 63) {
                                case 11:
                                    this.world.player.scrollCount--;
                                    break;
                                case 12:
                                    for (int n = 0; n < this.world.spriteList.size(); n++) {
                                        Actor other;
                                        if (((other = (Actor) this.world.spriteList.elementAt(n)).typeCode >> 4 & 63) == 9 && other.summonCount > 0) {
                                            other.summonCount--;
                                            break;
                                        }
                                    }
                                    break;
                                case 13:
                                    for (int n = 0; n < this.world.spriteList.size(); n++) {
                                        Actor other;
                                        if (((other = (Actor) this.world.spriteList.elementAt(n)).typeCode >> 4 & 63) == 12 && other.summonCount == 1) {
                                            other.summonCount--;
                                            break;
                                        }
                                    }
                                    break;
                                case 14:
                                case 15:
                                case 16:
                                    for (int n = 0; n < this.world.spriteList.size(); n++) {
                                        Actor other;
                                        if (((other = (Actor) this.world.spriteList.elementAt(n)).typeCode >> 4 & 63) == 18) {
                                            for (int link = 0; link < 3; link++) {
                                                if (this.linkedIds[link] != 0 && this.linkedIds[link] == other.linkedIds[link]) {
                                                    this.linkedIds[link] = 0;
                                                    other.linkedIds[link] = 0;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 23:
                                    for (int n = 0; n < this.world.spriteList.size(); n++) {
                                        Actor other;
                                        if ((((other = (Actor) this.world.spriteList.elementAt(n)).typeCode >> 4 & 63) == 20
                                                || (other.typeCode >> 4 & 63) == 31) && other.groupId == this.groupId) {
                                            other.groupId = 0;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            this.state[46] = 0;
                            // Kill tallies feed checkAchievement. Kinds 2 and 4 to 7, 20 and 31,
                            // and 12 and 13 each have their own counter, and every kill outside
                            // level 139 adds to normalKills.
                            if (((this.typeCode >> 4) & 63) == 2 || ((this.typeCode >> 4) & 63) == 6 || ((this.typeCode >> 4) & 63) == 7
                                    || ((this.typeCode >> 4) & 63) == 4 || ((this.typeCode >> 4) & 63) == 5) {
                                this.world.orcKills++;
                                this.world.checkAchievement(0, true);
                            }
                            if (((this.typeCode >> 4) & 63) == 20 || ((this.typeCode >> 4) & 63) == 31) {
                                this.world.undeadKills++;
                                this.world.checkAchievement(1, true);
                            }
                            if (((this.typeCode >> 4) & 63) == 12 || ((this.typeCode >> 4) & 63) == 13) {
                                this.world.skeletonKills++;
                                this.world.checkAchievement(2, true);
                            }
                            if (this.world.levelId != 139) {
                                this.world.normalKills++;
                            }
                            this.world.checkAchievement(4, true);
                        }
                        this.finished = true;
                    }
                    break stateBlock;
                case 6:
                    changed = false;
                    if (cycleDone != 0) {
                        // The cast lands at the end of the row: the effect id comes from
                        // skillData[state[44]][3] and spawns at the actor's position in direction
                        // state[9]. A positive state[42] then holds the actor in action 9.
                        this.eventManager.spawnEffect(this.attributes[0], this.attributes[1], this.state[9], this.skillData[this.state[44]][3], this.state[44], this);
                        if (this.state[42] > 0) {
                            setAction(this.state[9], this.state[11], 9);
                        } else {
                            setAction(this.state[9], this.state[11], 0);
                        }
                    }
                    break stateBlock;
                case 7:
                    if (this.state[4] > 0) {
                        this.state[4]--;
                    }
                    if (cycleDone != 0 && kind > 1) {
                        this.scriptRunner.updateActor(this, 7, 0, kind);
                    }
                    break stateBlock;
                case 8:
                    changed = false;
                    // Knockback is applied once, on the first tick after an advance past frame 0
                    // and before the row ends.
                    if (this.state[6] != 0 && cycleDone == 0 && this.tickCount == 0) {
                        switch (kind) {
                            case 10:
                                this.knockback = 0;
                                // Kind 10 cancels knockback. Below 30% of max hit points it heals
                                // through actions 34, 65 and 66, once per load; with max 1000 this
                                // starts below 300.
                                if (this.hitPoints[0] < this.hitPoints[1] * 3 / 10 && bossHealed == 0) {
                                    setAction(this.state[9], this.state[11], 34);
                                    bossHealed = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        // knockback after being hit
                        if (this.knockback > 0) {
                            // Strength 1 pushes five steps of 10 pixels and strength 2 five steps
                            // of 5. Strength 3 pushes five steps of 5 back plus five of 5 to a
                            // side. A blocked step is skipped, so the total slide can be shorter.
                            switch (this.knockback) {
                                case 1:
                                    for (int n = 0; n < 5; n++) {
                                        moveToward(10, this.knockbackDirection);
                                    }
                                    break;
                                case 2:
                                    for (int n = 0; n < 5; n++) {
                                        moveToward(5, this.knockbackDirection);
                                    }
                                    break;
                                case 3:
                                    {
                                        // The sideways direction is perpendicular to the push, and
                                        // a roll below 5 picks which side.
                                        int roll = this.world.randomInt(10);
                                        for (int n = 0; n < 5; n++) {
                                            moveToward(5, this.knockbackDirection);
                                        }
                                        switch (this.knockbackDirection) {
                                            case 0:
                                            case 2:
                                                for (int n = 0; n < 5; n++) {
                                                    moveToward(5, roll < 5 ? 1 : 3);
                                                }
                                                break;
                                            case 1:
                                            case 3:
                                                for (int n = 0; n < 5; n++) {
                                                    moveToward(5, roll < 5 ? 0 : 2);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            this.knockback = 0;
                        }
                    }
                    if (cycleDone != 0) {
                        // At the end of the row, zero hit points lead to action 5. Kind 1 on
                        // levels 42 to 44 and kind 8 on level 45 are refilled instead, and kind 11
                        // sets world.player's statusTimers[13] to 1.
                        if (this.hitPoints[0] <= 0) {
                            this.hitPoints[0] = 0;
                            switch (kind) {
                                case 1:
                                    if (this.world.levelId >= 42 && this.world.levelId <= 44 && this.hitPoints[0] == 0) {
                                        this.hitPoints[0] = this.hitPoints[1];
                                    }
                                    break;
                                case 8:
                                    if (this.world.levelId == 45 && this.hitPoints[0] == 0) {
                                        this.hitPoints[0] = this.hitPoints[1];
                                    }
                                    break;
                                case 11:
                                    this.world.player.statusTimers[13] = 1;
                                    break;
                                default:
                                    break;
                            }
                            // state[46] starts the four-step death icon before action 5 runs.
                            if (this.hitPoints[0] == 0) {
                                this.state[46] = 4;
                                setAction(this.state[9], this.state[11], 5);
                            }
                        } else if (this.statusTimers[9] <= 0) {
                            if (kind == 1 && EventManager.mounted) {
                                setAction(this.state[9], this.state[11], 12);
                            } else {
                                setAction(this.state[9], this.state[11], 0);
                            }
                            if (kind > 1) {
                                this.scriptRunner.updateActor(this, 8, 0, kind);
                            }
                        } else if (kind == 1 && EventManager.mounted) {
                            setAction(this.state[9], this.state[11], 12);
                        } else {
                            setAction(this.state[9], this.state[11], 0);
                        }
                        this.finished = true;
                    }
                    break stateBlock;
                case 9:
                    changed = false;
                    // Action 9 holds until a cycle ends with state[42] at 0 or below. attackNearby
                    // clears state[42] when it hurts or downs a target.
                    if (cycleDone != 0 && this.state[42] <= 0) {
                        break;
                    }
                    break stateBlock;
                case 10:
                    changed = false;
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 11:
                    // Action 11 marks the tick as changed, so the input hook sees it.
                    changed = true;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 11, 0);
                        }
                    }
                    if (isBlocked(kind)) {
                        return true;
                    }
                    break stateBlock;
                case 12:
                    changed = false;
                    break stateBlock;
                case 13:
                    changed = false;
                    if (cycleDone != 0) {
                        // Spawns a unit at the actor's cell and raises world.player.scrollCount,
                        // which a kind-11 defeat lowers again.
                        this.world.eventManager.addUnit(11, 5, 5, this.state[0], this.state[1], 15, 2, 0);
                        this.world.player.scrollCount++;
                        break;
                    }
                    break stateBlock;
                case 14:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 14, 0);
                        }
                    }
                    // Action 14 ends in action 5, the same action that defeated actors go through.
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 5);
                    }
                    break stateBlock;
                case 15:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        // During hit frames the actor moves 10 pixels in direction state[9] on
                        // every tick, not only on frame advances.
                        moveToward(10, this.state[9]);
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 15, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 16:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        moveToward(10, this.state[9]);
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 16, 0);
                        }
                        if (kind != 1) {
                            this.world.canvas.shakeMask = 1;
                            this.world.canvas.shakeTime = 10;
                        }
                        // When a kind-1 lunge connects, it sets canvas.hold, saves the position in
                        // attributes[22..23], and zeroes the delay so that action 17 plays one
                        // frame per tick.
                        if (this.hasHit && kind == 1) {
                            this.state[21] = 0;
                            this.world.canvas.hold = true;
                            this.attributes[22] = this.attributes[0];
                            this.attributes[23] = this.attributes[1];
                            setAction(this.state[9], this.state[11], 17);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 17:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 17, 0);
                        }
                    }
                    // Action 17 releases canvas.hold and restores the base delay before falling
                    // back to idle.
                    if (cycleDone != 0) {
                        this.world.canvas.hold = false;
                        this.state[21] = this.state[31];
                        break;
                    }
                    break stateBlock;
                case 18:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 18, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 19:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 19, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 20:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 20, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 21:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 21, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 22:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 22, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 23:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 23, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 24:
                    changed = false;
                    // At the end of the row, world.player's energy is filled by 100 up to
                    // gainEnergy's cap, then the actor idles.
                    if (cycleDone != 0) {
                        ((Actor) this.world.player).gainEnergy((short) 0, true);
                        break;
                    }
                    break stateBlock;
                case 25:
                    changed = false;
                    if (cycleDone != 0) {
                        // Actors other than kind 1 use skill slot 2 here; kind 1 uses whatever
                        // state[44] holds.
                        if (kind != 1) {
                            this.state[44] = 2;
                        }
                        this.eventManager.spawnEffect(this.attributes[0], this.attributes[1], 0, this.skillData[this.state[44]][3], this.state[44], this);
                        break;
                    }
                    break stateBlock;
                case 26:
                    {
                        changed = false;
                        int frameDelay;
                        // On each frame advance past frame 0, every susceptible actor of the other
                        // side within 30 cells on both axes is pushed 30 pixels away on each axis
                        // where it differs. It is also sent to idle unless its row is 0.
                        if (this.state[6] != 0 && ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0)) {
                            // push nearby opponents away
                            for (int n = 0; n < this.world.sortedSprites.size(); n++) {
                                Actor other;
                                if (Math.abs((other = (Actor) this.world.sortedSprites.elementAt(n)).state[0] - this.state[0]) < 30
                                        && Math.abs(other.state[1] - this.state[1]) < 30 && team() != other.team() && isSusceptible(other)) {
                                    if (other.state[7] != 0) {
                                        other.setAction(other.state[9], other.state[11], 0);
                                    }
                                    if (other.state[0] - this.state[0] < 0) {
                                        other.moveToward(30, 3);
                                    } else if (other.state[0] - this.state[0] > 0) {
                                        other.moveToward(30, 1);
                                    }
                                    if (other.state[1] - this.state[1] < 0) {
                                        other.moveToward(30, 2);
                                    } else if (other.state[1] - this.state[1] > 0) {
                                        other.moveToward(30, 0);
                                    }
                                }
                            }
                        }
                        // The push ends in action 76, whose handler attacks on hit frames.
                        if (cycleDone != 0) {
                            setAction(this.state[9], this.state[11], 76);
                        }
                        break stateBlock;
                    }
                case 27:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 27, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 28:
                    changed = false;
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 29:
                    changed = false;
                    // While blockTime is positive, the actor re-enters action 29 every tick, and
                    // it keeps its frame because setAction does not restart that action.
                    blocking = true;
                    if (this.blockTime > 0) {
                        setAction(this.state[9], this.state[11], 29);
                        break stateBlock;
                    }
                    blocking = false;
                    break;
                case 30:
                    changed = false;
                    // Kind 1 leaves block recoil at once when blockTime is 0. Otherwise, at the
                    // end of the row it returns to action 29 while blockCharges remain.
                    if (kind == 1 && this.blockTime == 0) {
                        blocking = false;
                        setAction(this.state[9], this.state[11], 0);
                    }
                    if (cycleDone != 0) {
                        if (this.blockCharges == 0) {
                            blocking = false;
                            break;
                        }
                        setAction(this.state[9], this.state[11], 29);
                    }
                    break stateBlock;
                case 31:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            // targetMode 2 skips the aggressive filter, so this attack hits
                            // aggressive and non-aggressive targets alike. The other handlers pass
                            // 0 and reach only non-aggressive ones.
                            attackNearby(hitRect, 31, 2);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 32:
                    changed = false;
                    if (cycleDone != 0) {
                        // At the end of the row, a shot starts 5 pixels above the actor, aimed at
                        // the player's position at that moment. It keeps flying while the actor
                        // idles.
                        this.projectileX = this.attributes[0];
                        this.projectileY = (short) (this.attributes[1] - 5);
                        this.targetX = this.world.player.attributes[0];
                        this.targetY = this.world.player.attributes[1];
                        this.projectileFlying = true;
                        break;
                    }
                    break stateBlock;
                case 33:
                    changed = false;
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 78);
                    }
                    break stateBlock;
                case 34:
                    changed = false;
                    if (cycleDone != 0) {
                        // Actions 34, 65 and 66 run in sequence, and 66 refills hit points when
                        // its row ends.
                        setAction(this.state[9], this.state[11], 65);
                    }
                    break stateBlock;
                case 35:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        // Actions 35, 76 and 78 attack on every tick of a hit frame, with no
                        // frame-advance gate.
                        attackNearby(hitRect, 35, 0);
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 36:
                    changed = false;
                    if (cycleDone != 0) {
                        // At the end of the row, drops effect 34 on the player's position.
                        this.eventManager.spawnEffect(this.world.player.attributes[0], this.world.player.attributes[1], 0, 34, this.state[44], this);
                        break;
                    }
                    break stateBlock;
                case 37:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 37, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        if (kind <= 1) {
                            // Kind 1 and below chain another action 37 under the same rule as
                            // action 3, and otherwise return to action 12.
                            if (this.state[12] != 0 && !this.world.player.bonusPending) {
                                setAction(this.state[9], this.state[11], 37);
                            } else {
                                setAction(this.state[9], this.state[11], 12);
                            }
                        }
                        this.finished = true;
                    }
                    break stateBlock;
                case 38:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 38, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 39:
                    changed = false;
                    // state[44] is set to 22 before the effect with the same id is spawned in
                    // direction state[9].
                    this.state[44] = 22;
                    if (cycleDone != 0) {
                        this.eventManager.spawnEffect(this.attributes[0], this.attributes[1], this.state[9], 22, this.state[44], this);
                        break;
                    }
                    break stateBlock;
                case 40:
                    changed = false;
                    if (cycleDone != 0) {
                        // Summons at the actor's cell and counts the summon in summonCount.
                        this.world.eventManager.addUnit(13, 6, 6, this.state[0], this.state[1], 3, 1, 0);
                        this.summonCount++;
                        break;
                    }
                    break stateBlock;
                case 41:
                    changed = false;
                    if (cycleDone != 0) {
                        this.eventManager.spawnEffect(this.world.player.attributes[0], this.world.player.attributes[1], 0, 3, this.state[44], this);
                        break;
                    }
                    break stateBlock;
                case 42:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 42, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 43:
                    changed = false;
                    if (cycleDone != 0) {
                        this.world.eventManager.addUnit(12, 7, 7, this.state[0], this.state[1], 2, 1, 0);
                        this.summonCount++;
                        break;
                    }
                    break stateBlock;
                case 44:
                    changed = false;
                    if (cycleDone != 0) {
                        spawnCounter++;
                        int roll;
                        // Spawns one of three unit types, picked by randomInt(10): below 3, below
                        // 6, or otherwise. Each gets the next spawnCounter value.
                        if ((roll = this.world.randomInt(10)) < 3) {
                            this.world.eventManager.addUnit(14, 8, 8, this.state[0], this.state[1], 16, 1, spawnCounter);
                        } else if (roll < 6) {
                            this.world.eventManager.addUnit(15, 9, 9, this.state[0], this.state[1], 17, 1, spawnCounter);
                        } else {
                            this.world.eventManager.addUnit(16, 10, 10, this.state[0], this.state[1], 18, 1, spawnCounter);
                        }
                        // The id goes into the first free linkedIds slot; if all three are in use
                        // it is not recorded.
                        for (int n = 0; n < 3; n++) {
                            if (this.linkedIds[n] == 0) {
                                this.linkedIds[n] = spawnCounter;
                                break;
                            }
                        }
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 45:
                    changed = false;
                    if (cycleDone != 0) {
                        this.projectileX = this.attributes[0];
                        this.projectileY = (short) (this.attributes[1] - 5);
                        this.targetX = this.world.player.attributes[0];
                        this.targetY = this.world.player.attributes[1];
                        this.projectileFlying = true;
                        break;
                    }
                    break stateBlock;
                case 46:
                    changed = false;
                    if (cycleDone != 0) {
                        // The new summonCounter value goes to addUnit and into groupId, so a later
                        // kind-23 defeat can find actors that share it.
                        summonCounter++;
                        this.world.eventManager.addUnit(23, 11, 11, this.state[0], this.state[1], 9, 0, summonCounter);
                        this.groupId = summonCounter;
                        break;
                    }
                    break stateBlock;
                case 57:
                    changed = false;
                    break stateBlock;
                case 58:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        int frameDelay;
                        if ((frameDelay = this.state[21] * this.speedScale) < 2 || this.tickCount % frameDelay == 0) {
                            attackNearby(hitRect, 58, 0);
                        }
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 64:
                    changed = false;
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 65:
                    changed = false;
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 66);
                    }
                    break stateBlock;
                case 66:
                    changed = false;
                    if (cycleDone != 0) {
                        // Refills hit points to the max, completing the heal chain started by
                        // action 34, then idles.
                        this.hitPoints[0] = this.hitPoints[1];
                        break;
                    }
                    break stateBlock;
                case 69:
                    changed = false;
                    if (cycleDone != 0) {
                        // Opens a dodge window for attackNearby: 400 for kind 1, 500 for others.
                        if (kind == 1) {
                            this.heroDodgeTime = 400;
                        } else {
                            this.monsterDodgeTime = 500;
                        }
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 76:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        attackNearby(hitRect, 76, 0);
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                case 78:
                    changed = false;
                    if (this.state[6] != 0 && (decodeFrame(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
                        short[] hitRect = new short[4];
                        hitRect[0] = (short) (this.hitBox[0] + this.attributes[0]);
                        hitRect[1] = (short) (this.hitBox[1] + this.attributes[1]);
                        hitRect[2] = (short) (this.hitBox[2] + this.attributes[0]);
                        hitRect[3] = (short) (this.hitBox[3] + this.attributes[1]);
                        attackNearby(hitRect, 78, 0);
                    }
                    if (cycleDone != 0) {
                        setAction(this.state[9], this.state[11], 0);
                    }
                    break stateBlock;
                default:
                    break stateBlock;
            }
            // Only plain breaks reach this line; each action that finished without chaining ends
            // here in idle.
            setAction(this.state[9], this.state[11], 0);
        }
        // Input goes to onEvent only when state[13] is 1, no scripted scene is running and
        // statusTimers[9] is not positive.
        if (this.state[13] == 1 && !this.world.scriptedScene && this.statusTimers[9] <= 0) {
            onEvent(input, changed);
        }
        // A positive attributes[2] drops by one per tick and calls reset when it reaches 0.
        if (this.attributes[2] > 0) {
            this.attributes[2]--;
            if (this.attributes[2] <= 0) {
                reset();
            }
        }
        return false;
    }

    /**
     * Adds energy to attributes[20] of the instance it is called on, scaled by the damage and
     * world.player's level; fill sets the gain to 100. The cap depends on purchaseStates[0]: 100
     * when it is 0, 200 otherwise.
     */
    private void gainEnergy(short damage, boolean fill) {
        // The base gain is 4 plus damage divided by six times (player level + 1). Damage 120 at
        // level 9 gives 4 + 120 / 60 = 6.
        short gain = (short) (4 + damage / ((this.world.player.state[5] + 1) * 6));
        // Skill 10 at level L adds one point when randomInt(100) is below 2L + 5; at level 3 that
        // threshold is 11.
        if (this.world.player.skillData[10][1] > 0) {
            byte chance = (byte) ((this.world.player.skillData[10][1] << 1) + 5);
            if (this.world.randomInt(100) < chance) {
                gain++;
            }
        }
        // purchaseStates[0] at 2 doubles the gain before the cap applies.
        if (this.world.engine.purchaseStates[0] == 2) {
            gain <<= 1;
        }
        if (fill) {
            gain = 100;
        }
        this.attributes[20] += gain;
        if (this.world.engine.purchaseStates[0] == 0) {
            if (this.attributes[20] >= 100) {
                this.attributes[20] = 100;
                return;
            }
        } else if (this.attributes[20] >= 200) {
            this.attributes[20] = 200;
        }
    }

    /**
     * Hits every actor in sortedSprites that passes the filter and overlaps area. It rolls for a
     * critical, puts the damage in the target's attributes[13], applies the modifiers for the
     * acting action, then lets the target dodge or block before hit points drop and a popup is
     * queued. skill is the attacker's action id, and targetMode selects by the aggressive flag.
     */
    private void attackNearby(short[] area, int skill, int targetMode) {
        byte[] dirs = new byte[5];
        for (int n = 0; n < this.world.sortedSprites.size(); n++) {
            int kind = (this.typeCode >> 4) & 63;
            Actor target;
            // Targets must be active, on the other side, overlapping area and not in one of the
            // listed actions. Non-player attackers also wait out world.player.invulnerableTime. An
            // attacker with hasHit skips targets already marked with its state[13].
            if (!(target = (Actor) this.world.sortedSprites.elementAt(n)).isInactive(true) && team() != target.team() && (kind == 1 || this.world.player.invulnerableTime <= 0)
                    && (!this.hasHit || target.state[41] != this.state[13]) && (targetMode != 0 || !target.aggressive) && (targetMode != 1 || target.aggressive) && target.state[10] != 17
                    && (target.state[10] != 16 || kind != 1) && target.state[10] != 31 && target.state[10] != 27 && target.state[10] != 28
                    && target.state[10] != 34 && target.state[10] != 65 && target.state[10] != 66 && target.state[10] != 13 && target.state[10] != 44
                    && target.state[10] != 40 && target.state[10] != 46 && target.state[10] != 43 && target.state[10] != 35 && target.state[10] != 26
                    && target.state[10] != 76 && target.state[10] != 32 && target.state[10] != 45 && target.state[10] != 33 && target.state[10] != 78
                    && target.overlapsRect(area)) {
                // damage scale in tenths: 10 normal, 20 critical
                int scale = 10;
                // A roll below critChance + attributes[8] / 20 + statusTimers[0] + critBonus
                // raises the damage scale to 20.
                int roll = this.world.randomInt(100);
                // Any hit, even one that is later dodged, ends the target's statusTimers[11].
                target.statusTimers[11] = 0;
                int critBonus = 0;
                // critBonus applies against non-player targets when world.player's equipment[0][4]
                // is a positive multiple of 3. A value of 6 gives (6 / 3 + 1) * 5 = 15.
                if (target != this.world.player && this.world.player.equipment[0][4] % 3 == 0 && this.world.player.equipment[0][4] > 0) {
                    critBonus = (this.world.player.equipment[0][4] / 3 + 1) * 5;
                }
                if (roll < this.critChance + this.attributes[8] / 20 + this.statusTimers[0] + critBonus) {
                    scale = 20;
                }
                if (kind == 1) {
                    // Kind 1 recomputes its range from weapon power w (attributes[21]) and s
                    // (attributes[7]): the low end is w/2 + w*s/1300 + s/3 and the high end w/2 +
                    // w + s/3. With w 40 and s 30 that is 30 to 70.
                    this.attributes[10] = (short) (this.attributes[21] / 2 + this.attributes[21] * this.attributes[7] / 1300 + this.attributes[7] / 3);
                    this.attributes[11] = (short) (this.attributes[21] / 2 + this.attributes[21] + this.attributes[7] / 3);
                    short base = (short) (this.attributes[10] + this.world.randomInt(this.attributes[11] - this.attributes[10] + 1));
                    // The target's attributes[12] cuts damage by that percentage, so base 50 with
                    // 20 leaves 40. The level of skill 3 then adds twice its level in percent.
                    target.attributes[13] = (short) (base - base * target.attributes[12] / 100);
                    target.attributes[13] = (short) (target.attributes[13] + (target.attributes[13] << 1) * this.world.player.skillData[3][1] / 100);
                    // A weapon value with remainder 1 adds (tier + 2) * 5 percent, where tier is
                    // the value / 3; a value of 4 gives 15%.
                    if (this.world.player.equipment[0][4] % 3 == 1) {
                        int tier = this.world.player.equipment[0][4] / 3;
                        target.attributes[13] += (short) (target.attributes[13] * (tier + 2) * 5 / 100);
                    }
                    // Each enabled achievement row adds twice its stored value in percent for the
                    // target kinds it covers; row 4 applies to every target.
                    if (this.world.achievementLevels[0][1] == 1 && ((target.typeCode >> 4 & 63) == 2
                            || (target.typeCode >> 4 & 63) >= 4 && (target.typeCode >> 4 & 63) <= 7 || (target.typeCode >> 4 & 63) == 22)) {
                        target.attributes[13] += (short) ((target.attributes[13] << 1) * this.world.achievementLevels[0][0] / 100);
                    }
                    if (this.world.achievementLevels[1][1] == 1 && ((target.typeCode >> 4 & 63) == 20 || (target.typeCode >> 4 & 63) == 31)) {
                        target.attributes[13] += (short) ((target.attributes[13] << 1) * this.world.achievementLevels[1][0] / 100);
                    }
                    if (this.world.achievementLevels[2][1] == 1 && ((target.typeCode >> 4 & 63) == 12 || (target.typeCode >> 4 & 63) == 13)) {
                        target.attributes[13] += (short) ((target.attributes[13] << 1) * this.world.achievementLevels[2][0] / 100);
                    }
                    if (this.world.achievementLevels[4][1] == 1) {
                        target.attributes[13] += (short) ((target.attributes[13] << 1) * this.world.achievementLevels[4][0] / 100);
                    }
                    // On level 139, player damage is multiplied by 200.
                    if (this.world.levelId == 139) {
                        target.attributes[13] *= 200;
                    }
                    // The scale is in tenths, so a critical doubles the damage: 40 becomes 80.
                    target.attributes[13] = (short) (target.attributes[13] * scale / 10);
                    if (target.attributes[13] < 0) {
                        target.attributes[13] = 0;
                    }
                } else {
                    // Monster damage is the base minus a fifth of the target's attributes[9], then
                    // reduced by (attributes[8] + attributes[12]) per mille. Base 100,
                    // attributes[9] 50 and a sum of 100 give 90 - 9 = 81. The level of skill 0
                    // then removes twice its level in percent.
                    short base = (short) (this.attributes[10] + this.world.randomInt(this.attributes[11] - this.attributes[10] + 1));
                    target.attributes[13] = (short) (base - target.attributes[9] / 5 - (base - target.attributes[9] / 5) * (target.attributes[8] + target.attributes[12]) / 1000);
                    target.attributes[13] = (short) (target.attributes[13] - (target.attributes[13] << 1) * this.world.player.skillData[0][1] / 100);
                    target.attributes[13] = (short) (target.attributes[13] * scale / 10);
                    if (target.attributes[13] < 0) {
                        target.attributes[13] = 0;
                    }
                }
                // Per-action overrides. Action 11 replaces damage with 100 plus randomInt(30).
                // Action 26 deals none, since its -1 is clamped to 0 later.
                switch (skill) {
                    case 11:
                        target.attributes[13] = (short) (100 + this.world.randomInt(30));
                        if (isSusceptible(target)) {
                            target.knockback = 3;
                            // state[7] - (state[7] / 4 << 2) is state[7] % 4 for non-negative
                            // rows, which is the attacker's facing; row 13 gives 1.
                            target.knockbackDirection = (byte) (this.state[7] - (this.state[7] / 4 << 2));
                        }
                        break;
                    case 14:
                        // Action 14 sets a status timer on the target, chosen by the attacker's
                        // kind. Kind 15 also resets world.player.struggleCount.
                        switch ((this.typeCode >> 4) & 63) {
                            case 11:
                            case 14:
                                target.statusTimers[13] = 80;
                                break;
                            case 15:
                                this.world.player.struggleCount = 0;
                                target.statusTimers[11] = 100;
                                break;
                            case 16:
                            case 23:
                                target.statusTimers[12] = 80;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 26:
                        target.attributes[13] = -1;
                        break;
                    case 35:
                        this.world.player.statusTimers[13] = 80;
                        // Action 35 deals 1.5 times the damage and sets world.player's
                        // statusTimers[13] to 80.
                        target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] / 2);
                        break;
                    case 37:
                        gainEnergy(target.attributes[13], false);
                        if (isSusceptible(target)) {
                            target.knockback = 2;
                            target.knockbackDirection = (byte) (this.state[7] - (this.state[7] / 4 << 2));
                        }
                        break;
                    case 38:
                        gainEnergy(target.attributes[13], false);
                        break;
                    case 42:
                        gainEnergy(target.attributes[13], false);
                        break;
                    case 76:
                        target.attributes[13] = (short) (target.attributes[13] / 2);
                        break;
                    case 78:
                        target.attributes[13] = (short) (target.attributes[13] / 2);
                        break;
                    default:
                        break;
                }
                // On a basic attack (action 3), kind 1 gains energy and knocks back with strength
                // 2, and kind 10 sets world.player's statusTimers[13]. Any attacker with
                // statusTimers[4] also heals that percent of the damage, up to its max.
                if (skill == 3) {
                    if (kind == 1) {
                        gainEnergy(target.attributes[13], false);
                        if (isSusceptible(target)) {
                            target.knockback = 2;
                            target.knockbackDirection = (byte) (this.state[7] - (this.state[7] / 4 << 2));
                        }
                    } else {
                        switch (kind) {
                            case 10:
                                this.world.player.statusTimers[13] = 80;
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.statusTimers[4] > 0) {
                        this.hitPoints[0] += target.attributes[13] * this.statusTimers[4] / 100;
                        if (this.hitPoints[0] > this.hitPoints[1]) {
                            this.hitPoints[0] = this.hitPoints[1];
                        }
                    }
                } else if (skill == 15) {
                    // Skill levels come from world.player's skillData. Action 15 deals (10 +
                    // level) / 20 of the damage, so level 4 gives 70%. Actions 15, 16 and 23 also
                    // set hasHit, so each target is struck once per action.
                    this.hasHit = true;
                    target.attributes[13] = (short) (target.attributes[13] * (10 + this.world.player.skillData[1][1]) / 20);
                } else if (skill == 16) {
                    this.hasHit = true;
                    target.attributes[13] = (short) (target.attributes[13] * (4 + this.world.player.skillData[5][1]) / 20);
                } else if (skill == 17) {
                    target.attributes[13] = (short) (target.attributes[13] * (4 + this.world.player.skillData[5][1]) / 20);
                } else if (skill == 18) {
                    target.attributes[13] = (short) (target.attributes[13] * (4 + this.world.player.skillData[8][1]) / 20);
                    if (isSusceptible(target)) {
                        target.statusTimers[9] = (byte) (2 + 3 * this.world.player.skillData[8][1]);
                    }
                } else if (skill == 19) {
                    // Actions 19 to 23 and 27 add damage in proportion to world.player's
                    // attributes[8] divided by 4000. The non-player branches of 19 to 22 use
                    // larger multipliers.
                    if (kind == 1) {
                        target.attributes[13] = (short) (target.attributes[13] * (10 + this.world.player.skillData[6][1]) / 20);
                        target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    } else {
                        target.attributes[13] = (short) (target.attributes[13] * (10 + this.world.player.skillData[6][1]) / 10);
                        target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    }
                } else if (skill == 20) {
                    if (kind == 1) {
                        target.attributes[13] = (short) (target.attributes[13] * (10 + this.world.player.skillData[7][1]) / 10);
                        target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    } else {
                        target.attributes[13] = (short) (target.attributes[13] * (10 + this.world.player.skillData[7][1]) / 10);
                        target.attributes[13] = (short) ((target.attributes[13] << 1) + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    }
                    // Action 20 sets the target's statusTimers[11] to 50 when randomInt(100) is
                    // below 20 plus twice the level. Action 22 does the same below 30 plus ten
                    // times the level.
                    if (this.world.randomInt(100) < 20 + (this.world.player.skillData[7][1] << 1) && isSusceptible(target)) {
                        target.statusTimers[11] = 50;
                    }
                } else if (skill == 21) {
                    if (kind == 1) {
                        target.attributes[13] = (short) (target.attributes[13] * (8 + this.world.player.skillData[11][1]) / 5);
                        target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    } else {
                        target.attributes[13] = (short) (target.attributes[13] * (8 + this.world.player.skillData[11][1]) / 2);
                        target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    }
                    if (isSusceptible(target)) {
                        if (kind == 1) {
                            target.knockbackDirection = (byte) (this.state[7] - 72);
                        } else {
                            target.knockbackDirection = (byte) (this.state[7] - 24);
                        }
                    }
                } else if (skill == 22) {
                    if (kind == 1) {
                        target.attributes[13] = (short) (target.attributes[13] * (6 + this.world.player.skillData[9][1]) / 10);
                        target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    } else {
                        target.attributes[13] = (short) (target.attributes[13] * (6 + this.world.player.skillData[9][1]) / 10);
                        target.attributes[13] = (short) ((target.attributes[13] << 1) + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    }
                    if (this.world.randomInt(100) < 30 + this.world.player.skillData[9][1] * 10 && isSusceptible(target)) {
                        target.statusTimers[11] = 50;
                    }
                } else if (skill == 23) {
                    target.attributes[13] = (short) (target.attributes[13] * (100 + 15 * this.world.player.skillData[13][1]) / 100);
                    target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                    this.hasHit = true;
                } else if (skill == 27) {
                    target.attributes[13] = (short) (target.attributes[13] * (3 + 2 * this.world.player.skillData[14][1]) / 10);
                    target.attributes[13] = (short) (target.attributes[13] + target.attributes[13] * this.world.player.attributes[8] / 4000);
                } else if (skill == 31) {
                    // Action 31 deals a flat 500 + 10 per world.player level, and scale goes back
                    // to 10, so the hit never shows as a critical.
                    target.attributes[13] = (short) (500 + 10 * this.world.player.state[5]);
                    scale = 10;
                }
                // evasion
                if ((target.typeCode >> 4 & 63) == 1 && (target.heroDodgeTime > 0 || target.statusTimers[1] > 0)
                        && this.world.randomInt(100) < (target.heroDodgeTime > 0 ? 30 + target.statusTimers[1] : target.statusTimers[1]) && skill == 3) {
                    // Only the basic attack can be dodged. Kind 1 and kind 4 targets dodge with
                    // statusTimers[1] percent, or 30 more while their dodge window runs, and turn
                    // to face the attacker in action 28. The return ends the whole call, so
                    // targets later in sortedSprites are not hit by this swing.
                    target.computeDirection(dirs, this.attributes[0], this.attributes[1]);
                    target.setAction(dirs[4], dirs[4], 28);
                    return;
                }
                if ((target.typeCode >> 4 & 63) == 4 && (target.monsterDodgeTime > 0 || target.statusTimers[1] > 0)
                        && this.world.randomInt(100) < (target.monsterDodgeTime > 0 ? 30 + target.statusTimers[1] : target.statusTimers[1]) && skill == 3) {
                    target.computeDirection(dirs, this.attributes[0], this.attributes[1]);
                    target.setAction(dirs[4], dirs[4], 28);
                    return;
                }
                // block
                if (blocking && target.blockCharges > 0 || (target.typeCode >> 4 & 63) == 6) {
                    // While any actor holds the static blocking flag, a target with block charges
                    // spends one, slides 10 pixels opposite its facing and recoils in action 30
                    // without damage. This also ends the call.
                    if ((target.typeCode >> 4 & 63) != 6) {
                        target.blockCharges--;
                        target.computeDirection(dirs, this.attributes[0], this.attributes[1]);
                        target.moveToward(10,
                                target.state[11] % 4 + 2 > 3 ? (byte) (target.state[11] % 4 - 2)
                                : (byte) (target.state[11] % 4 + 2));
                        target.setAction(dirs[4], dirs[4], 30);
                        return;
                    }
                    // Kind 6 blocks without charges, with a 30% chance against a basic attack
                    // whose direction state[9] is the reverse of its facing. The reverse wraps by
                    // two: 1 gives 3 and 3 gives 1.
                    byte opposite = target.state[11] % 4 + 2 > 3 ? (byte) (target.state[11] % 4 - 2) : (byte) (target.state[11] % 4 + 2);
                    int blockChance;
                    if ((target.typeCode >> 4 & 63) == 6) {
                        blockChance = 30;
                    } else {
                        blockChance = 40;
                    }
                    if (this.world.randomInt(100) < blockChance && skill == 3 && this.state[9] == opposite) {
                        target.computeDirection(dirs, this.attributes[0], this.attributes[1]);
                        target.moveToward(10, opposite);
                        target.setAction(dirs[4], dirs[4], 30);
                        return;
                    }
                }
                if (kind == 1) {
                    // Each landed kind-1 hit raises world.player.comboCount and sets comboTime to
                    // 20.
                    this.world.player.comboCount++;
                    this.world.player.comboTime = 20;
                }
                // life drain
                if (kind == 1 && this.world.player.equipment[0][4] % 3 == 2 && skill == 3) {
                    // A weapon value with remainder 2 heals the player ((value / 3 + 1) * 2)
                    // percent of basic-attack damage, at least 1. A value of 5 gives 4%, so 80
                    // damage heals 3.
                    int drainRate = this.world.player.equipment[0][4] / 3 + 1 << 1;
                    short heal;
                    if ((heal = (short) (target.attributes[13] * drainRate / 100)) <= 0) {
                        heal = 1;
                    }
                    this.world.player.hitPoints[0] += heal;
                    if (this.world.player.hitPoints[0] > this.world.player.hitPoints[1]) {
                        this.world.player.hitPoints[0] = this.world.player.hitPoints[1];
                    }
                }
                // Final damage is clamped to 0..9999 before it is applied or shown.
                if (target.attributes[13] < 0) {
                    target.attributes[13] = 0;
                }
                if (target.attributes[13] > 9999) {
                    target.attributes[13] = 9999;
                }
                // A state[39] of 1 becomes 2 on the first hit.
                if (target.state[39] == 1) {
                    target.state[39] = 2;
                }
                // Targets outside the listed actions flinch into action 8, facing the attacker.
                // The attacker's statusTimers[2], [3] and [6] then give percentage chances to set
                // the target's timers 9, 11 and 10 from world.statusDurations. state[42] is
                // cleared, which ends a held action 9.
                if (target.state[10] != 18 && target.state[10] != 19 && target.state[10] != 20 && target.state[10] != 21 && target.state[10] != 22
                        && target.state[10] != 23 && target.state[10] != 24 && target.state[10] != 25 && target.state[10] != 34 && target.state[10] != 65
                        && target.state[10] != 66 && target.state[10] != 13 && target.state[10] != 44 && target.state[10] != 40 && target.state[10] != 46
                        && target.state[10] != 43 && target.state[10] != 35 && target.state[10] != 36 && target.state[10] != 41 && target.state[10] != 32
                        && target.state[10] != 45) {
                    target.computeDirection(dirs, this.attributes[0], this.attributes[1]);
                    target.setAction(dirs[4], dirs[4], 8);
                    if (this.statusTimers[2] > 0 && this.world.randomInt(100) < this.statusTimers[2] && isSusceptible(target)) {
                        target.statusTimers[9] = this.world.statusDurations[2];
                    }
                    if (this.statusTimers[3] > 0 && this.world.randomInt(100) < this.statusTimers[3] && isSusceptible(target)) {
                        target.statusTimers[11] = this.world.statusDurations[0];
                    }
                    if (this.statusTimers[6] > 0 && this.world.randomInt(100) < this.statusTimers[6] && isSusceptible(target)) {
                        target.statusTimers[10] = this.world.statusDurations[0];
                    }
                    target.state[42] = 0;
                }
                // On level 45, a target with state[13] at 1 takes a third of the damage.
                if (this.world.levelId == 45 && target.state[13] == 1) {
                    target.hitPoints[0] -= target.attributes[13] / 3;
                } else {
                    target.hitPoints[0] -= target.attributes[13];
                }
                // Hit points stop at 0, and the target is forced into action 8, whose end sends it
                // on to action 5.
                if (target.hitPoints[0] <= 0) {
                    target.hitPoints[0] = 0;
                    target.state[42] = 0;
                    target.setAction(dirs[4], dirs[4], 8);
                }
                // boss health bar
                if (target.state[13] > 1) {
                    // The first hit on an actor with state[13] above 1, while world.busy is false,
                    // fills the boss bar and the name. Later hits on an actor with the same
                    // state[13] only refresh the current value and bossBarTime.
                    if (!this.world.busy) {
                        this.world.busy = true;
                        this.world.player.bossBarTime = 30;
                        this.world.player.bossBar[0] = target.hitPoints[1];
                        this.world.player.bossBar[1] = target.hitPoints[0];
                        this.world.player.bossBar[2] = target.state[5];
                        this.world.player.bossBar[3] = target.state[13];
                        this.world.player.bossBar[4] = target.state[24];
                        String[] name = {""};
                        GameUtil.readEntry(this.world.engine.unitTable, target.unitId, 0, 0, name, false);
                        this.world.player.bossName = name[0];
                    } else if (target.state[13] == this.world.player.bossBar[3]) {
                        this.world.player.bossBarTime = 30;
                        this.world.player.bossBar[1] = target.hitPoints[0];
                    }
                }
                // Marks the target with this attacker's state[13] for the repeat-hit filter above.
                target.state[41] = this.state[13];
                // A popup holds the damage, a lifetime taken from the length of the font's element
                // 1, and the scale that picks the font.
                short[] popup = {target.attributes[13],
                        scale > 10 ? (short) ((short[]) this.world.engine.largeFont.elementAt(1)).length
                        : (short) ((short[]) this.world.engine.smallFont.elementAt(1)).length, (short) scale};
                target.popups.addElement(popup);
                // Criticals start a 6-step flash with state[45] at 4, and normal hits a 5-step
                // flash with state[45] at 0; draw reads both.
                if (scale > 10) {
                    target.state[43] = 6;
                    target.state[45] = 4;
                } else {
                    target.state[43] = 5;
                    target.state[45] = 0;
                }
            }
        }
    }

    /**
     * Looks up the packed data of one frame in row anim and extracts one part. Part 0 is the speed
     * scale in bits 26 to 29, part 1 the hit box from index bits 13 to 25, and part 2 the body box
     * from index bits 0 to 12. Returns 1, 2 or 4 for the part found, or 0 when the frame has no
     * data or no box.
     */
    private int decodeFrame(int anim, int frame, int part) {
        // hitBox is cleared on every call whatever part is asked for, so a frame without a hit box
        // leaves no old box behind.
        this.hitBox[3] = 0;
        this.hitBox[2] = 0;
        this.hitBox[1] = 0;
        this.hitBox[0] = 0;
        int packed;
        if ((packed = this.world.engine.packedFrame(this.frames[anim][frame])) != -1) {
            int result = 0;
            switch (part) {
                case 0:
                    this.speedScale = (byte) ((packed >> 26) & 15);
                    result = 1;
                    break;
                case 1:
                    {
                        int box;
                        if ((box = this.world.engine.packedBox((packed >> 13) & 8191)) != 0) {
                            // Each box byte is stored with a bias of 128, and the byte cast wraps
                            // the subtraction: raw 144 gives 16 and raw 112 gives -16.
                            this.hitBox[0] = (byte) (((byte) (box >>> 24)) - 128);
                            this.hitBox[1] = (byte) (((byte) (box >> 16)) - 128);
                            this.hitBox[2] = (byte) (((byte) (box >> 8)) - 128);
                            this.hitBox[3] = (byte) (((byte) box) - 128);
                            result = 2;
                        }
                        break;
                    }
                case 2:
                    {
                        int box;
                        if ((box = this.world.engine.packedBox(packed & 8191)) != 0) {
                            this.bodyBox[0] = (byte) (((byte) (box >>> 24)) - 128);
                            this.bodyBox[1] = (byte) (((byte) (box >> 16)) - 128);
                            this.bodyBox[2] = (byte) (((byte) (box >> 8)) - 128);
                            this.bodyBox[3] = (byte) (((byte) box) - 128);
                            result = 4;
                        }
                        break;
                    }
                default:
                    break;
            }
            return result;
        }
        return 0;
    }

    /** Places the unit on cell (col, row), which also becomes its home cell. */
    final void moveToward(int col, int row, boolean keepHome) {
        // keepHome true changes only the current cell; false also makes the cell the home cell in
        // state[2..3]. The pixel position is reset to the cell's own, dropping any offset within
        // the cell.
        this.state[0] = (byte) col;
        this.state[1] = (byte) row;
        if (!keepHome) {
            this.state[2] = this.state[0];
            this.state[3] = this.state[1];
        }
        this.world.mapToScreen(col, row, this.attributes);
    }

    /**
     * Moves step pixels in direction dir only when findSpriteAt reports nothing at the
     * destination. A blocked move is skipped entirely, not shortened.
     */
    final void moveToward(int step, int dir) {
        short[] cell;
        short nextX = (cell = this.world.stepFrom(this.attributes[0], this.attributes[1], step, dir))[0];
        short nextY = cell[1];
        Actor blocker;
        if ((blocker = this.world.findSpriteAt(nextX, nextY, this, true, null, 3)) == null) {
            this.attributes[0] = nextX;
            this.attributes[1] = nextY;
            short[] pos = this.world.screenToMap(this.attributes[0], this.attributes[1], null, true);
            this.state[0] = (byte) pos[0];
            this.state[1] = (byte) pos[1];
        }
    }

    /**
     * Returns a full actor to its starting condition: full pools, empty queues and popups, timed
     * effects 8 to 13 and the hit flash cleared, base delay and step restored, then idle. It needs
     * the full allocation, since it touches stepQueue, popups and statusTimers.
     */
    void reset() {
        this.hitPoints[0] = this.hitPoints[1];
        this.attributes[4] = this.attributes[6];
        this.pathPending = false;
        this.waypoints.removeAllElements();
        this.stepQueue.removeAllElements();
        this.popups.removeAllElements();
        for (int n = 0; n < 6; n++) {
            this.statusTimers[n + 8] = 0;
        }
        this.state[43] = 0;
        this.state[21] = this.state[31];
        this.state[22] = this.state[32];
        setAction(this.state[9], this.state[11], 0);
        this.world.dirtyFlags |= 2;
    }

    /**
     * Picks one action from the cell distance to the player and a roll of randomInt(10). It acts
     * only while phase is 1 and scanned is 0, then sets scanned so later calls do nothing.
     */
    protected final void think() {
        int roll = this.world.randomInt(10);
        if (this.phase == 1 && this.scanned == 0) {
            this.scanned = 1;
            int distance;
            // Distance is column difference plus row difference, in cells. Below 5, rolls under 7
            // give action 3, rolls of 8 and 9 give 78, and a roll of 7 gives 43. From 6 to 7,
            // under 5 gives 32, under 7 gives 78, and the rest give 43. At exactly 5 or above 7,
            // under 7 gives 32 and the rest give 43.
            if ((distance = Math.abs(Math.abs(this.state[0] - this.world.player.state[0]) + Math.abs(this.state[1] - this.world.player.state[1]))) < 5) {
                if (roll < 7) {
                    // direction records whether the player is in another column (1) or the same
                    // column (2), for setAction's row choice.
                    if (Math.abs(this.state[0] - this.world.player.state[0]) > 0) {
                        this.direction = 1;
                    } else {
                        this.direction = 2;
                    }
                    setAction(this.state[9], this.state[11], 3);
                    return;
                }
                if (roll == 8 || roll == 9) {
                    setAction(this.state[9], this.state[11], 78);
                    return;
                }
                // Action 43 is chosen only while fewer than two summons are out; otherwise this
                // tick's decision is no action.
                if (this.summonCount < 2) {
                    setAction(this.state[9], this.state[11], 43);
                    return;
                }
            } else if (distance > 5 && distance < 8) {
                if (roll < 5) {
                    setAction(this.state[9], this.state[11], 32);
                    return;
                }
                if (roll < 7) {
                    setAction(this.state[9], this.state[11], 78);
                    return;
                }
                if (this.summonCount < 2) {
                    setAction(this.state[9], this.state[11], 43);
                    return;
                }
            } else {
                if (roll < 7) {
                    setAction(this.state[9], this.state[11], 32);
                    return;
                }
                if (this.summonCount < 2) {
                    setAction(this.state[9], this.state[11], 43);
                }
            }
        }
    }

    /**
     * Moves a point along the line through (x1, y1) and (x2, y2). On the axis with the larger span
     * it moves from x or y by offset, which becomes -8 when the line runs toward smaller values,
     * and it solves the other coordinate on the line. The line (0, 0)-(20, 10) with x 4 and offset
     * 8 gives (12, 6).
     */
    public static short[] interpolate(int x1, int y1, int x2, int y2, int x, int y, int offset) {
        int resultX;
        int resultY;
        if (Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
            if (x2 < x1) {
                offset = -8;
            }
            resultX = x + offset;
            if (y1 != y2) {
                // The other coordinate is multiplied by 100 before the division and divided by 100
                // afterwards.
                resultY = (100 * (resultX - x2) * (y1 - y2) / (x1 - x2) + y2 * 100) / 100;
            } else {
                resultY = y1;
            }
        } else {
            if (y2 < y1) {
                offset = -8;
            }
            resultY = y + offset;
            if (x1 != x2) {
                resultX = 100 * (resultY - y2) * (x1 - x2) / (y1 - y2) / 100 + x2;
            } else {
                resultX = x1;
            }
        }
        return new short[]{(short) resultX, (short) resultY};
    }

    /**
     * Kinds 8, 9, 10, 18, 48 and 50 are not subject to knockback, status effects or the action-26
     * push; every other kind is.
     */
    private static boolean isSusceptible(Actor actor) {
        if (((actor.typeCode >> 4) & 63) != 10 && ((actor.typeCode >> 4) & 63) != 8 && ((actor.typeCode >> 4) & 63) != 9
                && ((actor.typeCode >> 4) & 63) != 48 && ((actor.typeCode >> 4) & 63) != 50 && ((actor.typeCode >> 4) & 63) != 18) {
            return true;
        }
        return false;
    }
}
