/*
 * Draws and drives a shop list of ten entries. The constructor sizes the rows from a layout span.
 * paint scrolls the list so the highlighted entry stays visible, and it adds a two-row popup when
 * selectedSlot is positive. handleKey moves the highlight, buys the highlighted entry or backs
 * out. paint and handleKey share position and popup state through the inherited fields tabIndex,
 * selectedSlot and counters. Purchases write to the engine's purchaseStates and purchaseTimers
 * arrays and to the player. Every key sets bit 1 of the game's dirtyFlags, and a focused paint
 * clears all of them.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu extends ItemMenu {

    /**
     * Holds an AutoWalker only during a save call after a purchase; it is set back to null
     * straight away.
     */
    private AutoWalker walker;

    /**
     * Highlighted row inside the two-row popup, so only 0 or 1 is used.
     */
    private int selectedRow = 0;

    /**
     * Horizontal shift from screen centre that is applied to row backgrounds, labels and the
     * scroll markers.
     */
    private int offsetX = 25;

    private int offsetY = 10;

    private static int frameCounter = 0;

    /**
     * Derives the row layout from the height between layout anchors 20 and 21 of group 7, minus 8
     * pixels of padding. For example, a 200 pixel list gives 200 / 10 = 20, which is raised to the
     * 26 pixel minimum, so 200 / 26 = 7 rows are visible.
     */
    public ShopMenu(GameWorld world) {
        super(world);
        this.engine = world.engine;
        int listHeight = getSpanHeight(7, 20, 7, 21, true) - 8;
        // cursorIndex is used as the entry count: navigation wraps over it and paint takes row
        // indexes modulo it.
        this.cursorIndex = 10;

        // counters[2] is the row height: an even split of the list height over all entries.
        this.counters[2] = (byte) (listHeight / this.cursorIndex);

        if (counters[2] < 26) {
            counters[2] = 26;
        }
        // counters[1] is how many rows fit; the check below caps it at the entry count when rows
        // are short.
        this.counters[1] = (byte) (listHeight / counters[2]);

        if (counters[1] > this.cursorIndex) {
            this.counters[1] = (byte) this.cursorIndex;
        }

        this.selectedRow = 0;
        this.offsetX = 25;
        this.offsetY = 10;
    }

    /**
     * Paints the scrolling list, then the popup if one is open, then the scroll markers while the
     * menu has focus. The cursor position starts at -1 and is set only when the highlighted entry
     * is drawn.
     */
    final void paint(Graphics g) {
        int cursorPixelX = -1;
        int cursorPixelY = -1;

        short listTop = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 7, 20)[1];
        short[] bottomAnchor = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 7, 21);
        byte visibleItems = this.counters[1];
        byte itemHeight = this.counters[2];
        // Scrolls so the highlighted entry sits on the bottom visible row once it passes the first
        // screen. With tabIndex 8 and 7 visible rows, startIndex is 2, so entries 2 to 8 are
        // drawn.
        int startIndex = this.tabIndex - visibleItems + 1;

        if (startIndex < 0) {
            startIndex = 0;
        }

        int drawY = listTop + 8;

        for (int row = 0; row < visibleItems; ++row) {
            // The modulo keeps the index inside the ten names even when more rows than entries
            // would be drawn.
            int entry = (row + startIndex) % this.cursorIndex;
            this.engine.drawImage(g, this.engine.layout, GameUtil.screenWidth / 2 + this.offsetX, drawY + this.offsetY, 12, -1, null);
            // Entry names come from text block 2, one name per newline-separated line, indexed by
            // entry.
            String itemName = GameUtil.split(this.engine.texts[2], '\n')[entry];
            GameUtil.drawText(itemName, GameUtil.screenWidth / 2 + this.offsetX - GameUtil.font.stringWidth(itemName) / 2, drawY + 3 + this.offsetY, g, 65535, 3481451, 20);

            if (entry == this.tabIndex) {
                // The cursor x is fixed to the right of centre and does not follow offsetX.
                cursorPixelX = GameUtil.screenWidth / 2 + 30 + 10;
                cursorPixelY = drawY + 10 + 2;
            }

            drawY += itemHeight;
        }

        if (MenuScreen.focused && cursorPixelX != -1 && cursorPixelY != -1) {
            // cursor bobs with the frame ticks
            int bobOffset = this.game.counters[0] / 2 % 3 + 1;

            // While a popup is open, the list cursor stays still so that only the popup cursor
            // moves.
            if (this.selectedSlot != 0) {
                bobOffset = 0;
            }

            this.engine.drawImage(g, this.engine.cursorImage, cursorPixelX + bobOffset, cursorPixelY + bobOffset, 5, 2, null);
        }

        // The popup picks text block 13 + selectedSlot - 1 and draws its first two lines as 30
        // pixel rows inside a 150 by 96 box centred on screen.
        if (this.selectedSlot > 0) {
            this.engine.drawBox(g, GameUtil.screenWidth / 2 - 70 - 5, GameUtil.screenHeight / 2 - 48, 150, 96, 16777215, 16, 16, 0, 5, 3);

            for (int row = 0; row < 2; ++row) {
                this.engine.drawImage(g, this.engine.layout, GameUtil.screenWidth / 2 + this.offsetX, GameUtil.screenHeight / 2 - 48 + row * 30 + 15 + this.offsetY, 12, -1, null);
                int textIndex = 13 + this.selectedSlot - 1;
                String itemName = GameUtil.split(this.engine.texts[textIndex], '\n')[row];
                GameUtil.drawText(itemName, GameUtil.screenWidth / 2 + this.offsetX - GameUtil.font.stringWidth(itemName) / 2, GameUtil.screenHeight / 2 - 48 + row * 30 + 15 + 3 + this.offsetY, g, 65535, 3481451, 20);

                if (row == this.selectedRow) {
                    cursorPixelX = GameUtil.screenWidth / 2 + 30 + 10;
                    cursorPixelY = GameUtil.screenHeight / 2 - 48 + row * 30 + 15 + 10 + 2;
                }
            }

            // The popup cursor reuses the last position found, so it moves to the popup row that
            // matches selectedRow.
            if (cursorPixelX != -1 && cursorPixelY != -1) {
                int bobOffset = this.game.counters[0] / 2 % 3 + 1;
                this.engine.drawImage(g, this.engine.cursorImage, cursorPixelX + bobOffset, cursorPixelY + bobOffset, 5, 2, null);
            }

            drawScrollArrows(g, GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 + 48, 3);
        }

        // The scroll markers and the clearing of dirtyFlags happen only while focused; an
        // unfocused paint leaves the flags set.
        if (!MenuScreen.focused) {
            return;
        }

        // Up and down markers sit just above the list top and just above the bottom anchor,
        // sharing the list's offsets.
        this.engine.drawImage(g, this.engine.cursorImage, GameUtil.screenWidth / 2 + this.offsetX - 4, listTop - 2 + this.offsetY, 4, 2, null);
        this.engine.drawImage(g, this.engine.cursorImage, GameUtil.screenWidth / 2 + this.offsetX - 4, bottomAnchor[1] - 10 + this.offsetY, 4, 3, null);
        short[] anchor = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 7, 18);
        this.engine.drawImage(g, this.engine.cursorImage, anchor[0] - 10, anchor[1], 5, 0, null);
        anchor = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 7, 21);
        this.engine.drawImage(g, this.engine.cursorImage, anchor[0] - 5, anchor[1], 5, 1, null);
        // Clears every dirty bit after a full focused repaint; handleKey sets bit 1 again on the
        // next key.
        this.game.dirtyFlags = 0;
    }

    /**
     * Handles confirm, navigation and back keys; 50, 52, 53, 54 and 56 are the MIDP codes for the
     * digit keys 2, 4, 5, 6 and 8. section is not read here.
     */
    final void handleKey(int keyCode, int section) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                // Confirm buys only from the list level; with a popup open it just flushes.
                if (this.selectedSlot == 0) {
                    int itemPrice;

                    switch (this.tabIndex) {
                        case 0:
                            // Entry 0 is a one-time purchase: state 2 marks it bought, and timer 2
                            // must have run out. When the purchase succeeds, the state is saved
                            // through a fresh AutoWalker.
                            if (this.engine.purchaseStates[0] != 2 && this.engine.purchaseTimers[2] <= 0) {
                                if (this.game.purchaseItem(0, " IF1", 1, -1)) {
                                    this.engine.purchaseStates[0] = 2;
                                    this.walker = new AutoWalker(this.game);
                                    this.walker.save();
                                    this.walker = null;
                                }
                            } else if (this.engine.purchaseStates[0] == 2) {
                                TextDialog.getInstance(this.game).showWithImages("已经购买怒气礼包", null, 2);
                            }

                            break;
                        case 1:
                            // Entry 1 sets state 4 when bought and shows a message instead once
                            // that state is reached.
                            if (this.engine.purchaseStates[1] != 4 && this.engine.purchaseTimers[0] <= 0) {
                                if (this.game.purchaseItem(2, " IF3", 1, -1)) {
                                    this.engine.purchaseStates[1] = 4;
                                    this.walker = new AutoWalker(this.game);
                                    this.walker.save();
                                    this.walker = null;
                                }
                            } else if (this.engine.purchaseStates[1] == 4) {
                                TextDialog.getInstance(this.game).showWithImages("目前经验倍数已为5倍", null, 2);
                            }

                            break;
                        case 2:
                            // Entry 2 can be bought again. Each success adds 50000 gold before the
                            // achievement check, and then gold is capped at 999999.
                            if (this.engine.purchaseTimers[1] <= 0 && this.game.purchaseItem(8, " IF9", 1, -1)) {
                                this.engine.purchaseTimers[1] = 0;
                                this.walker = new AutoWalker(this.game);
                                this.walker.save();
                                this.walker = null;
                                this.game.player.gold += 50000;
                                this.game.checkAchievement(3, true);
                                if (this.game.player.gold > 999999) {
                                    this.game.player.gold = 999999;
                                }
                            }

                            break;
                        case 3:
                            // Entry 3 grants levels while player state[5] is below 99. The repeat
                            // count grows with each purchase: 2, then 4, then 6. Each pass adds
                            // experience[1] minus experience[0], which is read again after the
                            // previous addExp.
                            if (this.game.player.state[5] < 99 && this.engine.purchaseTimers[7] <= 0 && this.game.purchaseItem(7, " IF8", 1, 7)) {
                                this.engine.purchaseTimers[7] = 0;
                                itemPrice = 2 * (this.engine.purchaseStates[2] + 1);

                                for (int i4 = 0; i4 < itemPrice; ++i4) {
                                    this.game.player.addExp(this.game.player.experience[1] - this.game.player.experience[0], true);
                                }

                                // Counts this purchase so that the next one grants two more
                                // passes.
                                ++this.engine.purchaseStates[2];
                                this.walker = new AutoWalker(this.game);
                                this.walker.save();
                                this.walker = null;
                            } else if (this.game.player.state[5] == 99) {
                                TextDialog.getInstance(this.game).showWithImages("等级已经最高", null, 2);
                            }

                            break;
                        case 4:
                            // Entry 4 is a one-time purchase recorded as purchaseStates[3] = 1.
                            if (this.engine.purchaseStates[3] == 0 && this.engine.purchaseTimers[10] <= 0) {
                                if (this.game.purchaseItem(15, " IF16", 1, 10)) {
                                    this.engine.purchaseStates[3] = 1;
                                    this.walker = new AutoWalker(this.game);
                                    this.walker.save();
                                    this.walker = null;
                                }
                            } else if (this.engine.purchaseStates[3] == 1) {
                                TextDialog.getInstance(this.game).showWithImages("已经购买", null, 2);
                            }

                            break;
                        case 5:
                            // Entry 5 is paid in gold after a confirm dialog. It has no purchase
                            // limit, so each confirmed buy adds another 14 slots.
                            if (TextDialog.getInstance(this.game).showConfirm("是否需要花费15000银两购买扩充14格背包", 0)) {
                                if (this.game.player.gold >= 15000) {
                                    this.game.player.gold -= 15000;
                                    this.game.player.slotCount += 14;
                                    TextDialog.getInstance(this.game).showWithImages("购买成功！", null, 2);
                                } else {
                                    TextDialog.getInstance(this.game).showWithImages("银两不足！", null, 2);
                                }
                            }

                            break;
                        case 6:
                            // Entry 6 opens only when player rangeValue is above 1. A successful
                            // purchase sets purchaseStates[7] and shows message 104.
                            if (this.game.player.rangeValue > 1) {
                                if (this.engine.purchaseTimers[8] <= 0 && this.game.purchaseItem(11, " IF12", 1, 8)) {
                                    this.engine.purchaseStates[7] = 1;
                                    this.walker = new AutoWalker(this.game);
                                    this.walker.save();
                                    this.walker = null;
                                    TextDialog.getInstance(this.game).showWithImages(this.game.messages[104], null, 2);
                                } else if (this.engine.purchaseStates[7] == 1) {
                                    TextDialog.getInstance(this.game).showWithImages("已购买坐骑", null, 2);
                                }
                            } else if (this.engine.purchaseStates[7] != 1) {
                                TextDialog.getInstance(this.game).showWithImages("此功能会在剧情开启后开放", null, 2);
                            }

                            break;
                        case 7:
                            // Entry 7 only shows the locked message while rangeValue is 1 or less;
                            // otherwise confirming it does nothing.
                            if (this.game.player.rangeValue <= 1) {
                                TextDialog.getInstance(this.game).showWithImages("此功能会在剧情开启后开放", null, 2);
                            }

                            break;
                        case 8:
                            // Entry 8 is a one-time gold unlock costing 15000, recorded as
                            // purchaseStates[4] = 1 and saved like the other purchases.
                            if (this.engine.purchaseStates[4] != 1) {
                                if (TextDialog.getInstance(this.game).showConfirm("是否需要花费15000银两购买宝箱解锁", 0)) {
                                    if (this.game.player.gold >= 15000) {
                                        this.game.player.gold -= 15000;
                                        this.engine.purchaseStates[4] = 1;
                                        this.walker = new AutoWalker(this.game);
                                        this.walker.save();
                                        this.walker = null;
                                        TextDialog.getInstance(this.game).showWithImages("购买成功！", null, 2);
                                    } else {
                                        TextDialog.getInstance(this.game).showWithImages("银两不足！", null, 2);
                                    }
                                }
                            } else {
                                TextDialog.getInstance(this.game).showWithImages("已购买宝箱解锁", null, 2);
                            }

                            break;
                    }
                }

                this.engine.flush();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.selectedSlot == 0) {
                    // Arrow and digit keys wrap the highlight over all ten entries at the list
                    // level, and over the two popup rows otherwise.
                    this.tabIndex = (byte) GameUtil.wrapIndex(this.tabIndex, this.cursorIndex, keyCode, 6);
                } else {
                    this.selectedRow = (byte) GameUtil.wrapIndex(this.selectedRow, 2, keyCode, 6);
                }

                this.engine.flush();
                break;
            case -7:
                // Back leaves the menu from the list level; from a popup it closes the popup and
                // resets its row to the top.
                if (this.selectedSlot == 0) {
                    MenuScreen.focused = false;
                } else {
                    this.selectedRow = 0;
                    this.selectedSlot = 0;
                }

                this.engine.flush();
        }

        // Set for every key code, including ones that are not handled, so any key press asks for a
        // repaint.
        this.game.dirtyFlags |= 1;
    }

}
