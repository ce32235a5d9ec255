/*
 * Shows a talent tree of 17 nodes and lets the player raise talents, bind them to four shortcut
 * slots and read their descriptions. paint and handleKey share a mode in selectedSlot: 0 browses
 * the tree, 3 shows an option list built from optionFlags, 1 picks a shortcut slot and 2 shows a
 * scrollable description. Talent data comes from engine.skillTable through GameUtil.readEntry,
 * with a column number choosing each field, and node k sits at layout slot k + 29. In mode 0 a
 * confirm key opens mode 3, whose options 1, 3 and 8 lead to a level-up, mode 1 and mode 2. Key -7
 * steps back toward mode 0 and then drops focus.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class TalentScreen extends ItemMenu {
  /**
   * Index of the highlighted node, 0 to 16, changed through the neighbour entries in column 6
   * rather than by arithmetic.
   */
  private int skillIndex;
  /**
   * Pixels the marquee text has moved left. It grows by 2 on each paint in mode 0 and is reset
   * when the text has passed or when a navigation key is pressed in mode 0.
   */
  private short marqueeOffset = 0;
  /**
   * First visible line of the description panel in mode 2, reset to 0 each time the panel opens.
   */
  private int textScroll;

  public TalentScreen(GameWorld game) {
    super(game);
    this.engine = game.engine;
    this.skillIndex = 0;
  }

  final void paint(Graphics graphics) {
    short frameX;
    short frameY;
    short[] pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, 19);
    frameX = pos[0];
    frameY = pos[1];
    short frameEndX;
    short frameEndY;
    pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, 20);
    frameEndX = pos[0];
    frameEndY = pos[1];
    // Clips to the tree frame between layout slots 19 and 20, inset 4 pixels, so nodes and lines
    // outside it are cut off.
    graphics.setClip(frameX + 4, frameY + 4, frameEndX - frameX - 7, frameEndY - frameY - 8);
    String[] entry = new String[]{""};
    int cursorY;
    int cursorX;
    // Cursor for the selected node sits 25 pixels left of its slot and, since -90 + 100 = 10, 10
    // pixels below it.
    pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, this.skillIndex + 29);
    cursorX = pos[0] - 25;
    cursorY = pos[1] - 90 + 100;
    short offX;
    short offY;

    // The tree is shifted relative to node 0's slot, and every node and line below is drawn at its
    // slot position minus offX and offY.
    pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, 29);
    offX = (short) (pos[0] - GameUtil.screenWidth / 2 + 39 - 30);
    offY = (short) (pos[1] - GameUtil.screenHeight / 2 + 90);
    // connection lines to the prerequisite talents
    for (int j = 0; j < 17; ++j) {
      short nodeX;
      short nodeY;
      pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, j + 29);
      nodeX = pos[0];
      nodeY = pos[1];
      // Column 5 holds "a/b" talent indices and an empty entry draws nothing. A second index of 0
      // means only the first line is drawn.
      GameUtil.readEntry(this.engine.skillTable, j, 5, 0, entry, false);
      if (!entry[0].equals("")) {
        graphics.setColor(255, 0, 0);
        entry = GameUtil.split(entry[0], '/');
        short[] prereqPos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, Integer.parseInt(entry[0]) + 29);
        graphics.drawLine(nodeX - offX, nodeY - offY, prereqPos[0] - offX, prereqPos[1] - offY);
        if (Integer.parseInt(entry[1]) != 0) {
          prereqPos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, Integer.parseInt(entry[1]) + 29);
          graphics.drawLine(nodeX - offX, nodeY - offY, prereqPos[0] - offX, prereqPos[1] - offY);
        }
      }
    }
    // Nodes are drawn in a second pass so they cover the lines. Each node gets a frame image, a
    // base icon (frame 17), its own icon (frame j) and its level from skillData[j][1], all clipped
    // to the inset frame.
    for (int j = 0; j < 17; ++j) {
      short nodeX;
      short nodeY;
      pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, j + 29);
      nodeX = pos[0];
      nodeY = pos[1];
      short[] clip;
      (clip = new short[4])[0] = (short) (frameX + 4);
      clip[1] = (short) (frameY + 4);
      clip[2] = (short) (frameEndX - 3);
      clip[3] = (short) (frameEndY - 4);
      this.engine.drawImage(graphics, this.engine.layout, nodeX - offX - 11, nodeY - offY - 10, 8, 0, clip);
      this.engine.drawImage(graphics, this.engine.cursorImage, nodeX - offX, nodeY - offY, 8, 17, clip);
      this.engine.drawImage(graphics, this.engine.cursorImage, nodeX - offX, nodeY - offY, 8, j, clip);
      this.game.engine.drawText(graphics, nodeX - offX - 8, nodeY - offY - 8, this.game.player.skillData[j][1] + "", false, clip, 6, 5);
    }
    // Remaining talent points are printed after the label, shifted right by the label's width.
    GameUtil.drawText("\u5929\u8d4b:", GameUtil.screenWidth / 2 + 45, frameEndY - GameUtil.font.getHeight() - 30, graphics, 65535, 3481451, 20);
    this.game.engine.drawText(graphics, GameUtil.screenWidth / 2 + 45 + GameUtil.font.stringWidth("\u5929\u8d4b:"), frameEndY - GameUtil.font.getHeight() - 30 + 5, this.game.player.skillPoints + "", false, null, 6, 5);
    short[] boxStart = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, 21);
    short boxX = boxStart[0];
    short boxY = boxStart[1];
    short[] boxEnd = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, 24);
    // Description box between layout slots 21 and 24. The marquee string is the name, a full-width
    // colon, then the text from column 11.
    graphics.setClip(boxX + 2, boxY - 3, boxEnd[0] - boxX, boxEnd[1] - boxY);
    String marqueeText = "";
    marqueeText = new StringBuffer(String.valueOf(marqueeText)).append(skillName(this.skillIndex)).append("\uff1a").toString();
    GameUtil.readEntry(this.engine.skillTable, this.skillIndex, 11, 0, entry, false);
    marqueeText = new StringBuffer(String.valueOf(marqueeText)).append(entry[0]).toString();
    // Width is measured here so the wrap test below knows when the text has moved fully out of the
    // box.
    short textWidth = (short) GameUtil.font.stringWidth(marqueeText);
    graphics.setClip(boxX + 2, boxY - 3, boxEnd[0] - boxX, boxEnd[1]);
    if (MenuScreen.focused)
      GameUtil.drawText(marqueeText, boxEnd[0] - this.marqueeOffset, boxY + 30 - 33, graphics, 65535, 3481451, 20);
    if (MenuScreen.focused && cursorX != -1 && cursorY != -1) {
      // In mode 0 the cursor bobs by counters[0] / 2 % 3 + 1 pixels, otherwise by a fixed 1. A
      // counter of 10 gives 10 / 2 = 5, 5 % 3 = 2, so an offset of 3.
      int bounce = 1;
      if (this.selectedSlot == 0)
        bounce = this.game.counters[0] / 2 % 3 + 1;
      this.engine.drawImage(graphics, this.engine.cursorImage, cursorX + bounce + 30, cursorY + bounce, 5, 2, null);
    }
    // scrolling description text
    if (this.selectedSlot == 0) {
      // Wraps once the offset exceeds the text width plus the box width. Text 150 wide in a box
      // 100 wide restarts after 250.
      this.marqueeOffset += 2;
      if ((this.marqueeOffset > textWidth + boxEnd[0] - boxX))
        this.marqueeOffset = 0;
    }
    // Clip reset so the popups below can draw anywhere on screen.
    graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    if (this.selectedSlot == 1) {
      // Mode 1 draws four shortcut slots 28 pixels apart. Each shows its bound talent's icon
      // unless it holds -1, with labels from messages 55 to 58 and the bobbing cursor on
      // scrollOffset.
      this.engine.drawBox(graphics, -5 + (GameUtil.screenWidth / 2 - 56), -36 + (GameUtil.screenHeight / 2), 122, 36 + 8 + 28, 16777215, 16, 16, 0, 5, 3);
      for (int j = 0; j < 4; ++j) {
        short slotX = (short) (14 + (GameUtil.screenWidth / 2 - 56) + j * 28);
        short slotY = (short) (8 + (GameUtil.screenHeight / 2 - 36) + 10);
        this.engine.drawImage(graphics, this.engine.cursorImage, slotX, slotY, 8, 17, null);
        if (this.game.player.shortcuts[j] != -1)
          this.game.engine.drawImage(graphics, this.game.engine.cursorImage, slotX, slotY, 8, this.game.player.shortcuts[j], null);
        GameUtil.drawText(this.game.messages[j + 55], slotX - GameUtil.font.stringWidth(this.game.messages[j + 55]) / 2, slotY + 15, graphics, 5912108, 13669736, 20);
        if (j == this.scrollOffset) {
          int bounce = this.game.counters[0] / 2 % 3 + 1;
          this.engine.drawImage(graphics, this.engine.cursorImage, slotX + bounce, slotY + bounce, 5, 2, null);
        }
      }
      drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 36, 3);
    }
    if (this.selectedSlot == 2) {
      // Mode 2 wraps name, colon, newline and column 7 to 102 pixels, and TextDialog draws it from
      // line textScroll. The arrows appear only when lines exist above or below the 112 /
      // lineHeight visible ones.
      this.engine.drawBox(graphics, -5 + (GameUtil.screenWidth / 2 - 56), GameUtil.screenHeight / 2 - 60, 112 + 10, 60 + 60, 16777215, 16, 16, 0, 5, 3);
      GameUtil.readEntry(this.engine.skillTable, this.skillIndex, 7, 0, entry, false);
      String[] lines = GameUtil.wrapText(skillName(this.skillIndex) + "\uff1a\n" + entry[0], 102, false, 0, true);
      TextDialog dialog = TextDialog.getInstance(this.game);
      dialog.drawPanel(graphics, 5 + (GameUtil.screenWidth / 2 - 56), GameUtil.screenHeight / 2 - 60 + 4, 112 + 10, 112 + 4, lines, this.textScroll, null, 5912108, 13669736, false);
      int visibleLines = 112 / GameUtil.lineHeight;
      if (this.textScroll > 0)
        this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 60 - 15, 4, 2, null);
      if ((this.textScroll + visibleLines) < lines.length)
        this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 + 2, -15 + (GameUtil.screenHeight / 2 + 60), 4, 3, null);
      drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 2);
    }
    if (this.selectedSlot == 3) {
      short panelHeight;
      // Height is 24 pixels per option plus one spare row, so three options give 96.
      panelHeight = (short) (24 * (this.options.length + 1));
      this.engine.drawBox(graphics, -5 + (GameUtil.screenWidth / 2 - 36), GameUtil.screenHeight / 2 - panelHeight / 2, 30 + 36 + 8 + 8, panelHeight, 16777215, 16, 16, 0, 5, 3);
      drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + panelHeight / 2, 3);
      for (int j = 0; j < this.options.length; ++j) {
        GameUtil.drawText(menuLabels[this.options[j]], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - panelHeight / 2 + 5 + j * 24, graphics, 5912108, 13669736, 17);
        if (j == this.tabIndex) {
          int selOffset = this.game.counters[0] / 2 % 3 + 1;
          this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 + 6 + selOffset, GameUtil.screenHeight / 2 - panelHeight / 2 + 5 + j * 24 + selOffset + 10, 5, 2, null);
        }
      }
    }
    // Focus icons at slots 17 and 20 of layout 2.
    if (MenuScreen.focused) {
      pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, 17);
      this.engine.drawImage(graphics, this.engine.cursorImage, pos[0] - 10, pos[1], 5, 0, null);
      pos = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 2, 20);
      this.engine.drawImage(graphics, this.engine.cursorImage, pos[0] - 5, pos[1], 5, 1, null);
    }
  }

  /**
   * Confirm keys act by mode and navigation keys move inside the current mode. Of 48 and -7 only
   * -7 changes state, though 48 still reaches the flush. Other keys return without flushing.
   */
  final void handleKey(int keyCode, int layoutId) {
    switch (keyCode) {
      case 53:
      case -6:
      case -5:
        if (this.selectedSlot == 0) {
          // build the option list for the selected talent
          byte count = 0;
          // Options 1 and 8 are always set, and 3 only when EventManager.isPassive does not return
          // 1. The set flags are counted, then compacted into options, so with only these three
          // set options is {1, 3, 8}.
          this.optionFlags[1] = 1;
          if (EventManager.isPassive((byte) this.skillIndex) != 1)
            this.optionFlags[3] = 1;
          this.optionFlags[8] = 1;
          for (int i = 0; i < this.optionFlags.length; ++i)
            if (this.optionFlags[i] == 1)
              ++count;
          this.options = new byte[count];
          count = 0;
          for (int i = 0; i < this.optionFlags.length; ++i)
            if (this.optionFlags[i] == 1) {
              this.options[count] = (byte) i;
              ++count;
            }
          this.selectedSlot = 3;
        } else if (this.selectedSlot == 1) {
          // Refreshes the talent leaving the slot, stores the new one and refreshes it. Any other
          // slot already holding the same talent is then refreshed and cleared to -1, so a talent
          // is bound to at most one slot.
          this.game.eventManager.refreshSkill(this.game.player.shortcuts[this.scrollOffset]);
          this.game.player.shortcuts[this.scrollOffset] = (byte) this.skillIndex;
          this.game.eventManager.refreshSkill(this.game.player.shortcuts[this.scrollOffset]);
          for (int i = 0; i < 4; i++) {
            if (i != this.scrollOffset && this.skillIndex == this.game.player.shortcuts[i]) {
              this.game.eventManager.refreshSkill(this.game.player.shortcuts[i]);
              this.game.player.shortcuts[i] = -1;
            }
          }
        } else if (this.selectedSlot == 3) {
          switch (this.options[this.tabIndex]) {
            case 1: {
              // Column 10 holds two "index/level" requirements split by '%', and an index of -1
              // means none. With "3/2%-1/0", talent 3 must be at level 2 or more.
              boolean requirementsMet = true;
              String[] text = new String[]{""};
              GameUtil.readEntry(this.engine.skillTable, this.skillIndex, 10, 0, text, false);
              byte maxLevel = (byte) GameUtil.readEntry(this.game.engine.skillTable, this.skillIndex, 9, 0, null, false);
              String[] requirements = GameUtil.split(text[0], '%');
              String[] first = GameUtil.split(requirements[0], '/');
              String[] second = GameUtil.split(requirements[1], '/');
              if (Integer.parseInt(first[0]) != -1
                  && this.game.player.skillData[Integer.parseInt(first[0])][1] < Integer.parseInt(first[1]))
                requirementsMet = false;
              if (Integer.parseInt(second[0]) != -1
                  && this.game.player.skillData[Integer.parseInt(second[0])][1] < Integer.parseInt(second[1]))
                requirementsMet = false;
              // Checks run in order: requirements, then the maximum level from column 9, then a
              // free point. Each failure shows a message and changes no level.
              if (requirementsMet) {
                if (this.game.player.skillData[this.skillIndex][1] < maxLevel) {
                  if (this.game.player.skillPoints > 0) {
                    // A talent bound to a shortcut is refreshed before and after its level rises;
                    // the break stops at the first slot, which is enough because a talent is bound
                    // to one slot at most.
                    for (int i = 0; i < 4; i++) {
                      if (this.skillIndex == this.game.player.shortcuts[i]) {
                        this.game.eventManager.refreshSkill(this.game.player.shortcuts[i]);
                        break;
                      }
                    }
                    this.game.player.skillData[this.skillIndex][1]++;
                    for (int i = 0; i < 4; i++) {
                      if (this.skillIndex == this.game.player.shortcuts[i]) {
                        this.game.eventManager.refreshSkill(this.game.player.shortcuts[i]);
                        break;
                      }
                    }
                    this.game.player.skillPoints--;
                    // Columns 1 and 8 are copied into skillData fields 3 and 5 after each
                    // level-up.
                    this.game.player.skillData[this.skillIndex][3] = (byte) GameUtil.readEntry(this.game.engine.skillTable, this.skillIndex, 1, 0, null, false);
                    this.game.player.skillData[this.skillIndex][5] = (byte) GameUtil.readEntry(this.game.engine.skillTable, this.skillIndex, 8, 0, null, false);
                  } else {
                    TextDialog.getInstance(this.game).showWithImages(this.game.messages[93] + "1", null, 2);
                  }
                } else {
                  TextDialog.getInstance(this.game).showWithImages(this.game.messages[94], null, 2);
                }
              } else {
                TextDialog.getInstance(this.game).showWithImages("\u672a\u8fbe\u5230\u52a0\u70b9\u8981\u6c42", null, 2);
              }
              // Whatever the outcome, the option list closes and the flags are cleared, returning
              // to browsing.
              this.selectedSlot = 0;
              clearFlags();
              break;
            }
            case 3:
              // Only talents at level 1 or more can be bound. Otherwise a message is shown and
              // selectedSlot stays at 3.
              if (this.game.player.skillData[this.skillIndex][1] > 0) {
                this.tabIndex = 0;
                this.selectedSlot = 1;
              } else {
                TextDialog.getInstance(this.game).showWithImages(this.game.messages[96], null, 2);
              }
              clearFlags();
              break;
            case 8:
              this.textScroll = 0;
              this.tabIndex = 0;
              this.selectedSlot = 2;
              clearFlags();
              break;
            default:
              break;
          }
        }
        break;
      case 50:
      case 52:
      case 54:
      case 56:
      case -4:
      case -3:
      case -2:
      case -1:
        if (this.selectedSlot == 0) {
          // In mode 0 the marquee restarts and the next node comes from column 6. An empty entry
          // keeps the current node.
          this.marqueeOffset = 0;
          String[] entry = new String[]{""};
          GameUtil.readEntry(this.engine.skillTable, this.skillIndex, 6, 0, entry, false);
          if (!entry[0].equals("")) {
            // neighbour list: down/right/up/left
            String[] neighbours = GameUtil.split(entry[0], '/');
            if (keyCode == -2 || keyCode == 56) {
              this.skillIndex = (short) Integer.parseInt(neighbours[0]);
              break;
            }
            if (keyCode == -4 || keyCode == 54) {
              this.skillIndex = (short) Integer.parseInt(neighbours[1]);
              break;
            }
            if (keyCode == -1 || keyCode == 50) {
              this.skillIndex = (short) Integer.parseInt(neighbours[2]);
              break;
            }
            // The remaining keys, -3 and 52, take the fourth neighbour.
            this.skillIndex = (short) Integer.parseInt(neighbours[3]);
          }
          break;
        }
        if (this.selectedSlot == 1) {
          // Mode 1 cycles over the 4 shortcut slots.
          this.scrollOffset = (byte) GameUtil.wrapIndex(this.scrollOffset, 4, keyCode, 1);
          break;
        }
        if (this.selectedSlot == 2) {
          String[] entry = new String[]{""};
          GameUtil.readEntry(this.engine.skillTable, this.skillIndex, 7, 0, entry, false);
          String[] description = GameUtil.wrapText(skillName(this.skillIndex) + "\uff1a\n" + entry[0], 102, false, 0, true);
          // Mode 2 scrolls only when the text is longer than 116 / lineHeight lines. There are
          // description.length - visibleLines + 1 positions, so 10 lines with 7 visible give
          // positions 0 to 3.
          int visibleLines = 116 / GameUtil.lineHeight;
          if (description.length > visibleLines)
            this.textScroll = GameUtil.wrapIndex(this.textScroll, description.length - visibleLines + 1, keyCode, 2);
          break;
        }
        if (this.selectedSlot != 3)
          break;
        // Mode 3 moves the cursor over the compacted option list.
        this.tabIndex = (byte) GameUtil.wrapIndex(this.tabIndex, this.options.length, keyCode, 2);
        break;
      case 48:
      case -7:
        // Steps back one level: from mode 0 focus drops and the node resets to 0, while modes 1, 2
        // and 3 return to mode 0.
        if (keyCode == -7) {
          switch (this.selectedSlot) {
            case 0:
              this.marqueeOffset = 0;
              this.skillIndex = 0;
              this.skillIndex = 0;
              MenuScreen.focused = false;
              break;
            case 1:
              this.scrollOffset = 0;
              this.selectedSlot = 0;
              break;
            case 2:
              this.selectedSlot = 0;
              break;
            case 3:
              this.tabIndex = 0;
              clearFlags();
              this.selectedSlot = 0;
          }
        }
        break;
      default:
        return;
    }
    this.engine.flush();
  }

  /**
   * Column 0 of the talent table, read as text.
   */
  private String skillName(int index) {
    String[] name = new String[]{""};
    GameUtil.readEntry(this.engine.skillTable, index, 0, 0, name, false);
    return name[0];
  }
}
