/*
 * Holds the running state of one game world: the loaded map and its tile grid, the player, the
 * actors built from the grid, per-level flags, task progress, achievements and the camera.
 * loadLevel gets map data through the engine, sizes tiles, places the player and creates Actors
 * from packed grid cells. Each tick, processFrame reads a section code packed into counters[1] and
 * runs map scripts, ticks the player and actors, drives a menu screen or plays a cutscene; paint
 * then draws the matching view. findSpriteAt does collision against actors, drops and tile
 * quarters, and the projection helpers convert between tiles and pixels through mapParams.
 * startNewGame must run before frames are processed, because it creates the player, scriptRunner
 * and eventManager that the other methods use.
 */
package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

  protected Session engine;
  /**
   * Visible actors kept in ascending draw priority by addSortedSprite; processFrame rebuilds it
   * when dirtyFlags bit 2 is set, and findSpriteAt scans it for effect targets.
   */
  protected Vector sortedSprites;

  protected short[] tileIndex;
  /**
   * Per-map parameters filled by the engine's loadMap: [0] map type (2 to 5 pick tile sizing,
   * below 2 enables tile culling), [1], [3], [4] bit shifts for the ground, sprite and extra
   * fields of a grid cell, [6] to [9] projection coefficients, and [10], [11] the tile's projected
   * width and height.
   */
  protected byte[]  mapParams;
  /**
   * Pixel size of one logical tile, x then y; loadLevel recomputes it for every map, so the
   * constructor's 16x16 only holds until the first load.
   */
  protected byte[]  tileSize;
  /**
   * Masks paired with the mapParams shifts: [0] isolates the ground field, [2] the sprite id and
   * [3] the extra value of a grid cell.
   */
  protected int[]   bitMasks;
  /**
   * Ground descriptors read at index ground*2-1: the low 4 bits mark blocked tile quarters, and
   * bits 4-9 and 10-15 hold push offsets biased by 31.
   */
  protected short[] groundTiles;
  /**
   * [1] maps a 1-based tile sprite id to an engine sprite index, and [1][0] is the player's
   * sprite; [0][0] is the sprite whose animations are the shots of a cutscene.
   */
  protected short[][] spriteSets;
  protected String [][] scriptLines;
  /**
   * Map scripts; their count plus one sizes a level's flag array, and scripts[1] and scripts[2]
   * run at the start and end of a cutscene with the scriptLines entry of the same index.
   */
  protected int[][] scripts;
  /**
   * Grid rows of packed cells; each int carries a ground field, a tile sprite id and an extra
   * value, extracted with the mapParams shifts and bitMasks.
   */
  protected int[][] tileGrid;
  /**
   * Twelve shared shorts: [0], [1] hold the point returned by stepFrom, mapToScreen and
   * screenToMap, so each call overwrites the last result; [2] to [5] hold the visible tile range
   * (first column, first row, end column, end row); [6], [7] the camera offset; [8], [9] the map
   * extents the camera is clamped to; [10], [11] the map width and height in tiles.
   */
  protected short[] viewport;
  /**
   * Redraw bits: bit 1 redraws the map and bit 2 also rebuilds sortedSprites; 127 marks everything
   * dirty, and paint clears it only when no menu page is open.
   */
  protected byte dirtyFlags;
  /**
   * Drawing area as left, top, right, bottom, starting as the full screen; the camera centres
   * inside it and addSortedSprite culls actors against it.
   */
  protected short[] clipBounds;
  protected short[] lastClipBounds;

  /**
   * While true, processFrame does nothing and reports true; it is set when loadLevel fails and
   * cleared by startNewGame.
   */
  public boolean idle;
  /**
   * One flag array per level, created on the first visit with scripts.length+1 entries, all 1; a
   * null entry tells loadLevel the level is new and makes levelFlag return 7.
   */
  protected byte[][] levelFlags;

  /**
   * Per task: [0] a status that markTaskDone moves from 1 to 2, [1] to [3] copied from task table
   * columns 1-3 with [3] the target count, and [4] the progress compared against it.
   */
  protected byte[][] taskProgress;
  /**
   * [0] counts processed frames, [1] packs four 8-bit fields read and written by packedState
   * (field 0 is the frame section, field 2 the current level), and [2] stores the 16-bit fields.
   */
  protected int[] counters;
  /**
   * Holds the open menu screen at index 0; processFrame creates it on the first frame of a menu
   * section and loadLevel empties it.
   */
  Vector scenes;
  /**
   * The player actor, created by startNewGame and released by exitToMenu.
   */
  protected Map player;
  protected GameCanvas canvas;
  protected ActionRunner scriptRunner;
  protected EventManager eventManager;
  protected PathFinder pathFinder;
  protected Vector spriteList;
  private Random random;

  public boolean loading;
  /**
   * Unit steps per direction as {dx, dy}: 0 down, 1 right, 2 up, 3 left, with y growing downward;
   * stepFrom and the PathFinder use them.
   */
  static byte[][] directions;

  public short scrollX, scrollY;
  /**
   * Lines of engine text 8, split once in the constructor.
   */
  public String messages[];

  /**
   * Current level, -1 before any load; levels 13, 43, 46 and 47-49 get special handling in
   * loadLevel, processFrame and paint.
   */
  protected byte levelId;
  protected boolean busy;

  protected byte shopMode;
  protected byte battleRound;
  protected long effectStart;
  protected boolean scriptedScene;
  /**
   * When true, the gameplay tick leaves the camera where it is instead of following the player.
   */
  protected boolean cameraHeld;
  protected byte statusDurations[];
  /**
   * Countdown that markTaskDone starts at 9 when it is zero; loadLevel clears it.
   */
  protected byte achievementDelay;
  /**
   * Task ids, -1 when no task is offered or accepted.
   */
  protected byte offeredTask;
  protected byte acceptedTask;
  /**
   * Cutscene cursor: the shot index, the animation frame inside the shot, the caption line, and
   * whether the cutscene's opening script already ran.
   */
  private  byte cutsceneShot;
  private short cutsceneFrame;
  private  byte cutsceneLine;
  private boolean cutsceneStarted;
  protected boolean skipping;
  protected boolean skipEnabled;
  protected boolean creditsSkippable;
  protected boolean locked;
  protected byte shopBit;
  protected boolean playerDead;

  protected boolean paused;
  protected boolean shaking;
  protected boolean ready;

  /**
   * Per achievement: [0] the current level 0-5, and [1] a flag that, when 1 for index 7, makes
   * checkAchievement swap the stat reward when the level changes.
   */
  protected byte[][] achievementLevels;
  /**
   * Highest level reached per achievement; a notification is shown only when a level rises above
   * it.
   */
  protected byte[]   achievementPeak;

  // achivement level names
  private String[] achievementNames = {
    "当前尚未获得",
    "兽人的试炼",
    "兽人的试炼（二）",
    "兽人的试炼（三）",
    "兽族百人斩",
    "兽人的杀戮",
    "当前尚未获得",
    "亡灵的试炼",
    "亡灵的试炼（二）",
    "亡灵百人斩",
    "亡灵的试炼（三）",
    "亡灵的杀戮",
    "当前尚未获得",
    "骷髅的试炼",
    "骷髅的试炼（二）",
    "骷髅的试炼（三）",
    "骷髅百人斩",
    "骷髅的杀戮",
    "当前尚未获得",
    "乞丐",
    "穷鬼",
    "致富之道",
    "商富",
    "钱财万贯",
    "当前尚未获得",
    "骑士中尉",
    "骑士队长",
    "护卫骑士",
    "少校",
    "司令",
    "当前尚未获得",
    "药剂学徒",
    "药剂高手",
    "药剂师",
    "药剂大师",
    "药剂宗师",
    "当前尚未获得",
    "人物5级! 恭喜获得成就,您可在成就界面进行成就装备",
    "人物10级 进入技能界面可以进行技能点分配!!",
    "人物20级!!!",
    "人物40级!!!!",
    "人物60级!!!!!",
    "当前尚未获得",
    "正版玩家",
    "白银玩家",
    "黄金玩家",
    "白金玩家",
    "至尊玩家",
  };
  // achievement level effects
  private String[] achievementEffects = {
    "",
    "对兽人伤害提高2%",
    "对兽人伤害提高4%",
    "对兽人伤害提高6%",
    "对兽人伤害提高8%",
    "对兽人伤害提高10%",
    "",
    "对亡灵伤害提高2%",
    "对亡灵伤害提高4%",
    "对亡灵伤害提高6%",
    "对亡灵伤害提高8%",
    "对亡灵伤害提高10%",
    "",
    "对骷髅伤害提高2%",
    "对骷髅伤害提高4%",
    "对骷髅伤害提高6%",
    "对骷髅伤害提高8%",
    "对骷髅伤害提高10%",
    "",
    "打怪掉落的金币提高10%",
    "打怪掉落的金币提高20%",
    "打怪掉落的金币提高30%",
    "打怪掉落的金币提高40%",
    "打怪掉落的金币提高50%",
    "",
    "攻击力提高2%",
    "攻击力提高4%",
    "攻击力提高6%",
    "攻击力提高8%",
    "攻击力提高10%",
    "",
    "药物效果提高10%",
    "药物效果提高30%",
    "药物效果提高50%",
    "药物效果提高70%",
    "药物效果提高90%",
    "",
    "获得经验增加2%",
    "获得经验增加4%",
    "获得经验增加6%",
    "获得经验增加8%",
    "获得经验增加10%",
    "",
    "力量提高2点，体力提高2点",
    "力量提高10点，体力提高10点",
    "力量提高30点，体力提高30点",
    "力量提高40点，体力提高40点，敏捷提高40点",
    "力量提高70点，体力提高70点，敏捷提高70点",
  };
  // achivement level descriptions
  private String[] achievementGoals = {
    "杀死10个兽人",
    "杀死30个兽人",
    "杀死50个兽人",
    "杀死100个兽人",
    "杀死200个兽人",
    "已为最高级",
    "杀死20个亡灵",
    "杀死60个亡灵",
    "杀死100个亡灵",
    "杀死200个亡灵",
    "杀死400个亡灵",
    "已为最高级",
    "杀死10个骷髅",
    "杀死30个骷髅",
    "杀死50个骷髅",
    "杀死100个骷髅",
    "杀死200个骷髅",
    "已为最高级",
    "拥有1000金币",
    "拥有5000金币",
    "拥有10000金币",
    "拥有50000金币",
    "拥有99999金币",
    "已为最高级",
    "杀死40个怪物",
    "杀死100个怪物",
    "杀死200个怪物",
    "杀死400个怪物",
    "杀死800个怪物",
    "已为最高级",
    "使用恢复药10次",
    "使用恢复药30次",
    "使用恢复药50次",
    "使用恢复药70次",
    "使用恢复药90次",
    "已为最高级",
    "人物升到5级",
    "人物升到10级",
    "人物升到20级",
    "人物升到40级",
    "人物升到60级",
    "已为最高级",
    "发送1条短信",
    "发送4条短信",
    "发送8条短信",
    "发送12条短信",
    "发送16条短信",
    "已为最高级"
  };

  /**
   * Counters that checkAchievement compares with its thresholds; startNewGame resets them
   * (coinsEarned excepted).
   */
  protected short normalKills;
  protected short orcKills;
  protected short undeadKills;
  protected short skeletonKills;
  protected short coinsEarned;
  protected short potionsUsed;

  /**
   * Two slots, each -1 while empty.
   */
  protected byte[] slotLevels = {-1,-1};
  protected byte[]  slotMaps = {-1,-1};

  protected boolean dirty = false;
  /**
   * Level on which paint draws a backdrop sprite instead of the tile map.
   */
  protected byte backdropLevel = 1;
  protected boolean showInfo = true;

  /**
   * Rows allocated in achievementLevels, and the base for the index that startNewGame passes to
   * checkAchievement.
   */
  int achievementCount;

  static {
    // Builds the four unit vectors; each byte array starts zeroed, so only the moving axis is set.
    directions = new byte[4][];
    byte[] down = new byte[2];
    down[1] = 1;
    directions[0] = down;
    byte[] right = new byte[2];
    right[0] = 1;
    directions[1] = right;
    byte[] up = new byte[2];
    up[1] = -1;
    directions[2] = up;
    byte[] left = new byte[2];
    left[0] = -1;
    directions[3] = left;
  }

  /**
   * Sets per-instance defaults, clips to the full screen and sizes per-level storage by
   * levelCount; the messages come from engine text 8, which is released after splitting, so it is
   * read once per engine.
   */
  public GameWorld(Session engine, int levelCount) {
    this.tileSize = new byte[] {16, 16};
    this.dirtyFlags = 127;
    this.idle = true;
    this.taskProgress = new byte[35][5];
    this.counters = new int[3];
    this.loading = false;
    this.levelId = -1;
    this.statusDurations = new byte[] {30, 15, 20};
    this.offeredTask = -1;
    this.acceptedTask = -1;
    this.cutsceneShot = 0;
    this.cutsceneFrame = 0;
    this.cutsceneLine = 0;
    this.cutsceneStarted = false;
    this.skipping = false;
    this.paused = false;
    this.shaking = false;
    this.scenes = new Vector();
    this.random = new Random();
    this.engine = engine;
    this.viewport = new short[12];
    this.spriteSets = new short[2][];
    this.clipBounds = new short[4];
    this.clipBounds[0] = 0;
    this.clipBounds[1] = 0;
    this.clipBounds[2] = GameUtil.screenWidth;
    this.clipBounds[3] = GameUtil.screenHeight;
    this.lastClipBounds = new short[4];
    this.lastClipBounds[0] = 0;
    this.lastClipBounds[1] = 0;
    this.lastClipBounds[2] = GameUtil.screenWidth;
    this.lastClipBounds[3] = GameUtil.screenHeight;
    this.levelFlags = new byte[levelCount][];
    this.spriteList = new Vector();
    this.sortedSprites = new Vector();
    this.messages = GameUtil.split(this.engine.texts[8], '\n');
    this.engine.texts[8] = null;
    // Seeds from the clock so each run gives a different randomInt sequence.
    this.random.setSeed(System.currentTimeMillis());
    this.achievementCount = 7;
    this.slotLevels = new byte[] {-1, -1};
    this.slotMaps = new byte[] {-1, -1};
    this.dirty = false;
    this.backdropLevel = 1;
    this.showInfo = true;
    this.achievementLevels = new byte[this.achievementCount][2];
    this.achievementPeak = new byte[8];
  }



  /**
   * Loads a level through the engine, which fills mapParams, tileGrid, scripts and the sprite
   * sets; on failure it sets idle and returns false with nothing else reset. playerX below zero
   * keeps the player's position and only swaps its sprite data; reload keeps the existing actor
   * list instead of rebuilding it from the grid.
   */
  public final boolean loadLevel(int levelId, int playerX, int playerY, int facing, boolean reload) {
    // Copies player state 31 into state 21 before anything is loaded.
    this.player.state[21] = this.player.state[31];
    this.player.critFlashTime = 0;
    this.levelId = (byte)levelId;
    if (this.levelId == 43) {
      // Counts visits to level 43.
      this.level43Visits = (byte)(this.level43Visits + 1);
    }
    // On level 13, unless purchase state 7 is 1, the player's rangeValue becomes 2.
    if (this.levelId == 13 && this.engine.purchaseStates[7] != 1) {
      this.player.rangeValue = 2;
    }
    if (!this.engine.loadMap(levelId, this, true)) {
      this.idle = true;

      return false;
    } else {
      // Map types 2-4 scale the projected tile width to a 24-unit logical tile: type 2 with
      // mapParams[10]=44 gives 44*24/44 = 24, and type 4 with 66 gives 66*24/33 = 48; type 5 uses
      // the width unscaled and other types take width and height separately.
      switch (this.mapParams[0]) {
        case 2:
          this.tileSize[0] = this.tileSize[1] = (byte) ((this.mapParams[10] * 24) / 44);
          break;
        case 3:
          this.tileSize[0] = this.tileSize[1] = (byte) ((this.mapParams[10] * 24) / 42);
          break;
        case 4:
          this.tileSize[0] = this.tileSize[1] = (byte) ((this.mapParams[10] * 24) / 33);
          break;
        case 5:
          this.tileSize[0] = this.tileSize[1] = this.mapParams[10];
          break;
        default:
          this.tileSize[0] = this.mapParams[10];
          this.tileSize[1] = this.mapParams[11];
          break;
      }
      // Stores the level in packed field 2, where levelFlag looks up the current level.
      packedState(2, levelId, true);
      this.counters[2] = 0;
      // spriteSets[1][0] is the player's sprite; a map with an empty set leaves the player
      // untouched.
      if (this.spriteSets[1].length > 0) {
        short spriteIndex = spriteSets[1][0];
        if (playerX >= 0) {
          this.player.initialize(playerX, playerY, this.engine.sprites[spriteIndex], this.engine.spriteTypes[spriteIndex], 0, spriteIndex);
          // Mounted players start in action 12 instead of action 0, facing the given direction.
          if (!EventManager.mounted) {
            this.player.setAction(facing, facing, 0);
          } else {
            this.player.setAction(facing, facing, 12);
          }
        } else {
          this.player.frames = this.engine.sprites[spriteIndex];
          this.player.typeCode = this.engine.spriteTypes[spriteIndex];
        }
      }
      if (!reload) {
        this.spriteList.removeAllElements();
        // A first visit creates flags that are all 1 and sets section 2, so processFrame runs map
        // script 0 and then 1; a revisit sets section 1 and skips script 0.
        if (this.levelFlags[levelId] == null) {
          this.levelFlags[levelId] = new byte[this.scripts.length + 1];
          for (int row = 0; row < this.levelFlags[levelId].length; row++) {
            this.levelFlags[levelId][row] = 1;
          }
          packedState(0, 2, true);
        } else {
          packedState(0, 1, true);
        }
        for (int row = 0; row < this.tileGrid.length; row++) {
          for (int col = 0; col < this.tileGrid[row].length; col++) {
            // Unpacks the cell's sprite id and extra value; a cell with neither makes no actor.
            int tileSpriteId = (this.tileGrid[row][col] >> this.mapParams[3]) & this.bitMasks[2];
            int extra        = (this.tileGrid[row][col] >> this.mapParams[4]) & this.bitMasks[3];
            if (tileSpriteId > 0 || extra > 0) {
              boolean animated = true;
              int     spriteFlags;
              short[][] spriteDefs = null;
              if (tileSpriteId > 0) {
                // Ids are 1-based into spriteSets[1], so id 1 reads entry 0; tileSpriteId is
                // replaced by the engine sprite index.
                short mappedTile = spriteSets[1][tileSpriteId - 1];
                spriteFlags = this.engine.spriteTypes[mappedTile];
                spriteDefs = this.engine.sprites[mappedTile];
                tileSpriteId = mappedTile;
              }else {
                spriteFlags = 0;
              }
              if (spriteDefs == null) {
                animated = false;
              } else if (((spriteFlags >> 4) & 63) == 50) {
                animated = false;
              }
              Actor sprite = new Actor(this);
              sprite.allocate(animated);
              // Grid column and row are passed as the actor's position.
              sprite.initialize(col, row,spriteDefs, spriteFlags, extra, tileSpriteId);
              this.spriteList.addElement(sprite);
              int kind = (sprite.typeCode >> 4) & 63;
              // Kind 9 actors think once as soon as they are created.
              if (kind == 9) {
                sprite.think();
              }
            }
          }
        }
      }
      if (this.canvas == null) {
        this.canvas = new GameCanvas(this);
      }
      // Resets the canvas, closes menus and clears the player's pending action and the scene flags
      // for the new level.
      this.canvas.reset();
      this.scenes.removeAllElements();
      ItemMenu.openPage = -1;
      this.player.lastAction = 0;
      this.busy = false;
      this.cameraHeld = false;
      this.scriptedScene = false;
      this.achievementDelay = 0;
      this.player.activateEntry(levelId);

      // Drops are cleared and a pool of 10 SkillEffects is rebuilt; updateEffects skips pooled
      // effects whose state[3] is -1.
      this.eventManager.drops.removeAllElements();
      this.eventManager.effects = new Vector(10);
      for (int i = 0; i < 10; i++) {
        this.eventManager.effects.addElement(new SkillEffect(this));
      }
      // The path finder covers the grid's width (row length) by height (row count), and blocked
      // cells are marked from the grid before it is used.
      this.pathFinder = new PathFinder(this, (byte)0, (byte)0, (byte)0, (byte)0, directions, this.tileGrid[0].length, this.tileGrid.length);
      this.pathFinder.markBlocked(this.tileGrid);
      return true;
    }
  }



  /**
   * Returns what blocks a box placed at (x, y): another actor, the player, or the moving sprite
   * itself when the box leaves the map or hits a blocked tile; null means the spot is free. The
   * box comes from the effect's area offsets when an effect is given, otherwise from the sprite's
   * body box. Mode bit 1 enables actor checks and bit 2 tile checks.
   */
  final Actor findSpriteAt(int x, int y, Actor sprite, boolean moving, SkillEffect effect, int mode) {
    byte left;
    byte top;
    byte right;
    byte bottom;
    if (effect != null) {
      left = effect.areaOffsets[0];
      top = effect.areaOffsets[1];
      right = effect.areaOffsets[2];
      bottom = effect.areaOffsets[3];
    } else {
      left = sprite.bodyBox[0];
      top = sprite.bodyBox[1];
      right = sprite.bodyBox[2];
      bottom = sprite.bodyBox[3];
    }
    short[] box = {(short) (x + left), (short) (y + top), (short) (x + right), (short) (y + bottom)};
    int tileX = x / this.tileSize[0];
    int tileY = y / this.tileSize[1];
    if (effect != null) {
      // An effect box leaving the map's pixel area is reported as blocked by the sprite itself.
      if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewport[10] * this.tileSize[0] || box[3] >= this.viewport[11] * this.tileSize[1]) {
        return sprite;
      }
      // Effects whose state[12] is not 1 hit only the player; those with 1 hit the first visible,
      // drawn non-player actor of kind 45 or lower in draw order.
      if (effect.state[12] != 1 && this.player.overlapsRect(box)) {
        return this.player;
      }
      if (effect.state[12] == 1) {
        Actor target;
        for (int q = 0; q < this.sortedSprites.size(); q++) {
          if ((target = (Actor) this.sortedSprites.elementAt(q)).visible && target != this.player && ((target.typeCode >> 4) & 63) <= 45 && target.overlapsRect(box) && target.frames != null) {
            return target;
          }
        }
      }
    } else if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewport[10] * this.tileSize[0] || box[3] >= this.viewport[11] * this.tileSize[1]) {
      return sprite;
    } else {
      // A non-player mover is blocked by the player, and a hit on any kind-49 actor is also
      // reported as the player.
      if ((mode & 1) != 0) {
        if (sprite != this.player) {
          if (this.player.overlapsRect(box)) {
            return this.player;
          }
          for (int q = 0; q < this.spriteList.size(); q++) {
            Actor other;
            if ((((other = (Actor) this.spriteList.elementAt(q)).typeCode >> 4) & 63) == 49 && other.overlapsRect(box)) {
              return this.player;
            }
          }
        }
        // The player is blocked by any visible actor with frames; a frameless actor blocks while
        // player state[10] is 2 or more and not 11, 12, 15 or 16, otherwise its update with
        // trigger 4 decides.
        if (sprite == this.player) {
          for (int q = 0; q < this.spriteList.size(); q++) {
            Actor other;
            if ((other = (Actor) this.spriteList.elementAt(q)).visible && other != this.player && other.overlapsRect(box)) {
              if (other.frames != null) {
                return other;
              }
              if (sprite.state[10] >= 2 && sprite.state[10] != 11 && sprite.state[10] != 12 && sprite.state[10] != 15 && sprite.state[10] != 16) {
                return other;
              }
              sprite.state[42] = 0;
              if (other.update(4, 0)) {
                return other;
              }
            }
          }
          // Drops are {item, x, y, a, b}; a 14x14 square around each is tested, and a drop the
          // player collects is removed, with q-- keeping the loop on the next entry.
          short[] spawn = null;
          for (int q = 0; q < this.eventManager.drops.size(); q++) {
            spawn = (short[]) this.eventManager.drops.elementAt(q);
            short[] rect = {(short) (spawn[1] - 7), (short) (spawn[2] - 7), (short) (spawn[1] + 7), (short) (spawn[2] + 7)};
            if (this.player.overlapsRect(rect) &&  this.player.addLoot(spawn[0], spawn[3], spawn[4], true)) {
              this.eventManager.drops.removeElementAt(q--);
            }
          }
        }
      }
    }
    // Tests the 2x2 block of cells around the point: a point right of its cell centre checks its
    // own column and the next, otherwise the previous and its own. With 16-pixel tiles, x=40 lies
    // on the centre of column 2 (offset 0) and checks columns 1 and 2, while x=41 checks columns 2
    // and 3; rows work the same way.
    if ((mode & 2) != 0) {
      int cellX;
      int cellY;
      byte halfTileWidth = (byte) (this.tileSize[0] >> 1);
      byte halfTileHeight = (byte) (this.tileSize[1] >> 1);
      int offsetX = x - (tileX * this.tileSize[0] + halfTileWidth);
      int offsetY = y - (tileY * this.tileSize[1] + halfTileHeight);
      int startX = -1;
      int startY = -1;
      int cellLeft = (tileX - 1) * this.tileSize[0];
      int cellTop = (tileY - 1) * this.tileSize[1];
      if (offsetX > 0) {
        startX++;
        cellLeft += this.tileSize[0];
      }
      if (offsetY > 0) {
        startY++;
        cellTop += this.tileSize[1];
      }
      // Top-left corners of the four tile quarters, ordered to match bits 0-3 of a ground
      // descriptor.
      byte[][] quarterOffsets = new byte[4][];
      byte[] topLeft = new byte[2];
      quarterOffsets[0] = topLeft;
      byte[] topRight = new byte[2];
      topRight[0] = halfTileWidth;
      quarterOffsets[1] = topRight;
      byte[] bottomRight = new byte[2];
      bottomRight[0] = halfTileWidth;
      bottomRight[1] = halfTileHeight;
      quarterOffsets[2] = bottomRight;
      byte[] bottomLeft = new byte[2];
      bottomLeft[1] = halfTileHeight;
      quarterOffsets[3] = bottomLeft;
      for (int q = 0; q < 2; q++) {
        for (int w = 0; w < 2; w++) {
          // Cells outside the map are skipped, so only the earlier pixel-bounds test blocks at the
          // edge.
          if (tileX + startX + w < 0 || tileX + startX + w >= this.viewport[10]) {
            continue;
          }
          if (tileY + startY + q < 0 || tileY + startY + q >= this.viewport[11]) {
            continue;
          }
          cellX = tileX + startX + w;
          cellY = tileY + startY + q;
          short[] checkRect = {(short) (cellLeft + (w * this.tileSize[0])), (short) cellTop, (short) (cellLeft + (w * this.tileSize[0]) + this.tileSize[0]), (short) (cellTop + this.tileSize[1])};
          if (!GameUtil.intersects(box, checkRect)) {
            continue;
          }
          int ground = (this.tileGrid[cellY][cellX] >> this.mapParams[1]) & this.bitMasks[0];
          // Ground 0 has no descriptor and blocks, as does a descriptor with all four quarter bits
          // set.
          if ((ground << 1) < 2) {
            return sprite;
          }
          int tileFlag = (this.groundTiles[(ground << 1) - 1]);
          if ((tileFlag & 15) == 15) {
            return sprite;
          }
          int overlapFlag = tileFlag & 15;
          if (overlapFlag == 0) {
            continue;
          }
          byte quarter = 0;
          // Each marked quarter is shrunk by 2 pixels on every side before the overlap test, so
          // boxes can graze a wall's edge.
          while (quarter < 4) {
            if (((tileFlag >> quarter) & 1) != 0) {
              checkRect[0] = (short) (cellLeft + (w * this.tileSize[0]) + quarterOffsets[quarter][0] + 2);
              checkRect[1] = (short) (cellTop + quarterOffsets[quarter][1] + 2);
              checkRect[2] = (short) (checkRect[0] + halfTileWidth - 4);
              checkRect[3] = (short) (checkRect[1] + halfTileHeight - 4);
              if (GameUtil.intersects(box, checkRect) != false) {
                // A sprite with state[13] set, moving without an effect, is pushed: the
                // descriptor's offsets (minus 31) turn its direction. Even directions use the x
                // offset and odd ones the y offset; with direction 0 and offset -1, -1 % 4 is -1
                // in Java, which becomes 3 (left).
                if (sprite.state[13] == 1 && effect == null) {
                  int pushX = ((tileFlag >> 4) & 63) - 31;
                  int pushY = ((tileFlag >> 10) & 63) - 31;
                  if (pushX != 0 || pushY != 0) {
                    if (sprite.state[9] % 2 == 0) {
                      this.player.pushDirection = (byte) ((sprite.state[9] + pushX) % 4);
                    } else {
                      this.player.pushDirection = (byte) ((sprite.state[9] + pushY) % 4);
                    }
                    if (this.player.pushDirection < 0) {
                      this.player.pushDirection = 3;
                    }
                  }
                }
                return sprite;
              }
            }
            quarter++;
          }
        }
        cellTop += this.tileSize[1];
      }
    }
    return null;
  }

  /**
   * Steps distance tiles along a direction and projects that step to a screen offset added to (x,
   * y); with direction 1 and distance 4, dx=4 and dy=0 give screenDx=4*p6/p11 and
   * screenDy=-4*p7/p11. The result is viewport's [0], [1] slots, overwritten by the next
   * projection call.
   */
  final short[] stepFrom(int x, int y, int distance, int direction) {
    int dx = distance * directions[direction][0];
    int dy = distance * directions[direction][1];

    int screenDx = ((dy * mapParams[9]) / mapParams[11]) + ((dx * mapParams[6]) / mapParams[11]);
    int screenDy = ((dy * mapParams[8]) / mapParams[11]) + ((-dx * mapParams[7]) / mapParams[11]);

    viewport[0] = (short)(x + screenDx);
    viewport[1] = (short)(y + screenDy);
    return viewport;
  }
  /**
   * Projects a tile to the screen position of its centre, writing into outPos or, when it is null,
   * viewport[0..1]. Y counts columns from the right edge of the map, viewport[10]-col-1. With
   * p6=p8=16, p7=p9=0 and p10=p11=16, column 3 row 2 gives (48+8, 32+8) = (56, 40).
   */
  final short[] mapToScreen(int col, int row, short[] outPos) {
    if (outPos == null) {
      outPos = viewport;
    }

    // Screen X
    outPos[0] = (short)(mapParams[6] * col + mapParams[9] * row);

    // Screen Y
    outPos[1] = (short)(mapParams[8] * row + mapParams[7] * (viewport[10] - col - 1));

    // Extra half-tile shift for map type 5
    if (mapParams[0] == 5) {
      outPos[0] += mapParams[10] >> 1;
    }

    // Center in tile
    outPos[0] += mapParams[10] >> 1;
    outPos[1] += mapParams[11] >> 1;

    return outPos;
  }
  /**
   * Inverts mapToScreen by solving its linear projection, with p7*p9+p6*p8 as the divisor; the
   * result always goes to viewport[0..1]. With inCells, negative values become -1 to mark off-map
   * points; otherwise values are scaled by tileSize to give map pixels. With the numbers used at
   * mapToScreen, (56, 40) gives row 640/256 = 2 and column 896/256 = 3, and integer division drops
   * the centring.
   */
  final short[] screenToMap(int x, int y, short[] resultPoint, boolean inCells) {
    // Initialize result
    short[] result = viewport;

    // Calculate Map Y
    int value = x * mapParams[7] + y * mapParams[6] - viewport[10] * mapParams[7] * mapParams[6];
    if (!inCells) {
      value *= tileSize[1];
    }

    if (value < 0 && inCells) {
      result[1] = -1;
    } else {
      result[1] = (short)(value / (mapParams[7] * mapParams[9] + mapParams[6] * mapParams[8]));
    }

    // Map type 5 is shifted by half a tile before the X calculation
    if (mapParams[0] == 5) {
      // Undoes the half-tile shift that mapToScreen adds for type-5 maps.
      x -= mapParams[10] >> 1;
    }

    // Calculate Map X
    value = x * mapParams[8] - y * mapParams[9] + viewport[10] * mapParams[7] * mapParams[9];
    if (!inCells) {
      value *= tileSize[0];
    }

    if (value < 0 && inCells) {
      result[0] = -1;
    } else {
      result[0] = (short)(value / (mapParams[6] * mapParams[8] + mapParams[9] * mapParams[7]));
    }

    return result;
  }



  /**
   * Centres the target inside clipBounds and clamps the camera so no area beyond the map's extents
   * shows. With a clip of 0-240 and targetX 50, 120-50 = 70 is clamped down to 0. When the camera
   * moved or force is set, it recomputes the visible tile range (types below 2 only; other maps
   * draw the whole grid), marks the map dirty and returns true.
   */
  final boolean updateCamera(int targetX, int targetY, boolean clampToMax, boolean force) {
    short oldCamX = viewport[6];
    short oldCamY = viewport[7];
    viewport[6] = (short)((clipBounds[2] + clipBounds[0] >> 1) - targetX);
    if (viewport[6] > clipBounds[0]) {
      viewport[6] = clipBounds[0];
    }
    if (clipBounds[2] - viewport[6] > viewport[8]) {
      viewport[6] = (short)(clipBounds[2] - viewport[8]);
    }
    viewport[7] = (short)((clipBounds[3] + clipBounds[1] >> 1) - targetY);
    if (viewport[7] > clipBounds[1]) {
      viewport[7] = clipBounds[1];
    }
    if (clipBounds[3] - viewport[7] > viewport[9]) {
      viewport[7] = (short)(clipBounds[3] - viewport[9]);
    }
    if (force || oldCamX != viewport[6] || oldCamY != viewport[7]) {
      if (mapParams[0] < 2) {
        // Rounds the start down and the end up, so partly visible tiles are drawn, and clamps both
        // to the grid.
        viewport[2] = (short)((clipBounds[0] - viewport[6]) / mapParams[10]);
        viewport[4] = (short)((clipBounds[2] - viewport[6] + mapParams[10] - 1) / mapParams[10]);
        viewport[3] = (short)((clipBounds[1] - viewport[7]) / mapParams[11]);
        viewport[5] = (short)((clipBounds[3] - viewport[7] + mapParams[11] - 1) / mapParams[11]);
        if (viewport[2] < 0) {
          viewport[2] = 0;
        }
        if (viewport[3] < 0) {
          viewport[3] = 0;
        }
        if (viewport[5] > viewport[11]) {
          viewport[5] = viewport[11];
        }
        if (viewport[4] > viewport[10]) {
          viewport[4] = viewport[10];
        }
      } else {
        viewport[3] = viewport[2] = 0;
        viewport[4] = viewport[10];
        viewport[5] = viewport[11];
      }
      dirtyFlags |= 1;
      return true;
    }
    return false;
  }



  /**
   * Inserts an actor by binary search on its priority for the current map type; actors outside
   * clipBounds or without frames are not added and false is returned. Priorities at or below the
   * first go to the front, those at or above the last go to the end, and an equal match goes after
   * the matching actor: inserting 5 into [2, 5, 9] gives [2, 5, 5, 9].
   */
  public final boolean addSortedSprite(Actor sprite) {
    if (sprite.checkInView(this.clipBounds) && sprite.frames != null) {
      if (this.sortedSprites.size() == 0) {
        this.sortedSprites.addElement(sprite);
      } else {
        int priority;
        int low = 0;
        int high = this.sortedSprites.size() - 1;
        int mid = (high + low) / 2;
        if ((priority = sprite.priority(this.mapParams[0])) <= ((Actor) this.sortedSprites.elementAt(0)).priority(this.mapParams[0])) {
          this.sortedSprites.insertElementAt(sprite, 0);
        } else if (priority < ((Actor) this.sortedSprites.elementAt(high)).priority(this.mapParams[0])) {
          while (high - low > 1) {
            int midPriority;
            if (priority == (midPriority = ((Actor) this.sortedSprites.elementAt(mid)).priority(this.mapParams[0]))) {
              low = mid;
              break;
            }
            if (priority > midPriority) {
              low = mid;
            } else {
              high = mid;
            }
            mid = (low + high) / 2;
          }
          this.sortedSprites.insertElementAt(sprite, (low + 1));
        } else {
          this.sortedSprites.insertElementAt(sprite, (high + 1));
        }
      }
      return true;
    }
    return false;
  }



  /**
   * Passes a trigger to each actor with frames in list order, stopping at the first actor whose
   * update returns true, so one actor consumes the trigger.
   */
  public final void updateSprites(int trigger, int keyCode) {
    for (int q = 0; q < this.spriteList.size(); q++) {
      if (((Actor) this.spriteList.elementAt(q)).frames != null && ((Actor) this.spriteList.elementAt(q)).update(trigger, keyCode)) {
        return;
      }
    }
  }



  /**
   * Only pool entries in use (state[3] not -1) are updated.
   */
  public final void updateEffects() {
    for (int q = 0; q < this.eventManager.effects.size(); q++) {
      if (((SkillEffect) this.eventManager.effects.elementAt(q)).state[3] != -1) {
        ((SkillEffect) this.eventManager.effects.elementAt(q)).update();
      }
    }
  }



  /**
   * Runs one tick for the current section and returns true only while idle. Sections 2 and 1 run
   * the map's entry scripts and fall through to 3, and every one of them ends by setting section
   * 15, which runs the cutscene or the level's opening script. Section 4 is gameplay; sections
   * 6-14 and 16 drive one menu screen each, and 5 does nothing. A redraw and flush follow when
   * anything is dirty.
   */
  final boolean processFrame(int keyCode) {
    if (this.idle) {
      return true;
    }
        this.counters[0]++;
        int section = packedState(0, 0, false);
        // The first tick after a load tells the engine that loading has finished.
        if (this.loading) {
          this.loading = false;
          this.engine.finishLoading();
        }
        switch (section) {
          case 2:
            this.scriptRunner.runMapScript(0, true);
            updateSprites(0, 0);
            // falls through
          case 1:
            this.scriptRunner.runMapScript(1, true);
            updateSprites(1, 0);
            this.dirtyFlags |= 3;
            // falls through
          case 3:
            packedState(0, 15, true);
            break;
          case 4:
              // Counts down each per-frame player timer by one and holds it at zero; comboCount is
              // cleared when the combo timer runs out.
              if (this.player.critFlashTime > 0) {
                this.player.critFlashTime--;
                if (this.player.critFlashTime <= 0) {
                  this.player.critFlashTime = 0;
                }
              }

              if (this.player.comboTime > 0) {
                this.player.comboTime--;
                if (this.player.comboTime <= 0) {
                  this.player.comboTime = 0;
                  this.player.comboCount = 0;
                }
              }

              if (this.player.invulnerableTime > 0) {
                this.player.invulnerableTime--;
                if (this.player.invulnerableTime <= 0) {
                  this.player.invulnerableTime = 0;
                }
              }

              if (this.player.blockTime > 0) {
                this.player.blockTime--;
                if (this.player.blockTime <= 0) {
                  this.player.blockTime = 0;
                }
              }

              if (this.player.rank > 0) {
                this.player.rank--;
                if (this.player.rank <= 0) {
                  this.player.rank = 0;
                }
              }

              if (this.player.bonusA > 0) {
                this.player.bonusA--;
                if (this.player.bonusA <= 0) {
                  this.player.bonusA = 0;
                }
              }

              if (this.player.bonusB > 0) {
                this.player.bonusB--;
                if (this.player.bonusB <= 0) {
                  this.player.bonusB = 0;
                }
              }

              if (this.player.heroDodgeTime > 0) {
                this.player.heroDodgeTime--;
                if (this.player.heroDodgeTime <= 0) {
                  this.player.heroDodgeTime = 0;
                }
              }

              if (this.player.monsterDodgeTime > 0) {
                this.player.monsterDodgeTime--;
                if (this.player.monsterDodgeTime <= 0) {
                  this.player.monsterDodgeTime = 0;
                }
              }

              // below half health: use the strongest potion still available
              if (this.player.hitPoints[0] < (this.player.hitPoints[1] / 2)) {
                if (this.player.stacks[2][2] > 0) {
                  this.player.usePotion(2);
                  this.eventManager.updateUsedSlots(2, 8, -1, false);
                  this.player.stacks[2][2]--;
                  if (this.player.stacks[2][2] <= 0 && this.player.shortcuts[4] == 2) {
                    this.player.shortcuts[4] = 0;
                  }
                } else if (this.player.stacks[1][2] > 0) {
                  this.player.usePotion(1);
                  this.eventManager.updateUsedSlots(1, 8, -1, false);
                  this.player.stacks[1][2]--;
                  if (this.player.stacks[1][2] <= 0 && this.player.shortcuts[4] == 1) {
                    this.player.shortcuts[4] = 0;
                  }
                } else if (this.player.stacks[0][2] > 0) {
                  this.player.usePotion(0);
                  this.eventManager.updateUsedSlots(0, 8, -1, false);
                  this.player.stacks[0][2]--;
                  if (this.player.stacks[0][2] <= 0 && this.player.shortcuts[4] == 0) {
                    this.player.shortcuts[4] = 0;
                  }
                }
              }

              // When the player's update returns true the tick ends at once, skipping actors,
              // effects, the camera and the redraw below.
              if (!this.player.update(-1, keyCode)) {
                updateSprites(-1, keyCode);
                updateEffects();
                if (!this.cameraHeld) {
                  this.canvas.moveCamera(this.player);
                }
                break;
              }
              return false;
          case 5:
            return false;
          case 6:
            // Menus are created on the first tick of their section; ItemMenu.openPage tells paint
            // which screen to draw.
            if (this.scenes.size() == 0) {
              ItemMenu.openPage = 0;
              this.scenes.addElement(new StatusScreen(this));
            }
            ((StatusScreen)scenes.elementAt(0)).handleKey(keyCode, section);
          break;
            case 7:
              if (scenes.size() == 0) {
                ItemMenu.openPage = 1;
                scenes.addElement(new ItemMenu2(this));
              }
              ((ItemMenu2)scenes.elementAt(0)).handleKey(keyCode, section);
            break;
              case 8:
                if (scenes.size() == 0) {
                  ItemMenu.openPage = 2;
                  scenes.addElement(new TalentScreen(this));
                }
                ((TalentScreen)scenes.elementAt(0)).handleKey(keyCode, section);
              break;
                case 9:
                  if (scenes.size() == 0) {
                    ItemMenu.openPage = 3;
                    scenes.addElement(new TaskListView(this, null));
                  }
                  ((TaskListView)scenes.elementAt(0)).handleKey(keyCode, section);
                break;
                  case 10:
                    if (scenes.size() == 0) {
                      ItemMenu.openPage = 4;
                      scenes.addElement(new SkillPanel(this));
                    }
                    ((SkillPanel)scenes.elementAt(0)).handleKey(keyCode, section);
                  break;
                    case 11:
                      if (scenes.size() == 0) {
                        ItemMenu.openPage = 5;
                        scenes.addElement(new UpgradeView(this));
                      }
                      ((UpgradeView)scenes.elementAt(0)).handleKey(keyCode, section);
                    break;
                      case 12:
                        if (scenes.size() == 0) {
                          ItemMenu.openPage = 6;
                          scenes.addElement(new MusicOptionView(this));
                        }
                        ((MusicOptionView)scenes.elementAt(0)).handleKey(keyCode, section);
                      break;
                        case 13:
                          if (scenes.size() == 0) {
                            ItemMenu.openPage = 7;
                            scenes.addElement(new ShopMenu(this));
                          }
                          ((ShopMenu)scenes.elementAt(0)).handleKey(keyCode, section);
                        break;
                          case 14:
                            if (scenes.size() == 0) {
                              ItemMenu.openPage = 8;
                              scenes.addElement(new MenuScreen(this));
                            }
                            ((MenuScreen)scenes.elementAt(0)).handleKey(keyCode, section);
                          break;
                            case 15:
                              // Cutscene levels 47-49 play one animation per shot from sprite set
                              // 0; other levels go straight to gameplay after running script 1.
                              if (this.levelId == 47 || this.levelId == 48 || this.levelId == 49) {
                                if (this.cutsceneShot < this.engine.sprites[this.spriteSets[0][0]].length) {
                                  if (this.cutsceneShot == 0 && !this.cutsceneStarted) {
                                    this.scriptRunner.runScript(this.scripts[1], 12, levelFlag(-1, 1, 0, false), levelFlag(-1, 0, 0, false), this.scriptLines[1], null);
                                    this.cutsceneStarted = true;
                                  }
                                  // Each tick advances one frame, and every 24th frame (frame % 24
                                  // == 23) moves to the next caption line. Caption brightness
                                  // rises by one per frame until it passes 18 (0 to 19), then
                                  // falls by two per frame.
                                  if (this.cutsceneFrame < this.engine.sprites[this.spriteSets[0][0]][this.cutsceneShot].length - 1) {
                                    this.cutsceneFrame++;
                                    if (this.captionBrightening) {
                                      this.captionLevel++;
                                      if (this.captionLevel > 18) {
                                        this.captionBrightening = false;
                                      }
                                    } else {
                                      this.captionLevel -= 2;
                                    }
                                    if ((this.cutsceneFrame % 24) == 23) {
                                      this.cutsceneLine++;
                                      this.captionBrightening = true;
                                      this.captionLevel = 0;
                                      String[] lines = GameUtil.split(this.scriptLines[0][this.cutsceneShot], '\n');
                                      if (this.cutsceneLine >= lines.length) {
                                        this.cutsceneLine = 0;
                                      }
                                    }
                                  } else {
                                    // When a shot's animation ends, shots other than 1-4 show
                                    // their extra caption lines one per tick in a dialog before
                                    // moving on; shots 1-4 are captioned by paint and advance at
                                    // once.
                                    if (this.cutsceneShot < this.scriptLines[0].length && this.cutsceneShot != 1 && this.cutsceneShot != 2 && this.cutsceneShot != 3 && this.cutsceneShot != 4) {
                                      String[] lines = GameUtil.split(this.scriptLines[0][this.cutsceneShot], '\n');
                                      if (lines.length <= 1 || lines == null || this.cutsceneLine >= lines.length) {
                                        this.cutsceneLine = 0;
                                        this.cutsceneShot++;
                                        this.cutsceneFrame = 0;
                                      } else {
                                        TextDialog.getInstance(this).showWithImages(lines[this.cutsceneLine], null,  5);
                                        this.cutsceneLine++;
                                      }
                                    } else {
                                      this.cutsceneLine = 0;
                                      this.cutsceneShot++;
                                      this.cutsceneFrame = 0;
                                    }
                                  }
                                }
                                // Finishing the last shot or pressing key -7 resets the cursor and
                                // runs script 2.
                                if (this.cutsceneShot >= this.engine.sprites[this.spriteSets[0][0]].length || this.engine.getKey() == -7) {
                                  this.cutsceneShot = 0;
                                  this.cutsceneFrame = 0;
                                  this.cutsceneLine = 0;
                                  this.cutsceneStarted = false;
                                  this.scriptRunner.runScript(this.scripts[2], 12, levelFlag(-1, 1, 0, false), levelFlag(-1, 0, 0, false), this.scriptLines[2], null);
                                  return false;
                                }
                                this.dirtyFlags |= 1;
                                // Each cutscene tick sleeps 200 ms, so one 24-frame caption line
                                // lasts at least 4.8 seconds.
                                GameUtil.sleep(200);
                              } else {
                                packedState(0, 4, true);
                                this.scriptRunner.runScript(this.scripts[1], 12, levelFlag(-1, 1, 0, false), levelFlag(-1, 0, 0, false), this.scriptLines[1], null);
                              } break;
                              case 16:
                                if (this.scenes.size() == 0) {
                                  ItemMenu.openPage = 10;
                                  this.scenes.addElement(new ShopPanel(this));
                                }
                                ((ShopPanel)this.scenes.elementAt(0)).handleKey(keyCode, section);
                                break;
                              default:
                                break;
                              } 
        if (this.dirtyFlags != 0) {
          // Rebuilds draw order from the player and every listed actor before the engine flushes.
          if ((this.dirtyFlags & 2) != 0) {
            this.sortedSprites.removeAllElements();
            addSortedSprite(this.player);
            for (int q = 0; q < this.spriteList.size(); q++) {
              addSortedSprite((Actor) this.spriteList.elementAt(q));
            }
          }
          engine.flush();
        }
        return false;
      }
  /**
   * Returns true in every section except gameplay (4).
   */
  protected final boolean isRunning() {
    if (packedState(0, 0, false) != 4) {
      return true;
    }
    return false;
  }



  /**
   * Resets progress for a new game: every level becomes unvisited and the section is 15. Systems
   * are created before the player so map script 0 has a runner. Tasks are seeded from the task
   * table, and the achievement state and kill counters are reset. The resulting state is saved
   * once through a temporary AutoWalker.
   */
  final boolean startNewGame() {
    for (int q = 0; q < this.levelFlags.length; q++) {
      this.levelFlags[q] = null;
    }
    for (int q = 0; q < this.counters.length; q++) {
      this.counters[q] = 0;
    }
    this.idle = false;
    packedState(0, 15, true);
    initSystems();
    this.player = new Map(this);
    this.scriptRunner.runMapScript(0, false);
    this.player.reset();
    for (int q = 0; q < this.taskProgress.length; q++) {
      // Scans task table rows 0 through size/2-2; a row whose column 0 equals the task id copies
      // its columns 1-3, and the status and progress start at 0.
      for (int w = 0; w <= this.engine.taskTable.size() / 2 - 2; w++) {
        int taskId = GameUtil.readEntry(this.engine.taskTable, w, 0, 0, null, false);
        if (taskId == q) {
          this.taskProgress[q][0] = 0;
          this.taskProgress[q][1] = ((byte) GameUtil.readEntry(this.engine.taskTable, w, 1, 0, null, false));
          this.taskProgress[q][2] = ((byte) GameUtil.readEntry(this.engine.taskTable, w, 2, 0, null, false));
          this.taskProgress[q][3] = ((byte) GameUtil.readEntry(this.engine.taskTable, w, 3, 0, null, false));
          this.taskProgress[q][4] = 0;
        }
      }
    }
    for (int q = 0; q < this.engine.sceneFlags.length; q++) {
      this.engine.sceneFlags[q] = 0;
    }
    this.normalKills = 0;
    this.orcKills = 0;
    this.undeadKills = 0;
    this.skeletonKills = 0;
    this.potionsUsed = 0;
    for (int q = 0; q < this.achievementCount; q++) {
      this.achievementPeak[q] = 0;
      for (int w = 0; w < 2; w++) {
        this.achievementLevels[q][w] = 0;
      }
    }
    // Evaluates achievement 6 from the player's current state[5] without a notification.
    checkAchievement(this.achievementCount - 1, false);
    this.player.rangeValue = 0;
    this.engine.setSlotImage(9, 9);
    this.engine.setActive(true);
    EventManager.mounted = false;
    this.engine.saveScreen = new AutoWalker(this);
    this.engine.saveScreen.save();
    this.engine.saveScreen =  null;

    return true;
  }


  /**
   * Creates a fresh script runner and event manager, prepares the dialog factory for this world
   * and rewinds the cutscene cursor.
   */
  final void initSystems() {
    this.scriptRunner = new ActionRunner(this);
    this.eventManager = new EventManager(this);
    DialogFactory.getInstance(this.engine, this);
    this.cutsceneShot = 0;
    this.cutsceneLine = 0;
    this.cutsceneFrame = 0;
  }



  /**
   * After confirmation, runs map script 3 in both modes and sends trigger 3 to the actors before
   * the world is unloaded, then drops the canvas and player and returns to the menu; returns false
   * if the player declines.
   */
  final boolean exitToMenu() {
    if (TextDialog.getInstance(this).showConfirm(this.engine.getText(6, -1), 0)) {
      this.scriptRunner.runMapScript(3, false);
      this.scriptRunner.runMapScript(3, true);
      updateSprites(3, 0);
      this.engine.unloadWorld(this);
      if (this.canvas != null) {
        this.canvas = null;
      }
      TextDialog.getInstance(this).reset();
      this.player = null;
      this.engine.returnToMenu();
      System.gc();
      return true;
    }
    return false;
  }



  /**
   * Returns abs(nextInt()) reduced modulo bound, so bound 6 gives 0 to 5; a bound of zero or less
   * returns the absolute value unreduced.
   */
  protected final int randomInt(int bound) {
    int value = Math.abs(this.random.nextInt());
    if (bound > 0) {
      value %= bound;
    }
    return value;
  }



  /**
   * Draws the current frame: nothing while loading, the cutscene on levels 47-49, otherwise the
   * map and actors when dirty, then the open menu page. dirtyFlags is cleared only when no page is
   * open, so the map under a menu is redrawn on every call.
   */
  final void paint(Graphics g) {
    if (this.loading) {
      return;
    }
    // Once every shot has played, cutscene levels draw nothing until the closing script moves on.
    if (this.levelId == 47 || this.levelId == 48 || this.levelId == 49) {
      if (this.cutsceneShot < this.engine.sprites[this.spriteSets[0][0]].length) {
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if (this.cutsceneShot < 0) {
          g.setColor(16777215);
          g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
          return;
        } else {
          this.engine.drawSprite(g, this.engine.sprites[this.spriteSets[0][0]][this.cutsceneShot], (GameUtil.screenWidth / 2), (GameUtil.screenHeight / 2), this.cutsceneFrame, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);
          g.setColor(0);
          // Black bars 75 pixels tall cover the top and bottom of the shot.
          g.fillRect(0, 0, GameUtil.screenWidth, 75);
          g.fillRect(0, GameUtil.screenHeight - 75, GameUtil.screenWidth, 75);
          // Shots 1-4 draw their current caption line here, wrapped to the screen width less 16
          // and faded by captionLevel.
          if (this.cutsceneShot < this.scriptLines[0].length && (this.cutsceneShot == 1 || this.cutsceneShot == 2 || this.cutsceneShot == 3 || this.cutsceneShot == 4)) {
            String[] lines = GameUtil.split(this.scriptLines[0][this.cutsceneShot], '\n');
            g.setColor(16777215);
            if (lines.length <= 1 || lines == null || this.cutsceneLine >= lines.length) {
            } else {
              String[] wrapped = GameUtil.wrapText(lines[this.cutsceneLine], GameUtil.screenWidth - 16, true, 0, true);
              for (int q = 0; q < wrapped.length; q++) {
                GameUtil.drawEffectText(wrapped[q], GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(wrapped[q]) / 2, GameUtil.screenHeight - 2 - (GameUtil.screenHeight - 180) / 4 - wrapped.length * 10 + q * 20, g, 0, 3, 20, false, this.captionLevel);
              }
            }
          }
          GameUtil.drawEffectText("跳过", GameUtil.screenWidth - 1, GameUtil.screenHeight - 1, g, 0, 1, 40, true, 10);
          return;
        }
      } else {
        return;
      }
    }
    if ((this.dirtyFlags & 3) != 0) {
      if (this.canvas != null) {
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        // Shake shifts the drawing origin, and it is shifted back after the actors; a flash or
        // blackout replaces the map for that frame.
        this.canvas.applyShake(g);
        if (!this.canvas.drawFlash(g)) {
          if (!this.canvas.drawBlackout(g)) {
            // On the backdrop level and level 46, one sprite is drawn at the camera offset in
            // place of the tile map, and the map bit stays set so it is redrawn every frame.
            if (this.backdropLevel != this.levelId && this.levelId != 46) {
              this.canvas.render(g);
            } else {
              short x = this.viewport[6];
              int y = this.viewport[7] + 0xb3;
              this.engine.drawSprite(g, this.engine.sprites[this.spriteSets[1][1]][0], x, y, 0, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);
              this.dirtyFlags |= 1;
            }
          }
        }
        this.canvas.renderSprites(g);
        if (this.canvas.flashTimer > 0) {
          this.canvas.flashTimer--;
        }
        if (this.canvas.shakeTime > 0) {
          g.translate(-this.canvas.shakeOffsetX, -this.canvas.shakeOffsetY);
        }
        this.player.paint(g);

        // A critical flash keeps the shake running and draws the cursor image at the screen
        // centre, except during scripted scenes.
        if (this.player.critFlashTime > 0 && !this.scriptedScene) {
          this.canvas.shakeTime = 2;
          this.engine.drawImage(g, this.engine.cursorImage, (GameUtil.screenWidth / 2), (GameUtil.screenHeight / 2), 19, -1, null);
        }
        this.canvas.drawLetterbox(g);
      }
    }
    if (ItemMenu.openPage != -1) {
      if (this.scenes == null || this.scenes.size() == 0) {
        return;
      }
      this.shaking = false;
      // Pages match those set in processFrame; page 9 draws nothing here.
      switch (ItemMenu.openPage) {
        case 0:
          ((StatusScreen)scenes.elementAt(0)).paint(g);
          return;
        case 1:
          ((ItemMenu2)scenes.elementAt(0)).paint(g);
          return;
        case 2:
          ((TalentScreen)scenes.elementAt(0)).paint(g);
          return;
        case 3:
          ((MenuScreen)scenes.elementAt(0)).paint(g);
          return;
        case 4:
          ((MenuScreen)scenes.elementAt(0)).paint(g);
          return;
        case 5:
          ((UpgradeView)scenes.elementAt(0)).paint(g);
          return;
        case 6:
          ((MusicOptionView)scenes.elementAt(0)).paint(g);
          return;
        case 7:
          ((ShopMenu)scenes.elementAt(0)).paint(g);
          return;
        case 8:
          ((MenuScreen)scenes.elementAt(0)).paint(g);
          return;
        case 9:
        default:
          break;
        case 10:
          ((ShopPanel)scenes.elementAt(0)).paint(g);
          return;
      }
    } else {
      this.dirtyFlags = 0;
    }
  }



  /**
   * Reads or writes one flag of a level; a negative level means the current one from packed field
   * 2. It returns 7 for an unvisited level or an index outside the array, and 0 after a write;
   * processFrame reads flags 1 and 0 as script arguments.
   */
  final byte levelFlag(int level, int index, int value, boolean set) {
    if (level < 0) {
      level = packedState(2, 0, false);
    }
    byte[] flags;
    if ((flags = this.levelFlags[level]) == null) {
      return 7;
    }
    if (index < 0 || index >= flags.length) {
      return 7;
    }
    if (flags == null) {
      return 0;
    }
    if (set) {
      flags[index] = ((byte)value);
      return 0;
    }
    return flags[index];
  }



  /**
   * Packs small values into counters: fields 0-3 are 8-bit slots of counters[1] at bit field*8.
   * Setting field 2 to 13 clears bits 16-23 and ORs in 13<<16. Values are ORed in unmasked, so
   * each must fit its slot. Reads return 0 for a set call.
   */
  final int packedState(int field, int value, boolean set) {
    int result = 0;
    if (set) {
      if (field < 4) {
        int shift = field << 3;
        this.counters[1] &= ~(255 << shift);
        this.counters[1] |= (value << shift);
      } else {
        int shift = field << 4;
        this.counters[2] &= ~(65535 << shift);
        this.counters[2] |= (value << shift);
      }
    } else {
      if (field < 4) {
        int shift = field << 3;
        result = ((this.counters[1] >> shift) & 255);
      } else {
        int shift = field << 4;
        result = ((this.counters[2] >> shift) & 65535);
      }
    }
    return result;
  }


  /**
   * Equipment counts come from the player's item list (entry[0] id, entry[2] count), and one more
   * is added when countWorn and one of the six equipment slots, state 14-19, holds id+1. Otherwise
   * itemId indexes the potion stacks.
   */
  final byte countHeld(int itemId, boolean isEquipment, boolean countWorn) {
    byte count = 0;
    if (isEquipment) {
      for (int q = 0; q < this.player.items.size(); q++) {
        byte[] entry = (byte[])this.player.items.elementAt(q);
        if (itemId == entry[0]) {
          count = entry[2];
          break;
        }
      }
      if (countWorn) {
        for (int q = 0; q < 6; q++) {
          if (itemId == this.player.state[q + 14] - 1) {
            return (byte)(count + 1);
          }
        }
      }
    } else {
      count = this.player.stacks[itemId][2];
    }
    return count;
  }



  /**
   * Item ids are 1-based rows of the item table, and column 6 holds the level; ids of 0 or below
   * return -1.
   */
  final byte getItemLevel(short itemId) {
    if (itemId <= 0) {
      return -1;
    }
    return ((byte) GameUtil.readEntry(this.engine.itemTable, itemId - 1, 6, 0, null, false));
  }



  /**
   * Only a task with status 1 whose progress has reached its target becomes done (2); the
   * achievement countdown starts only if it is not already running.
   */
  final void markTaskDone(int taskId) {
    if (this.taskProgress[taskId][0] == 1 && this.taskProgress[taskId][4] >= this.taskProgress[taskId][3]) {
      this.taskProgress[taskId][0] = 2;
      if (this.achievementDelay == 0) {
        this.achievementDelay = 9;
      }
    }
  }


  /**
   * Names, effects and goals are read at id*6+level, so achievement 2 at level 3 reads entry 15;
   * the next-level getters add one and are meant for levels below 5.
   */
  final String getAchievementName(int id) {
    int index = id * 6 + this.achievementLevels[id][0];
    return this.achievementNames[index];
  }

  final String getAchievementNextName(int id) {
    int index = id * 6 + this.achievementLevels[id][0] + 1;
    return this.achievementNames[index];
  }

  final String getAchievementEffect(int id) {
    int index = id * 6 + this.achievementLevels[id][0];
    return this.achievementEffects[index];
  }

  final String getAchievementNextEffect(int id) {
    int index = id * 6 + this.achievementLevels[id][0] + 1;
    return this.achievementEffects[index];
  }

  final String getAchievementGoal(int id) {
    int index = id * 6 + this.achievementLevels[id][0];
    return this.achievementGoals[index];
  }


  /**
   * Recomputes one achievement's level from its counter and announces it only when it rises above
   * the stored peak. With orcKills 55, achievement 0 becomes level 3; if the peak was 2, the peak
   * becomes 3 and the dialog names entry 3. A counter below the first threshold leaves the level
   * unchanged.
   */
  final void checkAchievement(int index, boolean showNotification) {
    switch (index) {
      case 0:
        if (this.orcKills >= 200) {
          this.achievementLevels[index][0] = 5;
        } else if (this.orcKills >= 100) {
          this.achievementLevels[index][0] = 4;
        } else if (this.orcKills >= 50) {
          this.achievementLevels[index][0] = 3;
        } else if (this.orcKills >= 30) {
          this.achievementLevels[index][0] = 2;
        } else if (this.orcKills >= 10) {
          this.achievementLevels[index][0] = 1;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      case 1:
        if (this.undeadKills >= 400) {
          this.achievementLevels[index][0] = 5;
        } else if (this.undeadKills >= 200) {
          this.achievementLevels[index][0] = 4;
        } else if (this.undeadKills >= 100) {
          this.achievementLevels[index][0] = 3;
        } else if (this.undeadKills >= 60) {
          this.achievementLevels[index][0] = 2;
        } else if (this.undeadKills >= 20) {
          this.achievementLevels[index][0] = 1;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      case 2:
        if (this.skeletonKills >= 200) {
          this.achievementLevels[index][0] = 5;
        } else if (this.skeletonKills >= 100) {
          this.achievementLevels[index][0] = 4;
        } else if (this.skeletonKills >= 50) {
          this.achievementLevels[index][0] = 3;
        } else if (this.skeletonKills >= 30) {
          this.achievementLevels[index][0] = 2;
        } else if (this.skeletonKills >= 10) {
          this.achievementLevels[index][0] = 1;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      case 3:
      {
        byte level = 0;
        // Gold can only raise this level, so spending gold never lowers it.
        if (this.player.gold >= 99999) {
          level = 5;
        } else if (this.player.gold >= 50000) {
          level = 4;
        } else if (this.player.gold >= 10000) {
          level = 3;
        } else if (this.player.gold >= 5000) {
          level = 2;
        } else if (this.player.gold >= 1000) {
          level = 1;
        }
        if (level > this.achievementLevels[index][0]) {
          this.achievementLevels[index][0] = level;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      }
      case 4:
        if (this.normalKills >= 800) {
          this.achievementLevels[index][0] = 5;
        } else if (this.normalKills >= 400) {
          this.achievementLevels[index][0] = 4;
        } else if (this.normalKills >= 200) {
          this.achievementLevels[index][0] = 3;
        } else if (this.normalKills >= 100) {
          this.achievementLevels[index][0] = 2;
        } else if (this.normalKills >= 40) {
          this.achievementLevels[index][0] = 1;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      case 5:
        if (this.potionsUsed >= 90) {
          this.achievementLevels[index][0] = 5;
        } else if (this.potionsUsed >= 70) {
          this.achievementLevels[index][0] = 4;
        } else if (this.potionsUsed >= 50) {
          this.achievementLevels[index][0] = 3;
        } else if (this.potionsUsed >= 30) {
          this.achievementLevels[index][0] = 2;
        } else if (this.potionsUsed >= 10) {
          this.achievementLevels[index][0] = 1;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      case 6:
        if (this.player.state[5] >= 60) {
          this.achievementLevels[index][0] = 5;
        } else if (this.player.state[5] >= 40) {
          this.achievementLevels[index][0] = 4;
        } else if (this.player.state[5] >= 20) {
          this.achievementLevels[index][0] = 3;
        } else if (this.player.state[5] >= 10) {
          this.achievementLevels[index][0] = 2;
        } else if (this.player.state[5] >= 5) {
          this.achievementLevels[index][0] = 1;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      case 7:
        // When the achievement's flag [1] is 1, the old level's stat reward is removed and the new
        // one applied, so attributes and max hit points follow the level change.
        if (this.coinsEarned >= 16) {
          if (this.achievementLevels[index][1] == 1) {
            applyAchievementReward(this.achievementLevels[index][0], -1);
            this.achievementLevels[index][0] = 5;
            applyAchievementReward(this.achievementLevels[index][0], 1);
          }
          this.achievementLevels[index][0] = 5;
        } else if (this.coinsEarned >= 12) {
          if (this.achievementLevels[index][1] == 1) {
            applyAchievementReward(this.achievementLevels[index][0], -1);
            this.achievementLevels[index][0] = 4;
            applyAchievementReward(this.achievementLevels[index][0], 1);
          }
          this.achievementLevels[index][0] = 4;
        } else if (this.coinsEarned >= 8) {
          if (this.achievementLevels[index][1] == 1) {
            applyAchievementReward(this.achievementLevels[index][0], -1);
            this.achievementLevels[index][0] = 3;
            applyAchievementReward(this.achievementLevels[index][0], 1);
          }
          this.achievementLevels[index][0] = 3;
        } else if (this.coinsEarned >= 4) {
          if (this.achievementLevels[index][1] == 1) {
            applyAchievementReward(this.achievementLevels[index][0], -1);
            this.achievementLevels[index][0] = 2;
            applyAchievementReward(this.achievementLevels[index][0], 1);
          }
          this.achievementLevels[index][0] = 2;
        } else if (this.coinsEarned > 0) {
          this.achievementLevels[index][0] = 1;
        }
        if (this.achievementLevels[index][0] > this.achievementPeak[index]) {
          this.achievementPeak[index] = this.achievementLevels[index][0];
          if (showNotification) {
            TextDialog.getInstance(this).showWithImages(new StringBuffer().append("获得成就：").append(getAchievementName(index)).toString(), null, 2);
          }
        }
        break;
      default:
        break;
    }
  }



  /**
   * Adds (direction 1) or removes (direction -1) the stat bonus of an achievement level; max hit
   * points change by 12 per point of attributes[9], so level 3 gives +30 and +360.
   */
  final void applyAchievementReward(int level, int direction) {
    switch (level) {
      case 1:
        this.player.attributes[7] += direction * 2;
        this.player.attributes[9] += direction * 2;
        this.player.hitPoints[1] += direction * 24;
        break;
      case 2:
        this.player.attributes[7] += direction * 10;
        this.player.attributes[9] += direction * 10;
        this.player.hitPoints[1] += direction * 120;
        break;
      case 3:
        this.player.attributes[7] += direction * 30;
        this.player.attributes[9] += direction * 30;
        this.player.hitPoints[1] += direction * 360;
        break;
      case 4:
        this.player.attributes[7] += direction * 40;
        this.player.attributes[8] += direction * 40;
        this.player.attributes[9] += direction * 40;
        this.player.hitPoints[1] += direction * 480;
        break;
      case 5:
        this.player.attributes[7] += direction * 70;
        this.player.attributes[8] += direction * 70;
        this.player.attributes[9] += direction * 70;
        this.player.hitPoints[1] += direction * 840;
        break;
      default:
        break;
    }
  }

  /**
   * Builds the purchase dialog text from line itemIndex of engine text 10, filling its price
   * placeholders. Item 17 uses fixed values, and the rest use the price text and a zero total.
   * Every listed case passes a null title and price, and the dialog's answer is returned.
   */
  final boolean purchaseItem(int itemIndex, String label, int cost, int maxAmount) {
    String currencyName, text;
    currencyName = Integer.toString(0);
    String[] shopTexts = GameUtil.split(this.engine.texts[10], '\n');
    text = shopTexts[itemIndex];
    if (itemIndex == 17) {
      text = replaceAll(text, "2条", "1条");
      text = replaceAll(text, "[PRICE]", "4");
      text = replaceAll(text, "[TOTAL_PRICE]", new StringBuffer().append(4).toString());
    } else {
      text = replaceAll(text, "[TOTAL_PRICE]", currencyName);
      text = replaceAll(text, "[PRICE]", unnamed.Pricing.priceText(false));
    }

    String price = "0";
    String title = "";
    switch (itemIndex) {
      case 0:
      case 1:
      case 4:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
        price = null;
        title = null;
        break;
      case 2:
      case 3:
        price = null;
        title = null;
        break;
      case 5:
        price = null;
        title = null;
        break;
      case 6:
      case 17:
        price = null;
        title = null;
        break;
      case 7:
        price = null;
        title = null;
        break;
      case 8:
      case 9:
        price = null;
        title = null;
        break;
      case 10:
        price = null;
        title = null;
        break;
      case 11:
        price = null;
        title = null;
        break;
      default:
        break;
    }
    boolean retVal = false;
    retVal = DialogFactory.getInstance(this.engine, this).showPurchase(0, title
            , price, text, 1, maxAmount);

    return retVal;
  }

  // Replaces every occurrence of search in text with replacement.
  private static String replaceAll(String text, String search, String replacement) {
    // An identical search and replacement reference returns the text unchanged. Each match's
    // prefix plus the replacement is appended to updated, and the rest is searched again.
    // Replacing "[PRICE]" with "4" in "a[PRICE]b" gives "a4b".
    String original = text;
    String result = text;
    if (search == replacement) {
      return original;
    }
    int pos = result.indexOf(search);
    String updated = "";
    while (pos >= 0) {
      String before = result.substring(0, pos);
      updated = new StringBuffer().append(updated).append(before).append(replacement).toString();
      int nextPos = pos + search.length();
      // A match reaching the end of the text leaves no remainder to append.
      if (nextPos >= original.length()) {
        result = "";
        break;
      }
      result = result.substring(nextPos);
      pos = result.indexOf(search);
    }
    updated = new StringBuffer().append(updated).append(result).toString();
    return updated;
  }

  /**
   * Counts loads of level 43.
   */
  byte level43Visits = 0;
  /**
   * Caption brightness passed to drawEffectText; processFrame raises it while captionBrightening
   * is true and lowers it afterwards.
   */
  private  int captionLevel = 0;
  private boolean captionBrightening = true;

}
