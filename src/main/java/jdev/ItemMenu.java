/*
 * Menu screens build on this shared base: it holds cursor, page and list state, draws the common
 * frame, title, scroll arrows and corner labels, and moves a cursor through a grid. buildRows
 * fills rows with 10-byte records from one of three sources: the shop flags in the item table, the
 * player's inventory, or the recipes the player has seen. The other helpers change the player's
 * data: tryAddItem and removeItem update inventory counts through
 * game.eventManager.updateUsedSlots. applyItemEffect and toggleEquip add or remove stat, hit-point
 * and status-timer bonuses, and toggleEquip rebuilds rows as inventory rows after equipping.
 * handleKey and paint are empty in this class.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class ItemMenu
{

    /**
     * World that supplies the player, the message strings and the engine; the constructor caches
     * game.engine in engine.
     */
    protected GameWorld game;
    protected Session engine;
    /**
     * Static, so one value is shared by every menu instance; -1 means no page is open, and
     * closePage sets it back to -1.
     */
    protected static byte openPage = -1;
    protected short scrollOffset = 0;
    protected short pageIndex = 0;
    protected short subIndex = 0;
    protected short tabIndex = 0;
    protected short cursorIndex = 0;
    public static byte mode = 0; // shop screen title: 4 = crafting, 5 = arena, otherwise shop
    protected byte selectedSlot = 0;
    /**
     * Filled by buildRows with one 10-byte record per listed entry: [0] id, [2] count, [3] type
     * code, [9] a per-entry byte; null when nothing qualifies.
     */
    public byte[][] rows;
    protected byte[] counters;
    protected String[] labels;
    protected String[] descriptions;
    protected byte listType;
    protected short listOffset;
    protected short listCount;
    /**
     * The constructor sizes this at 10, the same length as menuLabels; clearFlags sets every entry
     * back to 0.
     */
    protected byte[] optionFlags;
    protected byte[] options;
    /**
     * Ten action labels, kept as escaped string literals.
     */
    String[] menuLabels = new String[]{"\u88c5\u5907", "\u52a0\u70b9", "\u4f7f\u7528", "\u5feb\u6377", "\u9644\u9b54", "\u9576\u5d4c", "\u7cbe\u70bc", "\u63d0\u70bc", "\u8bf4\u660e", "\u4e22\u5f03"};
    
    /**
     * Indexed by refine level minus one (item[8] - 1), so it covers levels 1 to 10; toggleEquip
     * adds the value to attributes[21] on equip and subtracts it on unequip. Example: a weapon at
     * refine level 3 whose item-table column 15 is 4 or less gets +6.
     */
    protected byte[] weaponAttackBonus = {2, 4, 6, 9, 12, 17, 22, 30, 40, 50};
    /**
     * Used instead of weaponAttackBonus when the weapon's item-table column 15 is above 4; refine
     * level 3 gives +9.
     */
    protected byte[] highGradeWeaponAttackBonus = {3, 6, 9, 14, 19, 27, 35, 45, 60, 80};
    /**
     * Refine bonus for equipment with type code above 2, applied to attributes[12]; refine level
     * 10 gives +30.
     */
    protected byte[] armorDefenseBonus = {1, 2, 3, 5, 7, 10, 13, 18, 23, 30};

    public ItemMenu(GameWorld game)
    {
        this.game = game;
        engine = game.engine;

        pageIndex = 0;
        subIndex = 0;
        tabIndex = 0;
        scrollOffset = 0;
        // mode is static, so building any menu resets the shop title choice for every instance to
        // the default shop title.
        mode = 0;
        cursorIndex = 0;

        counters = new byte[3];
        labels = null;
        descriptions = null;

        listType = 0;
        listOffset = 0;
        selectedSlot = 0;
        listCount = 0;
        
        // Same length as menuLabels; clearFlags zeroes every entry.
        optionFlags = new byte[10];
    }

    void handleKey(int keyCode, int section)
    {
    }

    void paint(Graphics g)
    {
    }

    /**
     * Layout group `category` supplies the frame: part 0 gives the top-left corner and part 1
     * gives the bottom edge. The box is centred by taking its width as screen width minus twice
     * the left margin. Example: screen width 240 and x = 20 give a 200-pixel-wide box. A cursor
     * image is centred on the top edge, and the title is centred 22 pixels above it.
     */
    final void drawCategoryTitle(Graphics g, int category, int option)
    {
        short[] rect;
        short x = (rect = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, category, 0))[0];
        short y = rect[1];
        short[] bottom = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, category, 1);
        engine.drawBox(g, x, y, GameUtil.screenWidth - (x << 1), bottom[1] - y, 0x542323, 16, 16, 0, 7, 1);
        // Draws a cursor image centred horizontally on the box's top edge.
        engine.drawImage(g, engine.cursorImage, GameUtil.screenWidth / 2, y, 4, -1, null);

        // Any category without a case, such as 9, keeps this empty title.
        String title = "";

        switch (category)
        {
            case 0:
                title = "\u5c5e\u6027";
                break;
            case 1:
                title = "\u7269\u54c1";
                break;
            case 2:
                title = "\u6280\u80fd";
                break;
            case 3:
                title = "\u4efb\u52a1";
                break;
            case 4:
                title = "\u5730\u56fe";
                break;
            case 5:
                title = "\u4fee\u884c";
                break;
            case 6:
                title = "\u7cfb\u7edf";
                break;
            case 7:
                title = "\u79d8\u7c4d";
                break;
            case 8:
                title = "\u83dc\u5355";
                break;
            // Category 10 is the shop screen; the static mode picks one of three title strings.
            case 10:
                if (mode == 4)
                {
                    title = "\u5408\u6210";
                }
                else if (mode == 5)
                {
                    title = "\u7ade\u6280";
                }
                else
                {
                    title = "\u5546\u5e97";
                }
                break;
        }

        // Centring: the title starts half its font width left of the screen centre. Example: on a
        // 240-wide screen, a 40-pixel title starts at x = 100.
        GameUtil.drawText(title, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(title) / 2, y - 22, g, 0x5a362c, 0xd09568, 20);
    }

    /**
     * arrows is a bit set: bit 0 draws the left arrow and bit 1 draws the right arrow, so 3 draws
     * both. Both arrows sit 19 pixels above y.
     */
    final void drawScrollArrows(Graphics g, int x, int y, int arrows)
    {
        if ((arrows & 1) != 0)
        {
            engine.drawImage(g, engine.cursorImage, x + 3, y - 14 - 5, 5, 0, null);
        }

        if ((arrows & 2) != 0)
        {
            // Mirrors the left arrow's position: it starts at screenWidth - x - 14 - 3 where the
            // left one starts at x + 3.
            engine.drawImage(g, engine.cursorImage, (GameUtil.screenWidth - x - 14) - 3, y - 14 - 5, 5, 1, null);
        }
    }

    /**
     * Draws a left-anchored label at x and a right-anchored label at screenWidth - x, so the two
     * margins match. A null string is skipped.
     */
    static void drawLabels(Graphics g, String left, String right, int x, int y, int color)
    {
        g.setColor(color);
        // Resets the clip to the full screen so a clip left by earlier drawing cannot cut off the
        // labels.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

        if (left != null)
        {
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so y - 2 is the text's bottom edge.
            g.drawString(left, x, y - 2, 36);
        }

        if (right != null)
        {
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the text ends at screenWidth - x.
            g.drawString(right, GameUtil.screenWidth - x, y - 2, 40);
        }
    }

    /**
     * Gets the vertical distance between two layout points, both resolved around the screen
     * centre; the result is negative if the end point lies above the start point.
     */
    final short getSpanHeight(int startGroup, int startPart, int endGroup, int endPart, boolean flag)
    {
        short startY = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, startGroup, startPart)[1];
        return (short)(engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, endGroup, endPart)[1] - startY);
    }

    /**
     * Moves a cursor through a grid filled row by row and returns the new flat index. index splits
     * into column index % columns and row index / columns. On the last row, sideways moves wrap
     * within only lastIndex % columns + 1 columns, because that row may be partly filled. Key
     * codes -3/-4 and the 4/6 keys change the column; -1/-2 and the 2/8 keys change the row.
     */
    static int moveCursor(int index, int lineCount, int columns, int lastIndex, int key)
    {
        int newX = index % columns;
        int newY = index / columns;

        switch (key)
        {
            case -3:
            case -4:
            case 52: // 4 key
            case 54: // 6 key
                // Any row before the last is full, so the column wraps over every column. Example:
                // with columns 4 and lastIndex 9, the last row holds 9 % 4 + 1 = 2 cells.
                if (newY + 1 < lineCount)
                {
                    newX = GameUtil.wrapIndex(newX, columns, key, 5);
                }
                else
                {
                    newX = GameUtil.wrapIndex(newX, lastIndex % columns + 1, key, 5);
                }
                break;
            case -1:
            case -2:
            case 50: // 2 key
            case 56: // 8 key
                if (newX < lastIndex % columns + 1)
                {
                    newY = GameUtil.wrapIndex(newY, lineCount, key, 2);
                }
                else
                {
                    newY = GameUtil.wrapIndex(newY, lineCount, key, 2);
                }
                break;
            // The 1 and 3 keys are turned into the -3 and -4 codes, so they move the column like
            // the sideways keys.
            case 49: // 1 key
            case 51: // 3 key
                int dir = key == 49 ? -3 : -4;
                if (newY + 1 < lineCount)
                {
                    newX = GameUtil.wrapIndex(newX, columns, dir, 5);
                }
                else
                {
                    newX = GameUtil.wrapIndex(newX, lastIndex % columns + 1, dir, 5);
                }
                break;
        }

        // Clamps a move that lands past the last filled cell. Example: with columns 4 and
        // lastIndex 9, moving from index 7 (row 1, column 3) down to row 2 gives 2*4+3 = 11, so 9
        // is returned.
        if (newY * columns + newX > lastIndex)
        {
            return lastIndex;
        }
        else
        {
            return newY * columns + newX;
        }
    }

    /**
     * Returns control to engine.returnSection through game.packedState, marks no page as open and
     * empties game.scenes. The key reset comes last, so input state from this menu does not carry
     * into the section that takes over.
     */
    final void closePage()
    {
        game.packedState(0, engine.returnSection, true);
        openPage = -1;
        game.scenes.removeAllElements();
        engine.resetKeys();
    }

    /**
     * Each source is walked twice: first to count matching entries, then to fill an array of
     * exactly that many rows. rows stays null when nothing matches. Kind 1 lists shop stock, kind
     * 2 lists the inventory, and any other kind lists seen recipes.
     */
    final void buildRows(int kind)
    {
        int rowCount = 0;
        rows = null;

        if (kind == 1)
        {
            for (int id = 0; id <= game.engine.itemTable.size() / 2 - 2; id++)
            {
                int val = GameUtil.readEntry(engine.itemTable, id, 12, 0, null, false);
                // An item is in this shop when the bit at position game.shopBit of its item-table
                // column 12 is set.
                if (((val >> game.shopBit & 1) == 1))
                {
                    rowCount++;
                }
            }

            if (rowCount > 0)
            {
                rows = new byte[rowCount][10];
                int cnt = 0;

                for (int id = 0; id <= game.engine.itemTable.size() / 2 - 2; id++)
                {
                    int val = GameUtil.readEntry(engine.itemTable, id, 12, 0, null, false);
                    if (((val >> game.shopBit & 1) == 1))
                    {
                        int amt = GameUtil.readEntry(engine.itemTable, id, 1, 0, null, false);
                        // Ids at or above game.player.itemIdBase are stored relative to that base,
                        // and byte [1] repeats the relative id. Lower ids are stored as they are,
                        // with [1] set to 0.
                        if (id >= game.player.itemIdBase)
                        {
                            rows[cnt][0] = (byte) (id - game.player.itemIdBase);
                            rows[cnt][1] = rows[cnt][0];
                        }
                        else
                        {
                            rows[cnt][0] = (byte) id;
                            rows[cnt][1] = 0;
                        }
                        rows[cnt][2] = 1;
                        // The item-table column 1 value goes into byte [3], the type code that
                        // getItemValue and tryAddItem branch on.
                        rows[cnt][3] = (byte) amt;
                        rows[cnt][4] = 0;
                        rows[cnt][5] = 0;
                        rows[cnt][6] = 0;
                        rows[cnt][7] = 0;
                        rows[cnt][8] = 0;
                        rows[cnt][9] = (byte) GameUtil.readEntry(engine.itemTable, id, 16, 0, null, false);
                        cnt++;
                    }
                }
            }
        }
        else if (kind == 2)
        {
            for (int s = 0; s < game.player.stacks.length; s++)
            {
                if (game.player.stacks[s][2] > 0)
                {
                    rowCount++;
                }
            }

            // The array is sized for every entry in the item list plus each non-empty stack; list
            // entries are copied first, then the stacks.
            int total = rowCount + game.player.items.size();

            if (total > 0)
            {
                rows = new byte[total][10];
                int cnt = 0;

                for (int id = 0; id < game.player.items.size(); id++)
                {
                    byte[] entry = (byte[]) game.player.items.elementAt(id);
                    // Only list entries with a positive count are copied; all ten bytes are copied
                    // as they are.
                    if (entry[2] > 0)
                    {
                        rows[cnt][0] = entry[0];
                        rows[cnt][1] = entry[1];
                        rows[cnt][2] = entry[2];
                        rows[cnt][3] = entry[3];
                        rows[cnt][4] = entry[4];
                        rows[cnt][5] = entry[5];
                        rows[cnt][6] = entry[6];
                        rows[cnt][7] = entry[7];
                        rows[cnt][8] = entry[8];
                        rows[cnt][9] = entry[9];
                        cnt++;
                    }
                }

                for (int s = 0; s < game.player.stacks.length; s++)
                {
                    if (game.player.stacks[s][2] > 0)
                    {
                        rows[cnt][0] = (byte) s;
                        // Stacks with type code below 13 use their own index as byte [1]. Stacks
                        // with type 13 or more (the type range getItemValue reads from the
                        // material table) take byte [1] from material-table column 1 at s -
                        // materialIdBase, shifted back up by materialIdBase.
                        if (game.player.stacks[s][3] < 13)
                        {
                            rows[cnt][1] = (byte) s;
                        }
                        else
                        {
                            rows[cnt][1] = (byte) (GameUtil.readEntry(engine.materialTable, s - game.player.materialIdBase, 1, 0, null, false) + game.player.materialIdBase);
                        }
                        rows[cnt][2] = game.player.stacks[s][2];
                        rows[cnt][3] = game.player.stacks[s][3];
                        rows[cnt][4] = 0;
                        rows[cnt][5] = 0;
                        rows[cnt][6] = 0;
                        rows[cnt][7] = 0;
                        rows[cnt][8] = 0;
                        rows[cnt][9] = game.player.stacks[s][4];
                        cnt++;
                    }
                }
            }
        }
        else
        {
            for (int id = 0; id < game.player.seenFlags.length; id++)
            {
                // Recipe-table column 0 is the product id, and -1 marks an unused recipe. A recipe
                // is listed if the player has seen either the recipe id or its product.
                byte val = (byte) GameUtil.readEntry(engine.recipeTable, id, 0, 0, null, false);
                if (val != -1 && (game.player.seenFlags[id] == 1 || game.player.seenFlags[val] == 1))
                {
                    rowCount++;
                }
            }

            if (rowCount > 0)
            {
                rows = new byte[rowCount][10];
                int cnt = 0;

                for (int id = 0; id < game.player.seenFlags.length; id++)
                {
                    byte val = (byte) GameUtil.readEntry(engine.recipeTable, id, 0, 0, null, false);
                    if (val != -1 && (game.player.seenFlags[id] == 1 || game.player.seenFlags[val] == 1))
                    {
                        rows[cnt][0] = (byte) id;
                        byte maxVal = 0;

                        // Byte [1] becomes the highest byte-[1] value among held items whose id
                        // equals the product. It stays 0 when the player holds none.
                        for (int k = 0; k < game.player.items.size(); k++)
                        {
                            byte[] e = (byte[]) game.player.items.elementAt(k);
                            if (val == e[0] && e[1] > maxVal)
                            {
                                maxVal = e[1];
                            }
                        }

                        for (int k = 0; k < 6; k++)
                        {
                            // Equipment slots store id + 1 (see toggleEquip), so 1 is subtracted
                            // before comparing with the product id; all six slots are checked.
                            if (val == game.player.equipment[k][0] - 1 && game.player.equipment[k][1] > maxVal)
                            {
                                maxVal = game.player.equipment[k][1];
                            }
                        }

                        rows[cnt][1] = maxVal;
                        rows[cnt][2] = 1;
                        rows[cnt][3] = (byte) GameUtil.readEntry(engine.itemTable, id, 1, 0, null, false);
                        rows[cnt][4] = 0;
                        rows[cnt][5] = 0;
                        rows[cnt][6] = 0;
                        rows[cnt][7] = 0;
                        rows[cnt][8] = 0;
                        rows[cnt][9] = (byte) GameUtil.readEntry(engine.itemTable, id, 16, 0, null, false);
                        cnt++;
                    }
                }
            }
        }
    }

    /**
     * Reads the value column for the item, choosing the table by type code. Above 12, the item is
     * read from material-table column 3 at id - materialIdBase. From 8 to 12, stack ids are
     * relative, so the item-table row is id + itemIdBase. At 7 or less the id is used directly.
     * Example: type 9, id 2 reads column 11 of row itemIdBase + 2. count does not change the
     * result.
     */
    final int getItemValue(byte[] item, int count)
    {
        int v;

        if (item[3] > 12)
        {
            v = GameUtil.readEntry(game.engine.materialTable, item[0] - game.player.materialIdBase, 3, 0, null, false);
        }
        else if (item[3] > 7)
        {
            v = GameUtil.readEntry(game.engine.itemTable, item[0] + game.player.itemIdBase, 11, 0, null, false);
        }
        else
        {
            v = GameUtil.readEntry(game.engine.itemTable, item[0], 11, 0, null, false);
        }

        return v;
    }

    /**
     * Type codes above 7 go into the fixed stack array indexed by item[0], adding item[2] * count
     * and overwriting that stack's id, grade, type and byte [4]. Lower type codes append one new
     * list record with count 1. The method returns false and shows a message when updateUsedSlots
     * refuses or when the stack passes 99.
     */
    final boolean tryAddItem(byte[] item, int count)
    {
        if (item[3] > 7)
        {
            if (game.eventManager.updateUsedSlots(item[0], 10, 1, false))
            {
                game.player.stacks[item[0]][0] = item[0];
                game.player.stacks[item[0]][1] = item[1];
                game.player.stacks[item[0]][2] += item[2] * count;
                game.player.stacks[item[0]][3] = item[3];
                game.player.stacks[item[0]][4] = item[9];

                // A stack caps at 99. Example: 95 + 1 * 10 = 105 is stored as 99, message 40 is
                // shown and false is returned, but the capped count stays stored.
                if (game.player.stacks[item[0]][2] > 99)
                {
                    game.player.stacks[item[0]][2] = 99;
                    TextDialog.getInstance(game).showWithImages(game.messages[40], null, 2);
                    return false;
                }
            }
            else
            {
                TextDialog.getInstance(game).showWithImages(game.messages[39], null, 2);
                // On a refused stack add, selectedSlot and subIndex are reset to 0 along with
                // showing message 39.
                selectedSlot = 0;
                subIndex = 0;
                return false;
            }
        }
        else if (game.eventManager.updateUsedSlots(item[0], 1, 1, false))
        {
            byte[] entry = new byte[10];
            entry[0] = item[0];
            entry[1] = item[1];
            entry[2] = 1;
            entry[3] = item[3];
            entry[4] = item[4];
            entry[5] = item[5];
            entry[6] = item[6];
            entry[7] = item[7];
            entry[8] = item[8];
            entry[9] = item[9];

            game.player.items.addElement(entry);
        }
        else
        {
            TextDialog.getInstance(game).showWithImages(game.messages[39], null, 2);
            return false;
        }

        return true;
    }

    /**
     * Type codes 7 and below remove only the first list record that matches both id and grade,
     * releasing one slot; delta is not used. Higher type codes add delta to the stack count and
     * the slot tally.
     */
    final void removeItem(int id, int type, int delta, int grade)
    {
        if (type <= 7)
        {
            for (int k = 0; k < game.player.items.size(); k++)
            {
                byte[] entry = (byte[]) game.player.items.elementAt(k);
                if (entry[0] == id && entry[1] == grade)
                {
                    game.eventManager.updateUsedSlots(id, type, -1, false);
                    game.player.items.removeElementAt(k);
                    return;
                }
            }
        }
        else
        {
            // A removal from an empty stack is ignored, so the tally is not reduced twice.
            if (delta < 0 && game.player.stacks[id][2] <= 0)
            {
                return;
            }

            game.eventManager.updateUsedSlots(id, type, delta, false);
            game.player.stacks[id][2] += delta;

            // Counts never go negative: removing 5 from a stack of 3 gives -2, which is stored as
            // 0.
            if (game.player.stacks[id][2] <= 0)
            {
                game.player.stacks[id][2] = 0;
                return;
            }
        }
    }

    /**
     * Every change is multiplied by factor, so a negative factor takes away what a positive one
     * added, provided the table and the conditions read here are unchanged. A negative id does
     * nothing. Type codes 3 to 6 take a defence value from column 7, mask-selected stats, and a
     * set bonus. Other type codes also take attack from column 6 and the item's own status
     * effects.
     */
    final void applyItemEffect(int id, int type, int factor)
    {
        if (id < 0)
        {
            return;
        }

        int setBonus = 0;
        byte statMask;
        short value;

        if (type > 2 && type < 7)
        {
            // set bonus when the four equipped pieces share the same level
            if (game.player.state[15] != 0 && game.getItemLevel(game.player.state[15]) > 0)
            {
                // The set bonus is turned on only when state[15] is set, its level is positive,
                // and state[16], state[17] and state[18] have the same level.
                if (game.getItemLevel(game.player.state[15]) == game.getItemLevel(game.player.state[16]) && game.getItemLevel(game.player.state[15]) == game.getItemLevel(game.player.state[17]) && game.getItemLevel(game.player.state[15]) == game.getItemLevel(game.player.state[18]))
                {
                    setBonus = 25;
                }
            }

            statMask = (byte) GameUtil.readEntry(game.engine.itemTable, id, 2, 0, null, false);
            value = (short) GameUtil.readEntry(game.engine.itemTable, id, 7, 0, null, false);
            game.player.attributes[12] += value * factor;

            byte column = 0;
            // The low five bits of column 2 choose stats, and their values sit in consecutive
            // columns from 3 upward. Example: mask 0b00101 reads column 3 into attributes[5] and
            // column 4 into attributes[7].
            if (statMask > 0)
            {
                for (int k = 0; k < 5; k++)
                {
                    if ((statMask >> k & 1) == 1)
                    {
                        short val = (short) GameUtil.readEntry(game.engine.itemTable, id, column + 3, 0, null, false);
                        game.player.attributes[k + 5] += val * factor;

                        // Stat 0 adds its value to hitPoints[1], stat 2 adds twice its value, and
                        // stat 4 adds ten times its value.
                        if (k == 0)
                        {
                            game.player.hitPoints[1] += val * factor;
                        }
                        if (k == 2)
                        {
                            game.player.hitPoints[1] += val * factor << 1;
                        }
                        if (k == 4)
                        {
                            game.player.hitPoints[1] += val * factor * 10;
                        }
                        column++;
                    }
                }
            }

            // With the set bonus active, each piece in state[15..18] adds its status effects.
            // Column 8 is an 8-bit mask, and the values are packed from column 9. state stores id
            // + 1, hence the - 1.
            for (int slot = 1; slot < 5; slot++)
            {
                byte effectMask;
                if (setBonus > 0 && (effectMask = (byte) GameUtil.readEntry(game.engine.itemTable, game.player.state[slot + 14] - 1, 8, 0, null, false)) > 0 && setBonus > 0)
                {
                    column = 0;
                    for (int m = 0; m < 8; m++)
                    {
                        if ((effectMask >> m & 1) == 1)
                        {
                            value = (short) GameUtil.readEntry(game.engine.itemTable, game.player.state[slot + 14] - 1, column + 9, 0, null, false);
                            game.player.statusTimers[m] += value * factor;
                            column++;
                        }
                    }
                }
            }
        }
        else
        {
            // Column 6 adds to attributes[21], the same attribute that the weapon refine tables
            // change.
            value = (short) GameUtil.readEntry(game.engine.itemTable, id, 6, 0, null, false);
            game.player.attributes[21] += value * factor;

            value = (short) GameUtil.readEntry(game.engine.itemTable, id, 7, 0, null, false);
            game.player.attributes[12] += value * factor;

            statMask = (byte) GameUtil.readEntry(game.engine.itemTable, id, 2, 0, null, false);
            byte column = 0;

            if (statMask > 0)
            {
                for (int k = 0; k < 5; k++)
                {
                    if ((statMask >> k & 1) == 1)
                    {
                        value = (short) GameUtil.readEntry(game.engine.itemTable, id, column + 3, 0, null, false);
                        game.player.attributes[k + 5] += value * factor;

                        if (k == 0)
                        {
                            game.player.hitPoints[1] += value * factor;
                        }
                        if (k == 2)
                        {
                            game.player.hitPoints[1] += value * factor << 1;
                        }
                        if (k == 4)
                        {
                            game.player.hitPoints[1] += value * factor * 10;
                        }
                        column++;
                    }
                }
            }

            byte effectMask;
            // The item's own status-effect mask: each set bit k takes the next packed value,
            // starting at column 9, into statusTimers[k].
            if ((effectMask = (byte) GameUtil.readEntry(game.engine.itemTable, id, 8, 0, null, false)) > 0)
            {
                column = 0;
                for (int k = 0; k < 8; k++)
                {
                    if ((effectMask >> k & 1) == 1)
                    {
                        value = (short) GameUtil.readEntry(game.engine.itemTable, id, column + 9, 0, null, false);
                        game.player.statusTimers[k] += value * factor;
                        column++;
                    }
                }
            }
        }
    }

    /**
     * The socket count comes from item-table column 14. Ids 0 to 15 at refine level 10 get one
     * extra socket; for example, 2 becomes 3.
     */
    final byte getSocketCount(int id, int refineLevel)
    {
        byte sockets = (byte) GameUtil.readEntry(engine.itemTable, id, 14, 0, null, false);

        if (id <= 15 && refineLevel == 10)
        {
            sockets++;
        }

        return sockets;
    }

    /**
     * Returns null for an unused recipe (product -1). Otherwise it returns three rows of {id,
     * count, type-or-id, amount}. Row 0 is the product with count 1. Rows 1 and 2 are materials:
     * ids come from columns 1 and 3, counts from columns 2 and 4, and byte [2] from material-table
     * column 1.
     */
    final byte[][] getRecipeMaterials(int recipe, int amount)
    {
        byte[][] items = null;
        byte product = (byte) GameUtil.readEntry(engine.recipeTable, recipe, 0, 0, null, false);

        if (product != -1)
        {
            items = new byte[3][4];

            for (int k = 0; k < items.length; k++)
            {
                if (k == 0)
                {
                    byte val = (byte) GameUtil.readEntry(engine.recipeTable, recipe, k, 0, null, false);
                    items[k][0] = val;
                    items[k][1] = 1;
                    items[k][2] = val;
                    items[k][3] = (byte) amount;
                }
                else
                {
                    // (k - 1 << 1) is (k - 1) * 2, so k = 2 reads the id from column 3 and the
                    // count from column 4.
                    byte materialId = (byte) GameUtil.readEntry(engine.recipeTable, recipe, 1 + (k - 1 << 1), 0, null, false);
                    byte materialCount = (byte) GameUtil.readEntry(engine.recipeTable, recipe, k << 1, 0, null, false);

                    items[k][0] = materialId;
                    items[k][1] = materialCount;
                    items[k][2] = (byte) GameUtil.readEntry(engine.materialTable, materialId, 1, 0, null, false);
                    items[k][3] = (byte) amount;
                }
            }

            return items;
        }

        return items;
    }

    final void clearFlags()
    {
        for (int k = 0; k < optionFlags.length; k++)
        {
            optionFlags[k] = 0;
        }
    }

    /**
     * Action 0 equips item into the slot and adds its refine and gem bonuses. Action 1 takes an
     * equipped record, whose id is stored + 1, back to the list and subtracts the same bonuses.
     * The refine tables are indexed by item[8] - 1, so a positive item[8] must be 10 or less.
     */
    final void toggleEquip(byte[] item, int action, int slot)
    {
        switch (action)
        {
            case 0:
                // Storing id + 1 leaves 0 free to mean an empty slot. state[slot + 14] mirrors
                // this, and applyItemEffect reads it.
                game.player.equipment[slot][0] = (byte) (item[0] + 1);
                game.player.equipment[slot][1] = item[1];
                game.player.equipment[slot][2] = item[2];
                game.player.equipment[slot][3] = item[3];
                game.player.equipment[slot][4] = item[4];
                game.player.equipment[slot][5] = item[5];
                game.player.equipment[slot][6] = item[6];
                game.player.equipment[slot][7] = item[7];
                game.player.equipment[slot][8] = item[8];
                game.player.equipment[slot][9] = item[9];
                game.player.state[slot + 14] = (byte) (item[0] + 1);

                if (item[8] > 0)
                {
                    if (item[3] <= 2)
                    {
                        if (GameUtil.readEntry(engine.itemTable, item[0], 15, 0, null, false) <= 4)
                        {
                            game.player.attributes[21] += weaponAttackBonus[item[8] - 1];
                        }
                        else
                        {
                            game.player.attributes[21] += highGradeWeaponAttackBonus[item[8] - 1];
                        }
                    }
                    else
                    {
                        game.player.attributes[12] += armorDefenseBonus[item[8] - 1];
                    }
                }

                // The record is copied into the slot before this loop, because the gem ids are
                // read from the slot's bytes 5 onward, one per socket.
                byte sockets;
                if ((sockets = getSocketCount(item[0], item[8])) > 0)
                {
                    for (int k = 0; k < sockets; k++)
                    {
                        byte gem;
                        if ((gem = game.player.equipment[slot][k + 5]) > 0)
                        {
                            for (int f = 0; f < 4; f++)
                            {
                                byte bonus;
                                // The gem's row is gem + itemIdBase + 6 - 1. Columns 3 to 5 add to
                                // attributes[7..9], with the first adding twice and the third ten
                                // times its value to hitPoints[1]. Column 6 adds to
                                // statusTimers[0].
                                if ((bonus = (byte) GameUtil.readEntry(game.engine.itemTable, gem + game.player.itemIdBase + 6 - 1, f + 3, 0, null, false)) != 0)
                                {
                                    if (f < 3)
                                    {
                                        game.player.attributes[f + 7] += bonus;
                                        if (f == 0)
                                        {
                                            game.player.hitPoints[1] += bonus << 1;
                                        }
                                        if (f == 2)
                                        {
                                            game.player.hitPoints[1] += bonus * 10;
                                        }
                                    }
                                    else
                                    {
                                        game.player.statusTimers[0] += bonus;
                                    }
                                }
                            }
                        }
                    }
                }

                // Takes the equipped copy out of the inventory, then rebuilds rows as inventory
                // rows (kind 2) so the list shows the change.
                removeItem(item[0], item[3], -item[2], item[1]);
                buildRows(2);
                break;

            case 1:
                byte[] entry = new byte[10];
                // Undoes the + 1 used in slots. An empty slot (stored 0) gives -1, and the block
                // below is skipped.
                entry[0] = (byte) (item[0] - 1);
                entry[1] = item[1];
                entry[2] = 1;
                entry[3] = item[3];
                entry[4] = item[4];
                entry[5] = item[5];
                entry[6] = item[6];
                entry[7] = item[7];
                entry[8] = item[8];
                entry[9] = item[9];

                if (entry[0] >= 0)
                {
                    game.player.items.addElement(entry);

                    // Passes true as the last argument, whereas tryAddItem and removeItem pass
                    // false when they change the tally.
                    game.eventManager.updateUsedSlots(entry[0], entry[3], entry[2], true);

                    if (item[8] > 0)
                    {
                        if (item[3] <= 2)
                        {
                            if (GameUtil.readEntry(engine.itemTable, item[0] - 1, 15, 0, null, false) <= 4)
                            {
                                game.player.attributes[21] -= weaponAttackBonus[item[8] - 1];
                            }
                            else
                            {
                                game.player.attributes[21] -= highGradeWeaponAttackBonus[item[8] - 1];
                            }
                        }
                        else
                        {
                            game.player.attributes[12] -= armorDefenseBonus[item[8] - 1];
                        }
                    }

                    byte socketCount;
                    // Uses the same socket count and gem rows as equipping, so each bonus added
                    // there is subtracted here.
                    if ((socketCount = getSocketCount(item[0] - 1, item[8])) > 0)
                    {
                        for (int k = 0; k < socketCount; k++)
                        {
                            byte gem;
                            if ((gem = game.player.equipment[slot][k + 5]) > 0)
                            {
                                for (int m = 0; m < 4; m++)
                                {
                                    byte bonus;
                                    if ((bonus = (byte) GameUtil.readEntry(game.engine.itemTable, gem + game.player.itemIdBase + 6 - 1, m + 3, 0, null, false)) != 0)
                                    {
                                        if (m < 3)
                                        {
                                            game.player.attributes[m + 7] -= bonus;
                                            if (m == 0)
                                            {
                                                game.player.hitPoints[1] -= bonus << 1;
                                            }
                                            if (m == 2)
                                            {
                                                game.player.hitPoints[1] -= bonus * 10;
                                            }
                                        }
                                        else
                                        {
                                            game.player.statusTimers[0] -= bonus;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                break;
        }
    }
}
