/*
 * Draws the character status page and lets the player spend stat points on three attributes. paint
 * reads player fields on every call and places each value at a position that engine.layoutPosition
 * returns for a numbered layout slot. handleKey changes selectedRow and the player's attributes.
 * The two methods share selectedRow: paint draws the cursor at layout slot 32 + selectedRow, and
 * handleKey uses the same rows 0 to 2. So row 0, 1 and 2 both show and raise attributes[7], [8]
 * and [9]. Cursor icons appear only while MenuScreen.focused is true, and key -7 clears that flag.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class StatusScreen extends ItemMenu {
  /**
   * Index of the highlighted attribute row, 0 to 2, kept in range by GameUtil.wrapIndex with a
   * count of 3.
   */
  private int selectedRow;
  /**
   * Last cursor position computed by paint, refreshed only while the menu is focused.
   */
  private short[] iconPos;

  public StatusScreen(GameWorld game) {
    super(game);
    this.engine = game.engine;
    this.selectedRow = 0;
  }

  final void paint(Graphics graphics) {
    // Every value is anchored to the screen centre plus a layout slot; the returned array holds x
    // at [0] and y at [1].
    short[] coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 9);
    this.engine.drawSprite(graphics, this.game.player.frames[0], coords[0] + 35, coords[1] + 25, this.game.counters[0] / 2, -1, this.game.lastClipBounds, GameUtil.screenWidth, GameUtil.screenHeight);
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 28);
    drawValue(graphics, coords[0] + 20, coords[1] - 3, String.valueOf(this.game.player.state[5]));
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 27);
    // paint also writes game state here: current HP above the maximum is lowered to the maximum
    // before drawing, so the text never reads, for example, 120/100.
    if (this.game.player.hitPoints[0] > this.game.player.hitPoints[1])
      this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
    drawValue(graphics, coords[0] + 20, coords[1] - 3, this.game.player.hitPoints[0] + "/" + this.game.player.hitPoints[1]);
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 26);
    // equipped records whether an achievement with achievementLevels[i][1] == 1 has been drawn. At
    // i == 7, if none has been, icon frame 8 is drawn instead. The fallback is only reached when
    // achievementCount exceeds 7, and a match found after index 7 is drawn as well.
    int equipped = 0;
    for (int i = 0; i < game.achievementCount; i++) {
      if (game.achievementLevels[i][1] == 1) {
        engine.drawImage(graphics, engine.cursorImage, coords[0] + 35, coords[1], 10, i, null);
        equipped = 1;
      }
      if (i == 7 && equipped == 0) {
        engine.drawImage(graphics, engine.cursorImage, coords[0] + 35, coords[1], 10, 8, null);
      }
    }
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 34);
    drawValue(graphics, coords[0] + 20, coords[1] - 3, String.valueOf(this.game.player.attributes[9]));
    // The marker appears only when a point can really be spent, with the same two checks handleKey
    // uses: points left and the value below the 999 cap.
    if (this.game.player.statPoints > 0 && this.game.player.attributes[9] < 999) {
      this.engine.drawImage(graphics, this.engine.layout, coords[0] + 40 - 7, coords[1] - 3 - 6, 8, 0, null);
      this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 40, coords[1] - 3, 6, 12, null);
    }
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 32);
    drawValue(graphics, coords[0] + 20, coords[1] - 3, String.valueOf(this.game.player.attributes[7]));
    if (this.game.player.statPoints > 0 && this.game.player.attributes[7] < 999) {
      this.engine.drawImage(graphics, this.engine.layout, coords[0] + 40 - 7, coords[1] - 3 - 6, 8, 0, null);
      this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 40, coords[1] - 3, 6, 12, null);
    }
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 33);
    drawValue(graphics, coords[0] + 20, coords[1] - 3, String.valueOf(this.game.player.attributes[8]));
    if (this.game.player.statPoints > 0 && this.game.player.attributes[8] < 999) {
      this.engine.drawImage(graphics, this.engine.layout, coords[0] + 40 - 7, coords[1] - 3 - 6, 8, 0, null);
      this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 40, coords[1] - 3, 6, 12, null);
    }
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 31);
    // Derived value, attributes[21] plus half of attributes[7] with integer division, e.g. 12 + 15
    // / 2 = 19.
    drawValue(graphics, coords[0] + 20, coords[1] - 3, String.valueOf(this.game.player.attributes[21] + this.game.player.attributes[7] / 2));
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 30);
    // attributes[12] + attributes[8] / 2 + attributes[9], e.g. 5 + 9 / 2 + 3 = 12.
    drawValue(graphics, coords[0] + 20, coords[1] - 3, String.valueOf(this.game.player.attributes[12] + this.game.player.attributes[8] / 2 + this.game.player.attributes[9]));
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 29);
    // A bonus applies only when equipment[0][4] is a positive multiple of 3. A value of 3 gives (3
    // / 3 + 1) * 5 = 10 and 6 gives 15, while 4 or 0 give nothing.
    int pendingBonusLevel = 0;
    if (this.game.player.equipment[0][4] % 3 == 0 && this.game.player.equipment[0][4] > 0)
      pendingBonusLevel = (this.game.player.equipment[0][4] / 3 + 1) * 5;
    // Sum shown as a percentage, e.g. critChance 5 + 40 / 20 + statusTimers[0] 0 + bonus 10 = 17%.
    drawValue(graphics, coords[0] + 20, coords[1] - 3,
      this.game.player.critChance + this.game.player.attributes[8] / 20 + this.game.player.statusTimers[0] + pendingBonusLevel + "%");
    coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 35);
    drawValue(graphics, coords[0] + 30, coords[1] - 3, this.game.player.statPoints + "");
    // Focus-only overlay: the row cursor at slot 32 + selectedRow, plus two icons at slots 59 and
    // 58.
    if (MenuScreen.focused) {
      this.iconPos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 32 + this.selectedRow);
      this.engine.drawImage(graphics, this.engine.cursorImage, this.iconPos[0] + 43, this.iconPos[1], 5, 2, null);
      coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 59);
      this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] - 10, coords[1], 5, 0, null);
      coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 58);
      this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] - 5, coords[1], 5, 1, null);
    }
  }

  private void drawValue(Graphics graphics, int x, int y, String s) {
    this.game.engine.drawText(graphics, x, y, s, false, null, 6, 5);
  }

  /**
   * Key 53 (Canvas.KEY_NUM5 in MIDP), -6 and -5 spend a point on the selected row. Handled keys
   * end with engine.flush, while ignored keys return before it.
   */
  final void handleKey(int keyCode, int section) {
    switch (keyCode) {
      case 53:
      case -6:
      case -5:
        // With no points left nothing changes, but the flush below still runs.
        if (this.game.player.statPoints > 0)
          switch (this.selectedRow) {
            case 0:
              // Each row is capped at 999 and costs one point. Row 0 also raises max HP by 2 and
              // row 2 raises it by 10. Current HP is untouched, so 80/100 becomes 80/102.
              if (this.game.player.attributes[7] < 999) {
                this.game.player.attributes[7]++;
                this.game.player.statPoints--;
                this.game.player.hitPoints[1] += 2;
              }
              break;
            case 1:
              if (this.game.player.attributes[8] < 999) {
                this.game.player.attributes[8]++;
                this.game.player.statPoints--;
              }
              break;
            case 2:
              if (this.game.player.attributes[9] < 999) {
                this.game.player.attributes[9]++;
                this.game.player.statPoints--;
                this.game.player.hitPoints[1] += 10;
              }
              break;
          }
        break;
      // Keys 52 and 54 (KEY_NUM4 and KEY_NUM6) and -4 and -3 are swallowed without a flush.
      case -4:
      case -3:
      case 52:
      case 54:
        return;
      case -2:
      case -1:
      case 50:
      case 56:
        // Keys 50 and 56 (KEY_NUM2 and KEY_NUM8) and -1 and -2 move among the three rows through
        // GameUtil.wrapIndex with a count of 3.
        this.selectedRow = GameUtil.wrapIndex(this.selectedRow, 3, keyCode, 6);
        break;
      case -7:
        // Drops focus, which also hides the cursor drawn by paint.
        MenuScreen.focused = false;
        break;
      default:
        return;
    }
    this.engine.flush();
  }
}
