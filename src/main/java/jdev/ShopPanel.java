/*
 * Draws and drives a shop screen whose sub-menu is picked by the static ItemMenu.mode. Modes 0 and
 * 1 are small entry menus. Mode 2 is an item grid where gold buys items, mode 3 takes items back
 * for a quarter of their value, and mode 4 turns three material stacks plus gold into one item.
 * Mode 5 is a list of paid map jumps read from a text table. handleKey changes mode, pageIndex,
 * selectedSlot and subIndex, then marks game.dirtyFlags; paint reads the same fields and clears
 * dirtyFlags when it finishes. Grid modes rebuild the inherited rows table through buildRows
 * before paint indexes it, and the static descriptionScroll is advanced by paint and reset by
 * handleKey.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on state inherited from ItemMenu. pageIndex is the highlighted entry, cursorIndex is the
 * number of grid cells, selectedSlot is 0 while browsing or 1 or 2 while a quantity popup is open,
 * and subIndex is the chosen quantity minus one.
 */
public final class ShopPanel extends ItemMenu {
    private String[] eventNames;
    /**
     * Pixel amount by which the info panel text has risen. It is static, so its value carries over
     * to the next ShopPanel. paint adds 2 per frame while no popup is open, and several handleKey
     * branches set it back to 0.
     */
    private static short descriptionScroll = 0;
    /**
     * Count passed with subIndex to GameUtil.wrapIndex while a quantity popup is open. When buying
     * it is 99 minus the held count; when taking items back it is the held count.
     */
    private byte maxQuantity;
    /**
     * Starts as one empty line so that paint's scroll limit has a length to work with before the
     * first description has been wrapped.
     */
    private String[] descriptionLines = new String[1];
    /**
     * One raw line per destination from text table 9, with fields separated by '|'. Field 0 is the
     * name, field 1 the price, fields 2 to 5 the four enterMap arguments and field 6 the required
     * level.
     */
    private String[] eventLines;
    /**
     * Parallel to eventLines and eventNames: entry i holds field 1 of line i.
     */
    private short[] eventPrices;
    /**
     * Parallel to eventLines: entry i holds field 6 of line i and is compared with player.state[5]
     * before a jump.
     */
    private short[] eventLevels;
    private boolean dragging;

    /**
     * Sets the grid to 7 columns (counters[0]) by 2 visible rows (counters[1]) of 20-pixel cells
     * (counters[2]). The starting mode is copied from game.shopMode, and cursorIndex starts at the
     * bag's slot count. Only mode 5 needs setup here, where the destination list is parsed once so
     * that paint and handleKey can index it by pageIndex.
     */
    public ShopPanel(GameWorld world) {
        super(world);
        this.descriptionLines[0] = "";
        dragging = false;
        this.engine = world.engine;
        this.counters[2] = 20;
        this.counters[1] = 2;
        this.counters[0] = 7;
        this.cursorIndex = this.game.player.slotCount;
        ItemMenu.mode = this.game.shopMode;

        switch (ItemMenu.mode) {
            case 5:
                // Each newline-separated line of text table 9 becomes one selectable destination,
                // so eventLines.length is the entry count that mode 5 navigation wraps over.
                eventLines = GameUtil.split(engine.texts[9], '\n');
                this.eventNames = new String[eventLines.length];
                eventPrices = new short[eventLines.length];
                eventLevels = new short[eventLines.length];

                for (int i = 0; i < eventLines.length; i++) {
                    eventNames[i] = GameUtil.split(eventLines[i], '|')[0];
                    // The line is split again for each field. A field that is not a number makes
                    // Integer.parseInt throw NumberFormatException, and the cast keeps only the
                    // low 16 bits of the parsed value.
                    eventPrices[i] = (short) Integer.parseInt(GameUtil.split(eventLines[i], '|')[1]);
                    eventLevels[i] = (short) Integer.parseInt(GameUtil.split(eventLines[i], '|')[6]);
                }
                break;
        }
    }

    /**
     * Paints the current mode and records where the selection pointer belongs in markX and markY.
     * The pointer is drawn later: as a bobbing arrow after the switch for modes 0 and 1, and as a
     * flashing frame inside the grid branch for modes 2 to 4. Popups for selectedSlot 1 and 2 are
     * drawn over the grid, and game.dirtyFlags is cleared at the end.
     */
    final void paint(Graphics g) {


        Object obj = null;
        int spriteX = 0;
        int spriteY = 0;
        // -1 means no entry has been highlighted yet; the pointer is skipped while either
        // coordinate is still -1.
        int markX = -1;
        int markY = -1;
        int unitCol = 0;
        int unitRow = 0;
        int startX = 0;
        int startY = 0;
        int cellSize = counters[2];
        int columns = counters[0];
        int itemValue = 0;
        int maxVisible = 0;
        int totalValue = 0;

        switch (ItemMenu.mode) {
            case 0:
            case 1: {
                // Mode 0 lists three entries starting at messages[3]; mode 1 lists two entries
                // starting at messages[6].
                int entryCount = 3;
                int messageOffset = 0;
                if (ItemMenu.mode == 1) {
                    entryCount = 2;
                    messageOffset = 3;
                }
                // Centres a 106-pixel-wide box whose height is entryCount*27+12. For example, with
                // a screen height of 320 and 3 entries, boxY is (320-81-12)/2 = 113.
                short boxX = (short) ((GameUtil.screenWidth - 106) / 2);
                short boxY = (short) ((GameUtil.screenHeight - entryCount * 27 - 12) / 2);

                // Both width and height are derived from the screen size minus twice the box
                // origin. The height gets 20 extra pixels so the scroll arrows drawn below fit
                // inside the frame.
                engine.drawBox(g, boxX, boxY, GameUtil.screenWidth - (boxX << 1), GameUtil.screenHeight - (boxY << 1) + 20, 0xFFFFFF, 16, 16, 0, 5, 3);


                for (int j = 0; j < entryCount; j++) {
                    engine.drawImage(g, engine.layout, GameUtil.screenWidth / 2, boxY + 8 + j * 27, 7, -1, null);
                    // Each label is centred by halving its font width and lowered 3 pixels into
                    // its 27-pixel row, so rows are spaced the same as the layout image drawn
                    // above them.
                    GameUtil.drawText(this.game.messages[3 + j + messageOffset], GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(this.game.messages[3 + j + messageOffset]) / 2, boxY + 8 + j * 27 + 3, g, 5912108, 13669736, 20);


                    // Only the highlighted row stores a pointer position, 8 pixels right of centre
                    // and 10 pixels down into the row.
                    if (j == pageIndex) {
                        markX = GameUtil.screenWidth / 2 + 8;
                        markY = boxY + 8 + j * 27 + 10;
                    }


                }


                drawScrollArrows(g, boxX + 5, GameUtil.screenHeight - boxY + 20, 3);

                break;
            }
            case 2:
            case 3:
            case 4: {
                drawCategoryTitle(g, ItemMenu.openPage, 0);
                // Layout points 2 and 3 of the current page give the top-left and bottom-right
                // corners of the list box. Only their y values and the right x are used, because
                // the box is mirrored around the screen centre.
                short[] listTopLeft = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.openPage, 2);
                short listX = listTopLeft[0];
                short listY = listTopLeft[1];
                short[] listBottomRight = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.openPage, 3);

                engine.drawBox(g, listX, listY, GameUtil.screenWidth - (listX << 1), listBottomRight[1] - listY, 0xFFFFFF, 16, 16, 0, 5, 3);
                // Ceiling of cursorIndex divided by columns. For example, with 16 cells and 7
                // columns this gives 16/7 = 2 plus (2+6)/7 = 1, so 3 rows.
                int rowCount = cursorIndex / columns + (cursorIndex % columns + (columns - 1)) / columns;
                // Centres the grid horizontally. Seven 20-pixel columns span 6*20+16 = 136 pixels,
                // and half the spare width becomes the left margin.
                int spacingX = (listBottomRight[0] - listX - cellSize * (columns - 1) - 16) / 2;
                int spacingY = (listBottomRight[1] - listY - cellSize * (counters[1] - 1) - 16) / 2;
                // The grid is lifted 10 pixels above true centre so that the item name and gold
                // line fit below it.
                spacingY -= 10;


                // At least one row is laid out even for an empty list, and at most counters[1]
                // rows are shown at once.
                int visibleRows = rowCount == 0 ? 1 : rowCount;
                if (rowCount > counters[1]) {
                    visibleRows = counters[1];
                }


                // Rounds pageIndex down to the first cell of its page. For example, 2 rows of 7
                // give 14 cells per page, so pageIndex 15 starts the page at cell 14.
                int pageStart = (pageIndex / (visibleRows * columns)) * (visibleRows * columns);
                int currentY = listY + spacingY;
                int currentX = listX;
                int itemIndex = 0;
                int unitNum = 0;

                for (int row = 0; row < visibleRows; row++) {
                    for (int col = 0; col < columns; col++) {
                        itemIndex = row * columns + col + pageStart;


                        int drawX = currentX + col * cellSize + spacingX;

                        // Cells at or beyond cursorIndex are not drawn, so a partly filled last
                        // row ends early.
                        if (itemIndex >= cursorIndex) {
                            break;
                        }

                        // Every cell up to cursorIndex gets the base frame, even when no row backs
                        // it. In mode 3, cursorIndex is the bag slot count, so unused slots still
                        // appear.
                        engine.drawImage(g, engine.cursorImage, drawX + 8, currentY + 8, 4, 4, null);

                        if (rows != null && itemIndex < rows.length) {
                            // Column 9 of a row is a one-based frame index into image set 9, which
                            // is why 1 is subtracted.
                            engine.drawImage(g, engine.cursorImage, drawX + 1, currentY + 1, 9, rows[itemIndex][9] - 1, null);

                            if (ItemMenu.mode == 3) {
                                // Counts above 9 start 5 pixels further left so that two digits
                                // fit in the cell. The count is shown only in mode 3.
                                if (rows[itemIndex][2] > 9) {
                                    this.game.engine.drawText(g, drawX + 6, currentY + 7, new StringBuffer().append(rows[itemIndex][2]).toString(), false, null, 6, 5);
                                } else {
                                    this.game.engine.drawText(g, drawX + 11, currentY + 7, new StringBuffer().append(rows[itemIndex][2]).toString(), false, null, 6, 5);
                                }
                            }
                        }

                        // Records the centre of the highlighted cell for the flashing marker drawn
                        // further down.
                        if (itemIndex == pageIndex) {
                            markX = drawX + 8;
                            markY = currentY + 8;
                        }
                    }

                    // Also ends the row loop once the cells run out, so no further rows are
                    // stepped through.
                    if (itemIndex >= cursorIndex) {
                        break;
                    }

                    currentY += cellSize;
                }


                // Any pageIndex past the first page shows the upward arrow at the top right of the
                // list box.
                if (pageIndex >= visibleRows * columns) {
                    engine.drawImage(g, engine.cursorImage, listBottomRight[0] - 6, listY + 13, 4, 2, null);
                }


                // The downward arrow shows while the highlight is before the start of the last
                // page. With 16 cells and 14 per page, the last page starts at 15/14*14 = 14, so
                // the arrow shows for pageIndex 0 to 13.
                if (pageIndex < (cursorIndex - 1) / (visibleRows * columns) * (visibleRows * columns)) {
                    engine.drawImage(g, engine.cursorImage, listBottomRight[0] - 6, listY + 44, 4, 3, null);
                }


                if (ItemMenu.mode == 2 || ItemMenu.mode == 3 || ItemMenu.mode == 4) {
                    if (rows != null && pageIndex < rows.length) {

                        String itemName = getItemName(pageIndex, 0);

                        // Column 3 selects the kind of entry. Values below 8 use column 0 directly
                        // as the item table id, 8 to 12 shift it by player.itemIdBase, and 13 or
                        // more are skipped.
                        if (rows[pageIndex][3] < 13) {
                            GameUtil.readEntry(engine.itemTable, rows[pageIndex][3] < 8 ? rows[pageIndex][0] : rows[pageIndex][0] + this.game.player.itemIdBase, 15, 0, null, false);
                        }


                        g.setColor(444697);
                        // The highlighted entry's name is drawn near the bottom of the list box, 5
                        // pixels in from its left edge.
                        g.drawString(itemName, GameUtil.screenWidth / 2 - ((listBottomRight[0] - listX) / 2) + 5, listBottomRight[1] - 25, 20);
                    }


                    // Frame 20 of image set 9, followed by the player's current gold to its right,
                    // is drawn in every grid mode.
                    engine.drawImage(g, engine.cursorImage, GameUtil.screenWidth / 2 + 20 + 2, listBottomRight[1] - 20 - 2, 9, 19 + 1, null);
                    this.game.engine.drawText(g, (GameUtil.screenWidth / 2 + 20) + 17, listBottomRight[1] - 22 + 2, new StringBuffer(String.valueOf(this.game.player.gold)).toString(), false, null, 6, 6);
                }


                // Layout points 4 and 5 bound the info panel under the list, which holds the
                // description or the crafting recipe.
                short[] infoTopLeft = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.openPage, 4);
                short infoX = infoTopLeft[0];
                short infoY = infoTopLeft[1];
                short[] infoBottomRight = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.openPage, 5);


                engine.drawBox(g, infoX, infoY, GameUtil.screenWidth - (infoX << 1), infoBottomRight[1] - infoY, 0xFFFFFF, 16, 16, 0, 5, 3);

                if (ItemMenu.mode == 2 || ItemMenu.mode == 3) {

                    if (rows != null && pageIndex < rows.length) {
                        g.setColor(0);

                        // In mode 3 the shown value is divided by 4 with integer division,
                        // matching the gold that handleKey pays out; for example, a value of 50
                        // shows 12.
                        itemValue = getItemValue(rows[pageIndex], 0);

                        if (ItemMenu.mode == 3) {
                            itemValue /= 4;
                        }

                        // A value other than exactly 1 gets the plain price line; a value of 1
                        // gets an extra unit character before the newline.
                        String priceText = itemValue != 1 ? new StringBuffer("价格：")
                                .append(itemValue).append("\n").toString()
                                : new StringBuffer("价格：")
                                .append(itemValue).append("元\n").toString();


                        String specialBonusText = "";

                        // Kinds 1 and 2 get an enchantment line. A positive id in column 4 is
                        // looked up at that id plus itemIdBase plus 23, and zero or below shows
                        // "无".
                        if (rows[pageIndex][3] == 1 || rows[pageIndex][3] == 2) {
                            String[] bonusText = {""};
                            if (rows[pageIndex][4] > 0) {
                                GameUtil.readEntry(engine.itemTable, rows[pageIndex][4] + this.game.player.itemIdBase + 24 - 1, 13, 0, bonusText, false);
                            } else {
                                bonusText[0] = "无";
                            }

                            specialBonusText = new StringBuffer(String.valueOf(specialBonusText)).append("\n附魔：").append(bonusText[0]).toString();
                        }


                        if (rows[pageIndex][3] < 8) {
                            // Items of kind below 8 list one line per socket, with the count taken
                            // from columns 0 and 8. Socket n reads column 5+n, and a positive
                            // value is looked up at that value plus itemIdBase plus 5.
                            byte gemSlots = getSocketCount(rows[pageIndex][0], rows[pageIndex][8]);

                            if (gemSlots > 0) {
                                for (int gem = 0; gem < gemSlots; gem++) {
                                    String[] gemText = {""};
                                    if (rows[pageIndex][gem + 5] > 0) {
                                        GameUtil.readEntry(engine.itemTable, rows[pageIndex][gem + 5] + this.game.player.itemIdBase + 6 - 1, 13, 0, gemText, false);
                                    } else {
                                        gemText[0] = "无";
                                    }

                                    specialBonusText = new StringBuffer(String.valueOf(specialBonusText)).append("\n孔").append(gem + 1).append("：").append(gemText[0]).toString();
                                }
                            }
                        }


                        // The text is built as price first, then the table description, then the
                        // enchantment and socket lines, and is wrapped to the panel width minus
                        // the 10-pixel inner margin.
                        String descriptionText = new StringBuffer(String.valueOf(priceText)).append(getItemDesc(pageIndex)).append(specialBonusText).toString();
                        this.descriptionLines = GameUtil.wrapText(descriptionText, infoBottomRight[0] - infoX - 10, false, 0, true);


                        // The clip is the panel minus 5 pixels on each side, so text rising from
                        // below only shows inside the panel.
                        g.setClip(GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5, infoY + 5, infoBottomRight[0] - infoX - 10, infoBottomRight[1] - infoY - 10);

                        // every wrapped line is drawn; the clip hides the ones scrolled out of the panel
                        int visibleLines = infoBottomRight[1] - infoY - GameUtil.lineHeight / GameUtil.lineHeight;
                        int lineY = 5 + infoY + GameUtil.lineHeight;

                        for (int line = 0; line < visibleLines; line++) {
                            if (line >= descriptionLines.length) {
                                break;
                            }

                            GameUtil.drawText(descriptionLines[line], GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5 + 1, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + lineY - descriptionScroll, g, 5912108, 13669736, 20);

                            lineY += GameUtil.lineHeight;
                        }
                    }


                    // The scroll only advances while no popup is open. It resets once the text has
                    // risen its own height plus the panel height minus 10. For example, 5 lines of
                    // 16 pixels in a 60-pixel panel reset after 130 pixels, which is 65 frames.
                    if (selectedSlot == 0) {
                        if ((descriptionScroll += 2) > descriptionLines.length * GameUtil.lineHeight + infoBottomRight[1] - infoY - 10) {
                            descriptionScroll = 0;
                        }
                    }


                    if (markX != -1 && markY != -1) {
                        // Alternates between frames 11 and 12 every 4 ticks of game.counters[0].
                        int flashIndex = this.game.counters[0] / 4 % 2;
                        engine.drawImage(g, engine.cursorImage, markX, markY, 11 + flashIndex, -1, null);
                    }
                }


                if (ItemMenu.mode == 4) {

                    if (rows != null && pageIndex < rows.length) {
                        g.setColor(0);

                        itemValue = getItemValue(rows[pageIndex], 0);
                        // Crafting costs half the item value with integer division; for example, a
                        // value of 75 costs 37, which is the same figure handleKey checks against
                        // gold.
                        int productionCost = itemValue / 2;
                        String costText = new StringBuffer("合成费用：").append(productionCost).toString();
                        // Each of the three returned pairs holds a material id in index 0 and the
                        // required count in index 1. Pair 0 is an item table id; pairs 1 and 2 are
                        // material table ids.
                        byte[][] requiredMaterials = getRecipeMaterials(rows[pageIndex][0], rows[pageIndex][1]);
                        String itemName = getItemName(requiredMaterials[0][0], 1);

                        int textY = infoY + GameUtil.lineHeight + 5;
                        int iconFrame = 0;

                        // Left, top, right and bottom of the panel interior, passed to drawImage
                        // and drawText so that icons and counts are clipped like the text.
                        short[] clipBounds = {


                                (short) (GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5),
                                (short) (infoY + 5),
                                (short) (GameUtil.screenWidth / 2 + ((infoBottomRight[0] - infoX) / 2) - 5),
                                (short) (infoBottomRight[1] - 5)};

                        // Each recipe row sets the same panel clip again before drawing its text.
                        g.setClip(GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5, infoY + 5, infoBottomRight[0] - infoX - 10, infoBottomRight[1] - infoY - 10);


                        // Recipe rows use the same rising offset as the description, so the
                        // materials, cost and description scroll up together.
                        GameUtil.drawText(itemName, GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5 + 1, infoBottomRight[1] - infoY + 2 - GameUtil.lineHeight - 10 + textY - descriptionScroll, g, 5912108, 13669736, 20);

                        // The frame sits just after the material name; its icon is drawn 7 pixels
                        // up and left of it, and the held/required count follows 20 pixels further
                        // right.
                        engine.drawImage(g, engine.cursorImage, infoX + GameUtil.font.stringWidth(itemName) + 20 - 2, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 10 - 2, 4, 4, clipBounds);

                        // The first material's icon frame comes from field 1 of the item table;
                        // the other two come from field 2 of the material table.
                        iconFrame = GameUtil.readEntry(engine.itemTable, requiredMaterials[0][0], 1, 0, null, false);
                        engine.drawImage(g, engine.cursorImage, infoX + GameUtil.font.stringWidth(itemName) + 20 - 7 - 2,
                                infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 8
                                - 7, 9, iconFrame - 1, clipBounds);

                        // The first material is counted by its plain id with the flags (true,
                        // true). The other two are counted after adding player.materialIdBase,
                        // with the first flag false. handleKey's affordability check uses the same
                        // three counts.
                        String countText = String.valueOf(this.game.countHeld(requiredMaterials[0][0], true, true)) + "/" + requiredMaterials[0][1];
                        this.game.engine.drawText(g, (infoX + GameUtil.font.stringWidth(itemName) + 20 - 7 - 2) + 20, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 8 - 5, countText, false, clipBounds, 6, 5);

                        textY += GameUtil.lineHeight;
                        itemName = getItemName(requiredMaterials[1][0], 2);

                        g.setClip(GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5, infoY + 5, infoBottomRight[0] - infoX - 10, infoBottomRight[1] - infoY - 10);
                        GameUtil.drawText(itemName, GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5 + 1, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll, g, 5912108, 13669736, 20);

                        engine.drawImage(g, engine.cursorImage, infoX + GameUtil.font.stringWidth(itemName) + 20 - 2, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 10 - 2, 4, 4, clipBounds);

                        iconFrame = GameUtil.readEntry(engine.materialTable, requiredMaterials[1][0], 2, 0, null, false);
                        engine.drawImage(g, engine.cursorImage, infoX + GameUtil.font.stringWidth(itemName) + 20 - 7 - 2,
                                infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 8
                                - 7, 9, iconFrame - 1, clipBounds);

                        countText = String.valueOf(this.game.countHeld(requiredMaterials[1][0] + this.game.player.materialIdBase, false, true)) + "/" + requiredMaterials[1][1];
                        this.game.engine.drawText(g, (infoX + GameUtil.font.stringWidth(itemName) + 20 - 7 - 2) + 20, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 8 - 5, countText, false, clipBounds, 6, 5);

                        textY += GameUtil.lineHeight;
                        itemName = getItemName(requiredMaterials[2][0], 2);

                        g.setClip(GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5, infoY + 5, infoBottomRight[0] - infoX - 10, infoBottomRight[1] - infoY - 10);
                        GameUtil.drawText(itemName, GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5 + 1, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll, g, 5912108, 13669736, 20);

                        engine.drawImage(g, engine.cursorImage, infoX + GameUtil.font.stringWidth(itemName) + 20 - 2, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 10 - 2, 4, 4, clipBounds);

                        iconFrame = GameUtil.readEntry(engine.materialTable, requiredMaterials[2][0], 2, 0, null, false);
                        engine.drawImage(g, engine.cursorImage, infoX + GameUtil.font.stringWidth(itemName) + 20 - 7 - 2, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 8 - 7, 9, iconFrame - 1, clipBounds);

                        countText = String.valueOf(this.game.countHeld(requiredMaterials[2][0] + this.game.player.materialIdBase, false, true)) + "/" + requiredMaterials[2][1];
                        this.game.engine.drawText(g, (infoX + GameUtil.font.stringWidth(itemName) + 20 - 7 - 2) + 20, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll + 8 - 5, countText, false, clipBounds, 6, 5);

                        textY += GameUtil.lineHeight;

                        g.setClip(GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5, infoY + 5, infoBottomRight[0] - infoX - 10, infoBottomRight[1] - infoY - 10);
                        // The crafting cost is shown as the fourth recipe row, before the
                        // description.
                        GameUtil.drawText(costText, GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5 + 1, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll, g, 5912108, 13669736, 20);

                        textY += GameUtil.lineHeight;
                        String descriptionText = "";

                        if (rows[pageIndex][3] == 1 || rows[pageIndex][3] == 2) {
                            String[] bonusText = {""};

                            if (rows[pageIndex][4] > 0) {
                                GameUtil.readEntry(engine.itemTable, rows[pageIndex][4] + this.game.player.itemIdBase + 24 - 1, 13, 0, bonusText, false);
                            } else {
                                bonusText[0] = "无";
                            }

                            descriptionText = new StringBuffer(String.valueOf(descriptionText)).append("\n附魔：").append(bonusText[0]).toString();
                        }

                        if (rows[pageIndex][3] < 8) {
                            byte gemSlots = getSocketCount(rows[pageIndex][0], rows[pageIndex][8]);

                            if (gemSlots > 0) {
                                for (int gem = 0; gem < gemSlots; gem++) {
                                    String[] gemText = {""};

                                    if (rows[pageIndex][gem + 5] > 0) {
                                        GameUtil.readEntry(engine.itemTable, rows[pageIndex][gem + 5] + this.game.player.itemIdBase + 6 - 1, 13, 0, gemText, false);
                                    } else {
                                        gemText[0] = "无";
                                    }

                                    descriptionText = new StringBuffer(String.valueOf(descriptionText)).append("\n孔").append(gem + 1).append("：").append(gemText[0]).toString();
                                }
                            }
                        }

                        // Unlike modes 2 and 3, no price line is put in front, because the cost
                        // row already shows what the player pays.
                        descriptionText = new StringBuffer(String.valueOf(getItemDesc(pageIndex))).append(descriptionText).toString();
                        this.descriptionLines = GameUtil.wrapText(descriptionText, infoBottomRight[0] - infoX - 10, false, 0, true);

                        int maxLines = infoBottomRight[1] - infoY - GameUtil.lineHeight / GameUtil.lineHeight;
                        g.setClip(GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5, infoY + 5, infoBottomRight[0] - infoX - 10, infoBottomRight[1] - infoY - 10);


                        for (int line = 0; line < maxLines; line++) {
                            if (line >= descriptionLines.length) {
                                break;
                            }

                            // textY carries on from the four recipe rows, so description lines
                            // begin right under the cost.
                            GameUtil.drawText(descriptionLines[line], GameUtil.screenWidth / 2 - ((infoBottomRight[0] - infoX) / 2) + 5 + 1, infoBottomRight[1] - infoY - GameUtil.lineHeight - 10 + textY - descriptionScroll, g, 5912108, 13669736, 20);

                            textY += GameUtil.lineHeight;
                        }
                    }


                    if (selectedSlot == 0) {
                        // The 4 extra lines in the reset limit cover the three material rows and
                        // the cost row drawn above the description.
                        if ((descriptionScroll += 2) > (descriptionLines.length + 4) * GameUtil.lineHeight + infoBottomRight[1] - infoY - 10) {
                            descriptionScroll = 0;
                        }
                    }


                    if (markX != -1 && markY != -1) {
                        int flashIndex = this.game.counters[0] / 4 % 2;
                        engine.drawImage(g, engine.cursorImage, markX, markY, 11 + flashIndex, -1, null);
                    }
                }


                // Quantity popup for buying, drawn over the grid in a 122-by-120 box centred on
                // the screen.
                if (selectedSlot == 1) {
                    engine.drawBox(g, GameUtil.screenWidth / 2 - 56 - 5, GameUtil.screenHeight / 2 - 60, 112 + 10, 120, 0xFFFFFF, 16, 16, 0, 5, 3);


                    int contentX = GameUtil.screenWidth / 2 - 56 + 25;
                    int contentY = GameUtil.screenHeight / 2 - 60 + 28;


                    engine.drawImage(g, engine.cursorImage, contentX, contentY, 4, 4, null);
                    // Reads rows[pageIndex] without a bounds check; handleKey only opens this
                    // popup after it has indexed the same row.
                    engine.drawImage(g, engine.cursorImage, contentX - 7, contentY - 7, 9, rows[pageIndex][9] - 1, null);
                    engine.drawImage(g, engine.cursorImage, contentX + 15, contentY - 5, 6, 13, null);


                    // Gives an offset from 1 to 3 that changes every 2 ticks, so the two side
                    // arrows pulse outward.
                    int arrowOffset = this.game.counters[0] / 2 % 3 + 1;


                    engine.drawImage(g, engine.cursorImage, contentX + 41 - 8 - arrowOffset, contentY, 4, 0, null);
                    engine.drawImage(g, engine.cursorImage, contentX + 61 + arrowOffset, contentY, 4, 1, null);


                    // The displayed quantity is subIndex+1. Two-digit values start 3 pixels
                    // further left so that they stay between the arrows.
                    if (subIndex + 1 > 9) {
                        this.game.engine.drawText(g, contentX + 41, contentY - 5, new StringBuffer().append(subIndex + 1).toString(), false, null, 6, 5);
                    } else {
                        this.game.engine.drawText(g, contentX + 44, contentY - 5, new StringBuffer().append(subIndex + 1).toString(), false, null, 6, 5);
                    }


                    GameUtil.drawText("价格：", contentX - 7, contentY + 15, g, 5912108, 13669736, 20);


                    itemValue = getItemValue(rows[pageIndex], 0);
                    // The total is the unit value times the quantity. For example, a unit value of
                    // 30 with subIndex 2 shows 90, the same amount handleKey deducts.
                    this.game.engine.drawText(g, contentX + GameUtil.font.stringWidth("价格：") - 7, contentY + 20, new StringBuffer().append(itemValue * (subIndex + 1)).toString(), false, null, 6, 6);


                    GameUtil.drawText("现金：", contentX - 7, contentY + 40, g, 5912108, 13669736, 20);
                    this.game.engine.drawText(g, contentX + GameUtil.font.stringWidth("现金：") - 7, contentY + 45, new StringBuffer(String.valueOf(this.game.player.gold)).toString(), false, null, 6, 6);


                    drawScrollArrows(g, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 3);
                }


                // Quantity popup for taking items back. Its arrows sit closer together (41 and 51
                // instead of 33 and 61) around the same number.
                if (selectedSlot == 2) {
                    engine.drawBox(g, GameUtil.screenWidth / 2 - 56 - 5, GameUtil.screenHeight / 2 - 60, 112 + 10, 120, 0xFFFFFF, 16, 16, 0, 5, 3);


                    int contentX = GameUtil.screenWidth / 2 - 56 + 25;
                    int contentY = GameUtil.screenHeight / 2 - 60 + 28;


                    engine.drawImage(g, engine.cursorImage, contentX, contentY, 4, 4, null);
                    engine.drawImage(g, engine.cursorImage, contentX - 7, contentY - 7, 9, rows[pageIndex][9] - 1, null);
                    engine.drawImage(g, engine.cursorImage, contentX + 15, contentY - 5, 6, 13, null);


                    int arrowOffset = this.game.counters[0] / 2 % 3 + 1;


                    engine.drawImage(g, engine.cursorImage, contentX + 41 - arrowOffset, contentY, 4, 0, null);
                    engine.drawImage(g, engine.cursorImage, contentX + 51 + arrowOffset, contentY, 4, 1, null);


                    if (subIndex + 1 > 9) {
                        this.game.engine.drawText(g, contentX + 41, contentY - 5, new StringBuffer().append(subIndex + 1).toString(), false, null, 6, 5);
                    } else {
                        this.game.engine.drawText(g, contentX + 44, contentY - 5, new StringBuffer().append(subIndex + 1).toString(), false, null, 6, 5);
                    }


                    GameUtil.drawText("价格：", contentX - 7, contentY + 15, g, 5912108, 13669736, 20);


                    itemValue = getItemValue(rows[pageIndex], 0);
                    // The division happens before the multiplication, as in handleKey. For
                    // example, a value of 50 with subIndex 2 gives 12*3 = 36, not 150/4 = 37.
                    int salePrice = itemValue / 4 * (subIndex + 1);
                    this.game.engine.drawText(g, contentX + GameUtil.font.stringWidth("价格：") - 7, contentY + 20, new StringBuffer().append(salePrice).toString(), false, null, 6, 6);


                    GameUtil.drawText("现金：", contentX - 7, contentY + 40, g, 5912108, 13669736, 20);
                    this.game.engine.drawText(g, contentX + GameUtil.font.stringWidth("现金：") - 7, contentY + 45, new StringBuffer(String.valueOf(this.game.player.gold)).toString(), false, null, 6, 6);


                    drawScrollArrows(g, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 3);
                }

                break;
            }

            // Destination list with three rows visible; one box covers both the list and info
            // areas.
            case 5: {
                drawCategoryTitle(g, ItemMenu.openPage, 0);


                short[] topLeft = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.openPage, 2);
                short boxX = topLeft[0];
                short boxY = topLeft[1];
                // Corner 5 rather than 3 is used as the bottom, so the box reaches down over the
                // area the other grid modes use for the info panel.
                short[] bottomRight = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.openPage, 5);

                engine.drawBox(g, boxX, boxY, GameUtil.screenWidth - (boxX << 1), bottomRight[1] - boxY, 0xFFFFFF, 16, 16, 0, 5, 3);

                int visibleEvents = 3;
                int firstEvent = 0;
                int eventY = boxY;

                // Keeps the highlight on the last visible row while it moves down. For example,
                // pageIndex 4 gives firstEvent 2, showing entries 2, 3 and 4.
                if (pageIndex >= visibleEvents) {
                    firstEvent = pageIndex - visibleEvents + 1;
                }


                GameUtil.drawText("银两", boxX + 80 + 25, eventY + 5, g, 5912108, 13669736, 20);


                for (int i = 0; i < visibleEvents; i++) {

                    // Each entry takes 44 pixels, with its name, price and required level stacked
                    // inside it.
                    GameUtil.drawText(eventNames[i + firstEvent], boxX + 5 + 25, eventY + 15 + 7 + i * 44, g, 5912108, 13669736, 20);


                    this.game.engine.drawText(g, boxX + 87 + 25, eventY + 22 + 5 + i * 44, new StringBuffer(String.valueOf(eventPrices[i + firstEvent])).toString(), false, null, 6, 6);


                    GameUtil.drawText(new StringBuffer("需求等级：").append(eventLevels[i + firstEvent]).toString(), boxX + 5 + 25, eventY + 22 + 15 + 7 + i * 44, g, 5912108, 13669736, 20);
                }


                // The same frame and gold readout as the grid modes, placed 132 pixels below the
                // list top.
                engine.drawImage(g, engine.cursorImage, boxX + 88, eventY + 23 + 132, 9, 19 + 1, null);


                this.game.engine.drawText(g, 105 + boxX, 26 + eventY + 132, new StringBuffer(String.valueOf(this.game.player.gold)).toString(), false, null, 6, 6);


                // The pointer and outline use the highlight's visible row: its own index until the
                // list scrolls, then row 2.
                engine.drawImage(g, engine.cursorImage, boxX + 5 + 5, eventY + 31 + 44 * (pageIndex >= visibleEvents ? visibleEvents - 1 : pageIndex), 4, 1, null);


                g.setColor(11500362);
                g.drawRoundRect(boxX + 25, eventY + 21 + 44 * (pageIndex >= visibleEvents ? visibleEvents - 1 : pageIndex), 80 + 45, 20 + GameUtil.lineHeight, 10, 10);


                if (pageIndex >= visibleEvents) {
                    engine.drawImage(g, engine.cursorImage, (GameUtil.screenWidth >> 1) - 3 - 1, eventY + 6 + 2, 4, 2, null);
                }


                // The downward arrow disappears only on the final entry, so it depends on
                // pageIndex rather than on the scroll position.
                if (pageIndex != eventLines.length - 1) {
                    engine.drawImage(g, engine.cursorImage, (GameUtil.screenWidth >> 1) - 3 - 1, bottomRight[1] - 22 + 4, 4, 3, null);
                }
                break;
            }
        }


        // Only modes 0 and 1 use this bobbing pointer; the grid modes drew their own flashing
        // frame.
        if (markX != -1 && markY != -1 && ItemMenu.mode < 2) {
            int bobOffset = this.game.counters[0] / 2 % 3 + 1;
            engine.drawImage(g, engine.cursorImage, markX + bobOffset, markY + bobOffset, 5, 2, null);
        }


        // Every mode from 2 up also gets arrows at layout point 1, placed symmetrically from the
        // right edge.
        if (ItemMenu.mode >= 2) {
            short[] tabPanel = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, ItemMenu.openPage, 1);
            drawScrollArrows(g, GameUtil.screenWidth - tabPanel[0], tabPanel[1], 3);
        }

        // Clearing the flags after painting lets handleKey request the next repaint by setting bit
        // 0.
        this.game.dirtyFlags = 0;
    }

    /**
     * Applies one key press to the current mode and then, unless an early return was taken, sets
     * ItemMenu.openPage to 10 and requests a repaint. Key -7 backs out one level. Keys -6, -5 and
     * 53 act on the highlighted entry. The eight movement codes move pageIndex, or subIndex while
     * a popup is open. Any other code only reaches the trailing update.
     */
    final void handleKey(int keyCode, int section) {
        int itemValue;
        byte[][] requiredMaterials;
        switch (keyCode) {
            // An open popup is closed first and its quantity reset; only with no popup does this
            // key leave the mode.
            case -7:
                if (selectedSlot == 1) {
                    selectedSlot = 0;
                    subIndex = 0;
                } else if (selectedSlot == 2) {
                    selectedSlot = 0;
                    subIndex = 0;
                } else {

                    switch (ItemMenu.mode) {
                        case 0:
                        case 1:
                        case 5:
                            // Entry menus and the destination list close the whole panel. The
                            // early return skips the openPage and dirty update at the end.
                            closePage();
                            return;
                        case 2:
                        case 3:
                            // Leaving the buy or sell grid returns to entry menu 0, with the
                            // highlight and scroll reset so the menu starts at its first entry.
                            descriptionScroll = 0;
                            ItemMenu.mode = 0;
                            pageIndex = 0;
                            ItemMenu.openPage = -1;
                            this.game.dirtyFlags |= 1;
                            this.engine.flush();
                            return;
                        case 4:
                            descriptionScroll = 0;
                            // Leaving the crafting grid returns to entry menu 1 instead, because
                            // that is the menu it was opened from.
                            ItemMenu.mode = 1;
                            pageIndex = 0;
                            ItemMenu.openPage = -1;
                            this.game.dirtyFlags |= 1;
                            this.engine.flush();
                            return;
                    }
                }

                // Reached only after a popup was closed; the grid stays in the same mode.
                this.engine.flush();
                break;
            case -6:
            case -5:
            case 53:

                switch (ItemMenu.mode) {
                    case 0:
                        switch (pageIndex) {
                            case 0:
                                ItemMenu.mode = 2;
                                pageIndex = 0;
                                buildRows(1);
                                // The buy and crafting grids hold exactly the rows that buildRows
                                // produced, and an empty table gives 0 cells.
                                cursorIndex = (short) (rows == null ? 0 : rows.length);
                                break;
                            case 1:
                                ItemMenu.mode = 3;
                                pageIndex = 0;
                                buildRows(2);
                                // The sell grid is sized by the bag's slot count instead of the
                                // row count, so empty slots appear as blank cells after the items.
                                cursorIndex = this.game.player.slotCount;
                                break;
                            case 2:
                                closePage();
                                return;
                        }
                        break;
                    case 1:
                        switch (pageIndex) {
                            case 0:
                                ItemMenu.mode = 4;
                                pageIndex = 0;
                                buildRows(3);
                                cursorIndex = (short) (rows == null ? 0 : rows.length);
                                break;
                            case 1:
                                closePage();
                                return;
                        }
                        break;
                    case 2:
                        if (selectedSlot == 0) {
                            // With no popup open, selecting in the buy grid either buys one item
                            // at once or opens the quantity popup, depending on the row's kind.
                            itemValue = getItemValue(rows[pageIndex], 0);

                            // An entry valued at exactly 1 cannot be bought here; selecting it
                            // does nothing but flush.
                            if (itemValue != 1) {
                                if (rows[pageIndex][3] <= 7) {
                                    if (this.game.player.gold >= itemValue) {
                                        // Gold is deducted only when tryAddItem reports that the
                                        // item fit, so a full bag costs nothing.
                                        if (tryAddItem(rows[pageIndex], 1)) {
                                            this.game.player.gold -= itemValue;
                                            // Items of kind below 8 whose id fits the seenFlags
                                            // array are marked with 1 once bought.
                                            if (rows[pageIndex][3] < 8 && rows[pageIndex][0] < this.game.player.seenFlags.length) {
                                                this.game.player.seenFlags[rows[pageIndex][0]] = 1;
                                            }
                                            TextDialog.getInstance(this.game).showWithImages(new StringBuffer("成功购买").append(getItemName(pageIndex, 0)).append("X1").toString(), null, 2);
                                        }
                                    } else {
                                        TextDialog.getInstance(this.game).showWithImages(this.game.messages[85], null, 2);
                                    }
                                } else {
                                    // Stackable kinds may be bought up to a total of 99. For
                                    // example, holding 95 gives maxQuantity 4, so quantities 1 to
                                    // 4 can be chosen.
                                    this.maxQuantity = (byte) (99 - getHeldCount(rows[pageIndex][0]));

                                    if (this.maxQuantity == 0) {
                                        TextDialog.getInstance(this.game).showWithImages(new StringBuffer(String.valueOf(this.game.messages[40])).append(",不能购买").toString(), null, 2);
                                    } else {
                                        this.selectedSlot = 1;
                                    }
                                }
                            }
                        } else if (selectedSlot == 1) {
                            // Confirms the popup: the full price is unit value times subIndex+1,
                            // checked against gold before anything is added.
                            itemValue = getItemValue(rows[pageIndex], 0);

                            if (this.game.player.gold >= itemValue * (subIndex + 1)) {
                                // If the items do not fit, the popup stays open with the same
                                // quantity and no gold changes hands.
                                if (tryAddItem(rows[pageIndex], subIndex + 1)) {
                                    this.game.player.gold -= itemValue * (subIndex + 1);
                                    TextDialog.getInstance(this.game).showWithImages(new StringBuffer("成功购买").append(getItemName(pageIndex, 0)).append("X").append(subIndex + 1).toString(), null, 2);
                                    selectedSlot = 0;
                                    subIndex = 0;
                                }
                            } else {
                                TextDialog.getInstance(this.game).showWithImages(this.game.messages[85], null, 2);
                                selectedSlot = 0;
                                subIndex = 0;
                            }
                        }
                        break;

                    case 3:
                        if (selectedSlot == 0) {
                            // The bounds check matters because the sell grid has more cells than
                            // rows, so the highlight can rest on an empty slot.
                            if (rows != null && pageIndex < rows.length) {
                                if (rows[pageIndex][3] <= 7) {
                                    itemValue = getItemValue(rows[pageIndex], 0);

                                    // Kinds up to 7 are taken back one at a time for a quarter of
                                    // their value, and gold is capped at 999999 after adding.
                                    this.game.player.gold += itemValue / 4;

                                    if (this.game.player.gold > 999999) {
                                        this.game.player.gold = 999999;
                                    }

                                    this.game.checkAchievement(3, true);
                                    removeItem(rows[pageIndex][0], rows[pageIndex][3], -1, rows[pageIndex][1]);
                                    TextDialog.getInstance(this.game).showWithImages(new StringBuffer(String.valueOf(this.game.messages[86])).append(itemValue / 4).toString(), null, 2);
                                    // The row table is rebuilt after removal so that the grid and
                                    // description match the bag. cursorIndex stays at the slot
                                    // count.
                                    buildRows(2);
                                    descriptionScroll = 0;
                                } else {
                                    // Stackable kinds open the quantity popup, with the held count
                                    // as the largest quantity.
                                    this.maxQuantity = getHeldCount(rows[pageIndex][0]);
                                    this.selectedSlot = 2;
                                }
                            }
                        } else if (selectedSlot == 2) {
                            itemValue = getItemValue(rows[pageIndex], 0);
                            this.game.player.gold += itemValue / 4 * (subIndex + 1);

                            if (this.game.player.gold > 999999) {
                                this.game.player.gold = 999999;
                            }
                            this.game.checkAchievement(3, true);
                            // Removes subIndex+1 units, passing the count as a negative amount,
                            // after the same capped payment.
                            removeItem(rows[pageIndex][0], rows[pageIndex][3], -(subIndex + 1), rows[pageIndex][1]);
                            TextDialog.getInstance(this.game).showWithImages(new StringBuffer(String.valueOf(this.game.messages[86])).append(itemValue / 4 * (subIndex + 1)).toString(), null, 2);
                            buildRows(2);
                            descriptionScroll = 0;
                            selectedSlot = 0;
                            subIndex = 0;
                        }

                        break;
                    case 4:
                        // An empty slot or an empty recipe list ignores the key.
                        if (rows == null || pageIndex >= rows.length) {
                            break;
                        }

                        itemValue = getItemValue(rows[pageIndex], 0);
                        requiredMaterials = getRecipeMaterials(rows[pageIndex][0], rows[pageIndex][1]);


                        // Crafting proceeds only when gold covers half the value and each of the
                        // three materials is held in at least its required count, using the same
                        // counts the recipe rows display.
                        if (this.game.player.gold >= itemValue / 2 && this.game.countHeld(requiredMaterials[0][0], true, true) >= requiredMaterials[0][1] && this.game.countHeld(requiredMaterials[1][0] + this.game.player.materialIdBase, false, true) >= requiredMaterials[1][1] && this.game.countHeld(requiredMaterials[2][0] + this.game.player.materialIdBase, false, true) >= requiredMaterials[2][1]) {
                            craft(requiredMaterials, itemValue);
                            break;


                        } else {
                            // A gold shortage is reported before a material shortage, so a player
                            // short of both sees the gold message.
                            if (this.game.player.gold < itemValue / 2) {
                                TextDialog.getInstance(this.game).showWithImages(this.game.messages[85], null, 2);
                            } else {
                                TextDialog.getInstance(this.game).showWithImages(this.game.messages[87], null, 2);
                            }
                        }
                        break;
                    case 5:
                        short cost = eventPrices[pageIndex];
                        short levelReq = eventLevels[pageIndex];


                        // player.state[5] must reach the destination's level; otherwise a message
                        // shows and the method returns without flushing or the trailing update.
                        if (this.game.player.state[5] < levelReq) {
                            TextDialog.getInstance(this.game).showWithImages("等级不够", null, 2);
                            return;
                        } else {

                            // When gold is short, engine.flags[1] is set to 1 if it was still 0,
                            // before the price check below.
                            if (this.game.player.gold < cost && this.engine.flags[1] == 0) {
                                this.engine.flags[1] = 1;
                            }

                            if (this.game.player.gold >= cost) {
                                this.game.player.gold -= cost;

                                byte[] destination = new byte[4];
                                for (int i = 0; i < 4; i++) {
                                    // Fields 2 to 5 of the destination line become the four
                                    // enterMap arguments, each narrowed to a byte.
                                    destination[i] = (byte) Integer.parseInt(GameUtil.split(eventLines[pageIndex], '|')[i + 2]);
                                }


                                this.game.scriptRunner.enterMap(destination[0], destination[1], destination[2], destination[3]);
                            } else {
                                TextDialog.getInstance(this.game).showWithImages(this.game.messages[85], null, 2);
                            }
                        }
                        break;
                }

                this.engine.flush();
                break;
            // All eight movement codes share one branch and are passed on so that the helpers can
            // tell the direction.
            case -1:
            case 50:
            case 54:
            case 56:
            case -2:
            case -4:
            case 52:
            case -3:
                switch (ItemMenu.mode) {
                    case 0:
                        // Mode 0 moves among its 3 entries and mode 1 among its 2; mode 5 below
                        // moves over all destination lines.
                        pageIndex = (byte) GameUtil.wrapIndex(pageIndex, 3, keyCode, 2);

                        break;
                    case 1:
                        pageIndex = (byte) GameUtil.wrapIndex(pageIndex, 2, keyCode, 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (selectedSlot == 0) {
                            descriptionScroll = 0;
                            // Uses the same ceiling row count as paint, so navigation and drawing
                            // agree on the grid shape. Moving also restarts the description scroll
                            // for the new entry.
                            int totalRows = cursorIndex / counters[0] + (cursorIndex % counters[0] + (counters[0] - 1)) / counters[0];
                            pageIndex = (short) ItemMenu.moveCursor(pageIndex, totalRows, counters[0], cursorIndex - 1, keyCode);

                        } else if (selectedSlot == 1) {
                            // In either popup only the quantity moves, with maxQuantity as the
                            // count.
                            subIndex = (byte) GameUtil.wrapIndex(subIndex, maxQuantity, keyCode, 1);
                        } else if (selectedSlot == 2) {
                            subIndex = (byte) GameUtil.wrapIndex(subIndex, maxQuantity, keyCode, 1);
                        }

                        break;
                    case 5:
                        pageIndex = (byte) GameUtil.wrapIndex(pageIndex, eventLines.length, keyCode, 2);

                        break;
                }
                this.engine.flush();
                break;
        }

        // Sets openPage to 10 and requests a repaint after every path that did not return early.
        ItemMenu.openPage = 10;
        this.game.dirtyFlags |= 1;
    }

    /**
     * Returns column 2 of the player's stack at index itemId. An itemId outside the stacks array
     * leaves the result at 0.
     */
    private byte getHeldCount(int itemId) {
        byte stock = 0;
        for (int i = 0; i < this.game.player.stacks.length; i++) {
            if (i == itemId) {
                stock = this.game.player.stacks[i][2];
            }
        }

        return stock;
    }

    /**
     * table 1 reads an item table name by id, and table 2 reads a material table name by id. Any
     * other value treats index as a row of the grid and picks the table from column 3, using the
     * same kind ranges as getItemDesc. The result is the empty string when nothing is read.
     */
    private String getItemName(int index, int table) {
        String[] name = {""};
        if (table == 1) {


            GameUtil.readEntry(this.engine.itemTable, index, 0, 0, name, false);


        } else if (table == 2) {


            GameUtil.readEntry(this.engine.materialTable, index, 0, 0, name, false);


        } else {


            if ((ItemMenu.mode == 2 || ItemMenu.mode == 3 || ItemMenu.mode == 4) && rows != null && index < rows.length) {


                // Kind 13 and up are materials stored with materialIdBase added, so the base is
                // subtracted. Kinds 8 to 12 add itemIdBase to column 1. Lower kinds use column 0
                // directly.
                if (rows[index][3] >= 13) {

                    GameUtil.readEntry(this.engine.materialTable, rows[index][1] - this.game.player.materialIdBase, 0, 0, name, false);
                } else if (rows[index][3] >= 8) {
                    GameUtil.readEntry(this.engine.itemTable, rows[index][1] + this.game.player.itemIdBase, 0, 0, name, false);
                } else {
                    GameUtil.readEntry(this.engine.itemTable, rows[index][0], 0, 0, name, false);
                }


            }
        }

        return name[0];
    }

    /**
     * Reads the description for grid row index: field 5 of the material table for kind 13 and up,
     * otherwise field 13 of the item table. Ids are resolved the same way getItemName resolves
     * names. Outside grid modes, or for an index past the rows, it returns "".
     */
    private String getItemDesc(int index) {
        String[] description = {""};
        if ((ItemMenu.mode == 2 || ItemMenu.mode == 3 || ItemMenu.mode == 4) && rows != null && index < rows.length) {


            if (rows[index][3] >= 13) {

                GameUtil.readEntry(this.engine.materialTable, rows[index][1] - this.game.player.materialIdBase, 5, 0, description, false);
            } else if (rows[index][3] >= 8) {
                GameUtil.readEntry(this.engine.itemTable, rows[index][1] + this.game.player.itemIdBase, 13, 0, description, false);
            } else {
                GameUtil.readEntry(this.engine.itemTable, rows[index][0], 13, 0, description, false);
            }


        }
        return description[0];
    }

    /**
     * Finishes a craft that handleKey has already checked. It charges half the price, clamped at
     * 0, and swaps the crafted item into an equipment slot when the first material is currently
     * worn. It then removes the materials, places the item in the bag or on the map if it was not
     * equipped, and refreshes the recipe list.
     */
    private void craft(byte[][] materials, int price) {
        boolean equippedReplaced = false;
        this.game.player.gold -= price / 2;
        if (this.game.player.gold < 0) {
            this.game.player.gold = 0;
        }
        // Only the 6 equipment slots are searched, and the first matching slot wins.
        for (int slot = 0; slot < 6; slot++) {

            // Equipment column 0 stores the item id plus 1, so 1 is subtracted before comparing
            // with the material id. Column 1 must also match the crafted row's column 1.
            if (materials[0][0] == this.game.player.equipment[slot][0] - 1 && this.game.player.equipment[slot][1] == rows[pageIndex][1]) {
                // The old item's effect is removed with -1 before the slot is overwritten, and the
                // new effect is added with 1 afterwards, so stats change by the difference.
                applyItemEffect(this.game.player.equipment[slot][0] - 1, this.game.player.equipment[slot][3], -1);

                if (this.game.player.equipment[slot][3] < 3) {
                    this.engine.setSlotImage(9, rows[pageIndex][0] + 9);
                }


                // Kinds below 3 toggle through equipment slot 0; other kinds use the slot at kind
                // minus 2.
                if (rows[pageIndex][3] < 3) {
                    toggleEquip(this.game.player.equipment[0], 1, 0);
                } else {
                    toggleEquip(this.game.player.equipment[rows[pageIndex][3] - 2], 1, rows[pageIndex][3] - 2);
                }

                // The slot takes the crafted id (stored plus 1), column 1, count 1 and kind, with
                // columns 4 to 8 cleared to 0.
                this.game.player.equipment[slot][0] = (byte) (rows[pageIndex][0] + 1);
                this.game.player.equipment[slot][1] = rows[pageIndex][1];
                this.game.player.equipment[slot][2] = 1;
                this.game.player.equipment[slot][3] = rows[pageIndex][3];
                this.game.player.equipment[slot][4] = 0;
                this.game.player.equipment[slot][5] = 0;
                this.game.player.equipment[slot][6] = 0;
                this.game.player.equipment[slot][7] = 0;
                this.game.player.equipment[slot][8] = 0;
                // player.state[14+slot] mirrors the stored id of equipment column 0.
                this.game.player.state[14 + slot] = this.game.player.equipment[slot][0];

                applyItemEffect(this.game.player.equipment[slot][0] - 1, this.game.player.equipment[slot][3], 1);

                equippedReplaced = true;
                break;
            }

        }
        // The first material loses one unit, using its column 3 as the extra argument. The other
        // two lose their required counts, passed as negative amounts with materialIdBase added.
        removeItem(materials[0][0], 0, -1, materials[0][3]);
        removeItem(materials[1][0] + this.game.player.materialIdBase, 10, -materials[1][1], 0);
        removeItem(materials[2][0] + this.game.player.materialIdBase, 10, -materials[2][1], 0);
        if (!equippedReplaced) {


            // no room in the bag: drop the crafted item on the map at the player's position
            if (!tryAddItem(rows[pageIndex], 1)) {
                short[] drop = new short[5];
                // The drop tile is the player's tile plus the first entry of
                // eventManager.dropOffsets.
                int tileX = (short) this.game.player.state[0] + this.game.eventManager.dropOffsets[0][0];
                int tileY = (short) this.game.player.state[1] + this.game.eventManager.dropOffsets[0][1];
                // Drop layout: index 0 is the id, 1 and 2 the screen position, 3 the row's column
                // 1, and 4 the count 1.
                drop[0] = rows[pageIndex][0];
                drop[3] = rows[pageIndex][1];
                drop[4] = 1;
                short[] screenPos = new short[2];
                this.game.mapToScreen(tileX, tileY, screenPos);
                drop[1] = screenPos[0];
                drop[2] = screenPos[1];
                this.game.eventManager.drops.addElement(drop);


            }
        }
        // Crafted items of kind below 8 are marked in seenFlags, just as when bought.
        if (rows[pageIndex][3] < 8 && rows[pageIndex][0] < this.game.player.seenFlags.length) {
            this.game.player.seenFlags[rows[pageIndex][0]] = 1;
        }

        selectedSlot = 0;
        // The recipe list is rebuilt and cursorIndex set to its new length so that the grid
        // matches the remaining recipes.
        buildRows(3);
        cursorIndex = (short) rows.length;
        // After the equipment change, current hit points are lowered to the maximum when they
        // exceed it.
        if (this.game.player.hitPoints[0] > this.game.player.hitPoints[1]) {
            this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
        }

        TextDialog.getInstance(this.game).showWithImages(this.game.messages[88], null, 2);
    }
}
