/*
 * Renders and drives an equipment and inventory screen. paint draws the hero, the gold total, six
 * worn-item slots, a stat column with previewed changes, a paged bag grid and one popup picked by
 * selectedSlot. handleKey moves the cursors, switches between popups and applies the chosen
 * action. The mode field picks which cursor is live: 0 for the worn slots through slotIndex, 1 for
 * the bag through bagIndex. selectedSlot goes from browsing (0) through the option list (1) into
 * detail, socket, enchant and material-list panels (2 to 7). Actions that change the bag end with
 * buildRows(2) so rows matches the player's items before the next paint.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu2 extends ItemMenu
{
	/**
	 * First visible line of the wrapped detail text in state 2, and first visible row of the
	 * material lists in states 5 to 7. handleKey sets it to 0 whenever one of those panels opens,
	 * so a scroll position never carries over from another panel.
	 */
	private int listScroll;
	/**
	 * These four fields hold the change in max health, attack, defense and crit that the selected
	 * bag item would cause. computeStats sets them during paint in bag mode, and every handled key
	 * press zeroes them. paint picks the text style from the sign of each one: 17 for a gain, 18
	 * for a loss, and 6 when the value is zero.
	 */
	private int healthDelta;
	private int attackDelta;
	private int defenseDelta;
	private int critDelta;
	/**
	 * Cursor cell in the bag grid and index into rows. paint treats only values below rows.length
	 * as an occupied cell. The confirm handlers also pass it as the target index to setGemSlot,
	 * setEnchantment and applyRefine, which write to rows only in bag mode.
	 */
	private int bagIndex;
	/**
	 * Cursor over the six worn slots, 0 to 5. It indexes both player.state[14 + slotIndex], which
	 * holds the item id plus one (0 means empty), and equipment[slotIndex], the per-slot byte
	 * array with the same layout as a bag row.
	 */
	private short slotIndex;
	/**
	 * Wrapped lines of the detail text. paint rebuilds it on every frame in state 2, and handleKey
	 * reads its length to limit how far listScroll can move.
	 */
	private String[] lines = new String[]{""};
	/**
	 * Refine success chances in percent, indexed by the item's current refine level 0 to 9.
	 * applyRefine succeeds when randomInt(100) is below the entry. For example, an ordinary weapon
	 * at level 5 succeeds on rolls 0 to 79.
	 */
	private byte[] weaponRefineRates = {100, 100, 100, 100, 100, 80, 60, 40, 40, 30};
	private byte[] highGradeWeaponRefineRates = {100, 100, 100, 100, 70, 60, 40, 40, 30, 30};
	private byte[] armorRefineRates = {100, 100, 100, 100, 100, 80, 60, 40, 40, 30};
	/**
	 * Stat added on a successful refine of a worn item, indexed by the new level minus one. For
	 * example, an ordinary weapon going from 4 to 5 adds weaponAttackSteps[4] = 3 to
	 * attributes[21]. Armor steps are added to attributes[12] instead.
	 */
	private byte[] weaponAttackSteps = {2, 2, 2, 3, 3, 5, 5, 8, 10, 10};
	private byte[] highGradeWeaponAttackSteps = {3, 3, 3, 5, 5, 8, 8, 10, 15, 20};
	private byte[] armorDefenseSteps = {1, 1, 1, 2, 2, 3, 3, 5, 5, 7};
	
	/**
	 * paint uses counters[0] as the number of grid columns (7), counters[1] as the number of
	 * visible rows (2) and counters[2] as the cell size in pixels (20). cursorIndex holds the
	 * number of bag cells drawn, taken from player.slotCount. buildRows(2) fills rows so the first
	 * paint already has bag contents.
	 */
	public ItemMenu2(GameWorld game)
	{
		super(game);
		this.engine = game.engine;
		this.counters[2] = 20;
		this.counters[1] = 2;
		this.counters[0] = 7;
		this.buildRows(2);
		this.cursorIndex = game.player.slotCount;
		this.bagIndex = 0;
		this.slotIndex = 0;
	}
	
	/**
	 * Called every frame. The hero, gold, worn slots, stats and bag grid are always drawn. The
	 * item name, the popup panels and the final two arrows are drawn only while
	 * MenuScreen.focused. Besides drawing, it calls computeStats, clamps current hit points to the
	 * maximum, and rebuilds lines in state 2.
	 */
	final void paint(Graphics graphics)
	{
		int curX = -1;
		int curY = -1;
		short[] coords;
        short[] heroCoords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 37);
        // The glow sprite over the hero is drawn only when the weapon carries an enchantment
        // (equipment[0][4] > 0) and the level id is not 35.
        if (this.game.player.equipment[0][4] > 0 && this.game.levelId != 35)
        {
        	short[] viewport = new short[4];
        	viewport[0] = (short)(heroCoords[0] + 2);
        	viewport[1] = (short)(heroCoords[1] + 3);
        	viewport[2] = (short)(heroCoords[0] - 2);
        	viewport[3] = (short)(heroCoords[1] - 3);
        	int enchantKind;
        	// Maps the enchant id onto kinds 1 to 3 through id % 3, with a remainder of 0 becoming
        	// 3. So ids 1, 4 and 7 give 1, ids 2, 5 and 8 give 2, and ids 3, 6 and 9 give 3.
        	if ((enchantKind = this.game.player.equipment[0][4] % 3) == 0)
        	{
        		enchantKind = 3;
        	}
        	int effectIndex = 0;
        	// Finds the first sprite in spriteSets[1] whose type bits 4 to 9 ((type >> 4) & 63)
        	// equal 54 + enchantKind. For example, enchant 6 gives kind 3 and so looks for type
        	// code 57. If no sprite matches, effectIndex stays 0 and the set's first sprite is
        	// drawn.
        	for (int i = 0; i < this.game.spriteSets[1].length; i++)
        	{
        		int spriteId = this.game.spriteSets[1][i];
        		int spriteType;
        		if (((spriteType = this.game.engine.spriteTypes[spriteId]) >> 4 & 63) == 54 + enchantKind)
        		{
        			effectIndex = i;
        			break;
        		}
        	}
    		this.game.engine.drawSprite(graphics, this.game.engine.sprites[this.game.spriteSets[1][effectIndex]][0], heroCoords[0], heroCoords[1] - 16, this.game.counters[0] / 2, -1, viewport, GameUtil.screenWidth, GameUtil.screenHeight);
        }
        // The hero frame is drawn offset from the layout point, and counters[0] / 2 is passed as
        // the animation tick, as for the glow.
        this.engine.drawSprite(graphics, this.game.player.frames[0], heroCoords[0] + 30, heroCoords[1] + 25, this.game.counters[0] / 2, -1, this.game.lastClipBounds, GameUtil.screenWidth, GameUtil.screenHeight);
        coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 11);
        this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 20, coords[1] - 15, 9, 20, null);
        this.game.engine.drawText(graphics, coords[0] + 40, coords[1] - 12, new StringBuffer(String.valueOf(this.game.player.gold)).toString(), false, null, 6, 6);
        // The preview is computed only in bag mode, on an occupied cell whose kind byte
        // (rows[i][3]) is below 8. On other cells the deltas stay at the zero left by the key
        // press that moved the cursor, so no preview appears.
        if (mode == 1 && rows != null && this.bagIndex < rows.length)
        {
			if (rows[this.bagIndex][3] < 8)
			{
        		this.computeStats(rows[this.bagIndex]);
        	}
        }
        int blink;
		// Each pass takes the position of one worn slot from layout elements 29 to 34 and records
		// it as the cursor position when j equals slotIndex. An icon is drawn only for an occupied
		// slot (state[j + 14] > 0).
		for (int j = 0; j < 6; j++)
        {
			switch (j)
			{
				case 0: 
					coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 29); 
					break;
				case 1: 
					coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 30); 
					break;
				case 2: 
					coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 31); 
					break;
				case 3: 
					coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 32); 
					break;
				case 4: 
					coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 33); 
					break;
				case 5: 
					coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 34); 
					break;
			}
			if (j == this.slotIndex)
			{
				curX = coords[0];
				curY = coords[1];
			}
			if (this.game.player.state[j + 14] > 0)
			{
				// Slot 0 takes its icon from equipment[0][9] - 1 when that byte is above 1, and
				// otherwise uses entry 0. Slot 2 uses equipment[2][9], minus one only when it is
				// above 40. Slots 1, 3, 4 and 5 use the fixed entries j + 38.
				if (j == 0)
				{
					if (this.game.player.equipment[0][9] > 1)
					{
						this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] - 7, coords[1] - 7, 9, this.game.player.equipment[0][9] - 1, null);
					}
					else
					{
						this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] - 7, coords[1] - 7, 9, 0, null);
					}
				}
				else if (j == 2)
				{
					this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] - 7, coords[1] - 7, 9, this.game.player.equipment[2][9] > 40 ? this.game.player.equipment[2][9] - 1 : this.game.player.equipment[2][9], null);
				}
				else
				{
					this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] - 7, coords[1] - 7, 9, j + 38, null);
				}
			}
        }
        // The slot cursor alternates between images 11 and 12, switching every four ticks of
        // counters[0]. It is drawn only in slot mode, and only when the slot loop recorded a
        // position.
        if (MenuScreen.focused && curX != -1 && curY != -1 && mode == 0)
        {
        	blink = this.game.counters[0] / 4 % 2;
        	this.engine.drawImage(graphics, this.engine.cursorImage, curX, curY, blink + 11, -1, null);
        }
        coords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 32);
		this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 11, coords[1] - 10, 6, 16, null);
		// This clamp changes player state as a side effect of drawing. Without it, the HP text
		// could show a current value above the maximum after max HP drops, for example when a gem
		// is unsocketed.
		if (this.game.player.hitPoints[0] > this.game.player.hitPoints[1])
		{
			this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
		}
		// The shown health is max HP plus the preview delta, with "$@" appended in style 17 for a
		// gain or 18 for a loss. With no preview, only the plain maximum is drawn in style 6.
		if (this.healthDelta > 0)
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] - 8, new StringBuffer().append(this.game.player.hitPoints[1] + this.healthDelta).append("$@").toString(), false, null, 17, 5);
		}
		else if (this.healthDelta < 0)
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] - 8, new StringBuffer().append(this.game.player.hitPoints[1] + this.healthDelta).append("$@").toString(), false, null, 18, 5);
		}
		else
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] - 8, new StringBuffer().append(this.game.player.hitPoints[1]).toString(), false, null, 6, 5);
		}
		this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 11, coords[1] + 10, 6, 17, null);
		// Displayed attack is attributes[21] + attributes[7] / 2 with integer division. For
		// example, 40 and 15 give 40 + 7 = 47, and the preview adds attackDelta to that.
		if (this.attackDelta > 0)
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 12, new StringBuffer().append(this.game.player.attributes[21] + this.game.player.attributes[7] / 2 + this.attackDelta).append("$@").toString(), false, null, 17, 5);
		}
		else if (this.attackDelta < 0)
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 12, new StringBuffer().append(this.game.player.attributes[21] + this.game.player.attributes[7] / 2 + this.attackDelta).append("$@").toString(), false, null, 18, 5);
		}
		else
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 12, new StringBuffer().append(this.game.player.attributes[21] + this.game.player.attributes[7] / 2).toString(), false, null, 6, 5);
		}
		this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 11, coords[1] + 30, 6, 18, null);
		// Displayed defense is attributes[12] + attributes[8] / 2 + attributes[9]. For example,
		// 20, 9 and 3 give 20 + 4 + 3 = 27.
		if (this.defenseDelta > 0)
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 32, new StringBuffer().append(this.game.player.attributes[12] + this.game.player.attributes[8] / 2 + this.game.player.attributes[9] + this.defenseDelta).append("$@").toString(), false, null, 17, 5);
		}
		else if (this.defenseDelta < 0)
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 32, new StringBuffer().append(this.game.player.attributes[12] + this.game.player.attributes[8] / 2 + this.game.player.attributes[9] + this.defenseDelta).append("$@").toString(), false, null, 18, 5);
		}
		else
		{
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 32, new StringBuffer().append(this.game.player.attributes[12] + this.game.player.attributes[8] / 2 + this.game.player.attributes[9]).toString(), false, null, 6, 5);
		}
		this.engine.drawImage(graphics, this.engine.cursorImage, coords[0] + 11, coords[1] + 50, 6, 19, null);
		int enchantCrit = 0;
		short crit;
		// Weapon enchant ids that are multiples of 3 add crit of (id / 3 + 1) * 5. So id 3 adds
		// 10, id 6 adds 15 and id 9 adds 20. Other ids add nothing here.
		if (this.game.player.equipment[0][4] % 3 == 0 && this.game.player.equipment[0][4] > 0)
		{
			enchantCrit = (this.game.player.equipment[0][4] / 3 + 1) * 5;
		}
		// With a preview, the code first draws, in style 6, a "$…%" string with one "$" per digit
		// of the new crit (12 gives "$$%"), and then draws the number with "$$@" over the same
		// spot in the gain or loss style. The new crit is critChance + attributes[8] / 20 +
		// statusTimers[0] + enchantCrit + critDelta.
		if (this.critDelta > 0)
        {
			if ((crit = (short)(this.game.player.critChance + this.game.player.attributes[8] / 20 + this.game.player.statusTimers[0] + enchantCrit + this.critDelta)) / 100 > 0)
			{
				this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, "$$$%", false, null, 6, 5);
			}
			else if (crit / 10 > 0)
			{
				this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, "$$%", false, null, 6, 5);
			}
			else
			{
				this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, "$%", false, null, 6, 5);
			}
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, new StringBuffer(String.valueOf(crit)).append("$$@").toString(), false, null, 17, 5);
        }
        else if (this.critDelta < 0)
        {
        	if ((crit = (short)(this.game.player.critChance + this.game.player.attributes[8] / 20 + this.game.player.statusTimers[0] + enchantCrit + this.critDelta)) / 100 > 0)
			{
				this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, "$$$%", false, null, 6, 5);
			}
			else if (crit / 10 > 0)
			{
				this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, "$$%", false, null, 6, 5);
			}
			else
			{
				this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, "$%", false, null, 6, 5);
			}
			this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, new StringBuffer(String.valueOf(crit)).append("$$@").toString(), false, null, 18, 5);
        }
        else
        {
        	// With no preview, the same crit sum without critDelta is drawn as a single string
        	// with "%" appended.
        	this.game.engine.drawText(graphics, coords[0] + 22, coords[1] + 52, new StringBuffer(String.valueOf(this.game.player.critChance + this.game.player.attributes[8] / 20 + this.game.player.statusTimers[0] + enchantCrit)).append("%").toString(), false, null, 6, 5);
        }
    	short[] gridStart;
    	gridStart = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 18);
        short gridX = gridStart[0];
        short gridY = gridStart[1];
        short[] gridEnd = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 28);
		int cellSize = this.counters[2];
		int columns = this.counters[0];
		// Centers the cell block inside the box spanned by layout elements 18 and 28. The free
		// space is the span minus cellSize * (count - 1) minus 16, halved. For example, a width of
		// 160 with 7 columns of 20 gives (160 - 120 - 16) / 2 = 12.
		int marginX = (gridEnd[0] - gridX - cellSize * (columns - 1) - 16) / 2;
		int marginY = (gridEnd[1] - gridY - cellSize * (this.counters[1] - 1) - 16) / 2;
        // This is the ceiling of cursorIndex / columns. For example, 16 cells in 7 columns give 2
        // + (2 + 6) / 7 = 3 rows.
        int rowCount = this.cursorIndex / columns + (this.cursorIndex % columns + (columns - 1)) / columns;
        int totalRows = rowCount;
        int visibleRows = rowCount;
        // The grid shows at most counters[1] rows. Pages therefore hold visibleRows * columns
        // cells, which is 14 with the constructor's values.
        if (rowCount > this.counters[1])
        {
        	visibleRows = this.counters[1];
        }
        // First cell of the page that contains bagIndex, which keeps the cursor cell on screen.
        // For example, with 14 cells per page, bagIndex 20 gives start 14.
        int start = this.bagIndex / (visibleRows * columns) * (visibleRows * columns);
        int cellY = gridY + marginY - 12;
        int cell = 0;
        int cellX = 0;
        for (int r = 0; r < visibleRows; r++)
        {
        	for (int c = 0; c < columns; c++)
            {
        		cell = r * columns + c + start;
        		cellX = gridX + c * cellSize + marginX;
        			
        		// Cells at or beyond cursorIndex are not drawn. After the inner break, the same
        		// test ends the row loop, so the last row can be partial.
        		if (cell >= this.cursorIndex)
        		{
        			break;
        		}
        		this.engine.drawImage(graphics, this.engine.cursorImage, cellX + 8, cellY + 8, 4, 4, null);
        		if (this.rows != null && cell < this.rows.length)
        		{
        			this.engine.drawImage(graphics, this.engine.cursorImage, cellX + 1, cellY + 1, 9, this.rows[cell][9] - 1, null);
        			// Counts of two or more digits start 5 pixels further left than single digits,
        			// so both end near the cell's right side.
        			if (this.rows[cell][2] > 9)
        			{
        				this.game.engine.drawText(graphics, cellX + 6, cellY + 7, new StringBuffer().append(this.rows[cell][2]).toString(), false, null, 6, 5);
        			}
        			else
        			{
        				this.game.engine.drawText(graphics, cellX + 11, cellY + 7, new StringBuffer().append(this.rows[cell][2]).toString(), false, null, 6, 5);
        			}
        		}
        		// In bag mode, this overwrites any position left by the slot loop, so the bag
        		// cursor below lands on bagIndex.
        		if (cell == this.bagIndex)
        		{
        			curX = cellX + 8;
        			curY = cellY + 8;
        		}
            }
        	if (cell >= this.cursorIndex)
        	{
        		break;
        	}
        	cellY += cellSize;
        }
        if (curX != -1 && curY != -1 && mode == 1)
    	{
        	blink = this.game.counters[0] / 4 % 2;
        	this.engine.drawImage(graphics, this.engine.cursorImage, curX, curY, blink + 11, -1, null);
        }
        // An up arrow appears when bagIndex is past the first page. A down arrow appears while
        // bagIndex is before the first cell of the last page. For example, with 16 cells and 14
        // per page, the last page starts at (15 / 14) * 14 = 14, so bagIndex 3 shows only the down
        // arrow.
        if (this.bagIndex >= visibleRows * columns)
        {
        	this.engine.drawImage(graphics, this.engine.cursorImage, gridEnd[0] - 11, gridStart[1], 4, 2, null);
        }
        if (this.bagIndex < ((this.cursorIndex - 1) / (visibleRows * columns)) * (visibleRows * columns))
    	{
        	this.engine.drawImage(graphics, this.engine.cursorImage, gridEnd[0] - 11, gridStart[1] + 54, 4, 3, null);
    	}
        // The grade, read from item table column 15, picks the name colour. For kinds 8 to 12 the
        // table index is rows[i][0] + itemIdBase. Kinds 13 and up come from the material table, so
        // their grade stays 0.
        String selItemName = this.getItemName(mode == 1 ? this.bagIndex : this.slotIndex);
        int grade = 0;
        if (mode == 0)
        {
        	if (this.game.player.state[14 + this.slotIndex] > 0)
            {
        		grade = GameUtil.readEntry(this.engine.itemTable, this.game.player.state[14 + this.slotIndex] - 1, 15, 0, null, false);
            }
        }
        else if (mode == 1 && this.rows != null && this.bagIndex < this.rows.length)
        {
        	if (this.rows[this.bagIndex][3] < 13)
			{
        		grade = GameUtil.readEntry(this.engine.itemTable, this.rows[this.bagIndex][3] < 8 ? this.rows[this.bagIndex][0] : this.rows[this.bagIndex][0] + this.game.player.itemIdBase, 15, 0, null, false);
        	}
        }
        // When the menu is not focused, drawing stops here, so the item name, any popup and the
        // two closing arrows are skipped.
        if (!MenuScreen.focused)
        {
        	return;
        }
        // Grades 0 and 1 share one colour. A grade outside 0 to 6 leaves the Graphics colour as it
        // was.
        switch (grade)
        {
        	case 0:
        	case 1:
        		graphics.setColor(16777215);
        		break;
	    	case 2: 
	    		graphics.setColor(444697); 
	    		break;
			case 3: 
				graphics.setColor(1312457); 
				break;
			case 4: 
				graphics.setColor(12648664); 
				break;
			case 5: 
				graphics.setColor(16339479); 
				break;
			case 6: 
				graphics.setColor(16711680); 
				break;
			default: 
				break;
        }
        graphics.drawString(selItemName, GameUtil.screenWidth / 2, gridEnd[1] - 20, 17);
		short boxHeight;
		// State 1 shows the option popup. Its height is 24 pixels per option plus one spare row,
		// and each label comes from menuLabels[option id]. The marker beside the tabIndex row
		// shifts by counters[0] / 2 % 3 + 1, that is 1 to 3 pixels, which makes it wiggle.
		if (selectedSlot == 1)
		{
			boxHeight = (short)(24 * (this.options.length + 1));
			this.engine.drawBox(graphics, GameUtil.screenWidth / 2 - 36 - 5, GameUtil.screenHeight / 2 - boxHeight / 2, 82, boxHeight, 16777215, 16, 16, 0, 5, 3);
			this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + boxHeight / 2, 3);
			for (int s = 0; s < this.options.length; s++)
	        {
				GameUtil.drawText(menuLabels[this.options[s]], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - boxHeight / 2 + 5 + s * 24, graphics, 5912108, 13669736, 17);
	            if (s == this.tabIndex)
	            {
	            	blink = this.game.counters[0] / 2 % 3 + 1;
	            	this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 + 6 + blink, GameUtil.screenHeight / 2 - boxHeight / 2 + 5 + s * 24 + blink + 10, 5, 2, null);
	            }
	        }
		}
		// State 2 shows details. It can only be reached from the option popup, which buildOptions
		// opens only for an occupied slot or an existing row, so rows[bagIndex] is valid here in
		// bag mode.
		if (selectedSlot == 2)
        {
			this.engine.drawBox(graphics, GameUtil.screenWidth / 2 - 56 - 5, GameUtil.screenHeight / 2 - 60, 122, 120, 16777215, 16, 16, 0, 5, 3);
			byte socketCount = 0;
			String details = "";
			// The enchant line is added only for worn slot 0 or for bag items of kind 1 or 2. The
			// enchant name is read at item table index enchant + itemIdBase + 24 - 1.
			if (mode == 0 && this.slotIndex == 0 || mode == 1 && (rows[this.bagIndex][3] == 1 || rows[this.bagIndex][3] == 2))
			{
				String[] enchant = new String[]{""};
				if ((mode == 0 ? this.game.player.equipment[0][4] : rows[this.bagIndex][4]) > 0)
				{
					GameUtil.readEntry(this.engine.itemTable, (mode == 0 ? this.game.player.equipment[0][4] : rows[this.bagIndex][4]) + this.game.player.itemIdBase + 24 - 1, 13, 0, enchant, false);
				}
				else
				{
					enchant[0] = "\u65e0";
				}
				details = new StringBuffer(String.valueOf(details)).append("\n\u9644\u9b54\uff1a").append(enchant[0]).toString();
			}
			// One line is added per socket, with the gem's name read at gem + itemIdBase + 6 - 1,
			// or a fixed text for an empty socket. In bag mode this applies only to kinds below 8.
			socketCount = this.getSocketCount(mode == 1 ? rows[this.bagIndex][0] : this.game.player.state[14 + this.slotIndex] - 1, mode == 1 ? rows[this.bagIndex][8] : this.game.player.equipment[this.slotIndex][8]);
			if (socketCount > 0 && mode == 0 || socketCount > 0 && mode == 1 && rows[this.bagIndex][3] < 8)
			{
				for (int socket = 0; socket < socketCount; socket++)
				{
					String[] gem = new String[]{""};
					if ((mode == 0 ? this.game.player.equipment[this.slotIndex][socket + 5] : rows[this.bagIndex][socket + 5]) > 0)
					{
						GameUtil.readEntry(this.engine.itemTable, (mode == 0 ? this.game.player.equipment[this.slotIndex][socket + 5] : rows[this.bagIndex][socket + 5]) + this.game.player.itemIdBase + 6 - 1, 13, 0, gem, false);
					}
					else
					{
						gem[0] = "\u65e0";
					}
					details = new StringBuffer(String.valueOf(details)).append("\n").append("\u5b54").append(socket + 1).append("\uff1a").append(gem[0]).toString();
				}
			}
			// A refine line "+level" is added for every worn slot except 5, and for bag kinds
			// below 7.
			if (mode == 0 && this.slotIndex != 5 || mode == 1 && rows[this.bagIndex][3] < 7)
			{
				details = new StringBuffer(String.valueOf(details)).append("\n").append("\u7cbe\u70bc:+").append(mode == 0 ? this.game.player.equipment[this.slotIndex][8] : this.rows[this.bagIndex][8]).toString();
			}
			// The header is the name, a fixed separator and a newline, followed by the description
			// and the extra lines. All of it is wrapped at a width of 102 and drawn starting at
			// line listScroll.
			this.lines = GameUtil.wrapText(new StringBuffer(String.valueOf(this.getItemName(mode == 1 ? this.bagIndex : this.slotIndex))).append("\uff1a\n").append(this.getItemDesc(mode == 1 ? this.bagIndex : this.slotIndex)).append(details).toString(), 102, false, 0, true);
			TextDialog.getInstance(this.game).drawPanel(graphics, GameUtil.screenWidth / 2 - 56 + 5, GameUtil.screenHeight / 2 - 60 + 5, 122, 115, this.lines, this.listScroll, null, 5912108, 13669736, false);
			// The panel fits 110 / lineHeight lines. The up arrow appears once scrolled, and the
			// down arrow appears while lines remain below the visible window.
			int visibleLines = 110 / GameUtil.lineHeight;
			if (this.listScroll > 0)
			{
				this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 60 - 15, 4, 2, null);
			}
			if (this.listScroll + visibleLines < this.lines.length)
			{
				this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 60 - 15, 4, 3, null);
			}
			this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 2);
		}
		short socketY;
		short socketX;
		// State 3 shows sockets. The socket count comes from getSocketCount for the item id and
		// its refine level, so one item can show a different number of sockets at a different
		// refine level.
		if (selectedSlot == 3)
		{
			int socketCount = this.getSocketCount(mode == 1 ? rows[this.bagIndex][0] : this.game.player.state[14 + this.slotIndex] - 1, mode == 1 ? rows[this.bagIndex][8] : this.game.player.equipment[this.slotIndex][8]);
			this.engine.drawBox(graphics, GameUtil.screenWidth / 2 - 42 - 5, GameUtil.screenHeight / 2 - 36, 94, 72, 16777215, 16, 16, 0, 5, 3);
			socketY = (short)(GameUtil.screenHeight / 2 - 36 + 8 + 10);
			int socket;
            for (socket = 0; socket < socketCount; socket++)
        	{
            	// Sockets are centred in the 84-pixel span. Three sockets sit at offsets 14, 42
            	// and 70, two sockets at 28 and 56, and a single socket at 42.
            	if (socketCount == 3)
            	{
            		socketX = (short)(GameUtil.screenWidth / 2 - 42 + 14 + socket * 28);
            	}
            	else if (socketCount == 2)
            	{
            		socketX = (short)(GameUtil.screenWidth / 2 - 42 + 28 + socket * 28);
            	}
            	else
            	{
            		socketX = (short)(GameUtil.screenWidth / 2 - 42 + 42);
            	}
                this.engine.drawImage(graphics, this.engine.cursorImage, socketX, socketY, 8, 17, null);
                if ((mode == 0 ? this.game.player.equipment[this.slotIndex][socket + 5] : rows[this.bagIndex][socket + 5]) > 0)
                {
                	byte gemId;
                	if (mode == 1)
                	{
                		gemId = rows[this.bagIndex][socket + 5];
                	}
                	else
                	{
                		gemId = this.game.player.equipment[this.slotIndex][socket + 5];
                	}
                	// The gem's icon is read from column 16 of item table entry gemId + 103, minus
                	// one. This index differs from the itemIdBase-based index used for gem names.
                	this.engine.drawImage(graphics, this.engine.cursorImage, socketX - 7, socketY - 7, 9, (byte)(GameUtil.readEntry(this.engine.itemTable, gemId + 103, 16, 0, null, false) - 1), null);
                }
                // The name shown is always that of the socket at subIndex, not the socket being
                // drawn. It is redrawn at the same spot on every pass of the loop.
                if ((mode == 0 ? this.game.player.equipment[this.slotIndex][5 + this.subIndex] : rows[this.bagIndex][5 + this.subIndex]) > 0)
                {
                	String[] gemName = new String[]{""};
                	GameUtil.readEntry(this.engine.itemTable, (mode == 0 ? this.game.player.equipment[this.slotIndex][5 + this.subIndex] : rows[this.bagIndex][5 + this.subIndex]) + this.game.player.itemIdBase + 6 - 1, 13, 0, gemName, false);
                	GameUtil.drawText(gemName[0], GameUtil.screenWidth / 2, socketY + 15, graphics, 5912108, 13669736, 17);
                }
                else
                {
                	GameUtil.drawText("\u65e0", GameUtil.screenWidth / 2, socketY + 15, graphics, 5912108, 13669736, 17);
                }
                if (socket == this.subIndex)
                {
                	blink = this.game.counters[0] / 2 % 3 + 1;
                	this.engine.drawImage(graphics, this.engine.cursorImage, socketX + blink, socketY + blink, 5, 2, null);
                }
        	}
            this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 42, GameUtil.screenHeight / 2 + 36, 3);
		}
		// State 4 shows one enchant socket for the weapon, or for the bag item in bag mode. Icon
		// entry 25 marks that an enchantment is present, and its name comes from the same table
		// index as in the detail text.
		if (selectedSlot == 4)
		{
			this.engine.drawBox(graphics, GameUtil.screenWidth / 2 - 42 - 5, GameUtil.screenHeight / 2 - 36, 94, 72, 16777215, 16, 16, 0, 5, 3);
			socketX = (short)(GameUtil.screenWidth / 2 - 42 + 42);
            socketY = (short)(GameUtil.screenHeight / 2 - 36 + 8 + 10);
            this.engine.drawImage(graphics, this.engine.cursorImage, socketX, socketY, 8, 17, null);
            if ((mode == 0 ? this.game.player.equipment[0][4] : rows[this.bagIndex][4]) > 0)
            {
            	this.engine.drawImage(graphics, this.engine.cursorImage, socketX - 7, socketY - 7, 9, 25, null);
            	String[] enchantName = new String[]{""};
				GameUtil.readEntry(this.engine.itemTable, (mode == 0 ? this.game.player.equipment[0][4] : rows[this.bagIndex][4]) + this.game.player.itemIdBase + 24 - 1, 13, 0, enchantName, false);
				GameUtil.drawText(enchantName[0], GameUtil.screenWidth / 2, socketY + 15, graphics, 5912108, 13669736, 17);
            }
			else
			{
				GameUtil.drawText("\u65e0", GameUtil.screenWidth / 2, socketY + 15, graphics, 5912108, 13669736, 17);
			}
            blink = this.game.counters[0] / 2 % 3 + 1;
            this.engine.drawImage(graphics, this.engine.cursorImage, socketX + blink, socketY + blink, 5, 2, null);
			this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 42, GameUtil.screenHeight / 2 + 36, 3);
		}
		int entry;
		// State 5 lists gems from gemList, whose rows hold the item id, the count and the bag row
		// index. Only loop rows 0 to 3 are drawn, taken from row + listScroll. With the listScroll
		// rule in handleKey, the selection is never pushed below the fourth visible row.
		if (selectedSlot == 5)
		{
        	this.engine.drawBox(graphics, GameUtil.screenWidth / 2 - 64 - 5, GameUtil.screenHeight / 2 - 72, 138, 144, 16777215, 16, 16, 0, 5, 3);
			if (this.game.player.gemCount != 0)
        	{
				int lineY;
        		for (int row = 0; row < this.game.player.gemCount; row++)
        		{
        			if (row <= 3)
        			{
        				int lineX = GameUtil.screenWidth / 2;               
        				lineY = GameUtil.screenHeight / 2 - 72 + 8 + row * 24;
        				String[] text = new String[]{""};
        				GameUtil.readEntry(this.engine.itemTable, this.game.player.gemList[row + this.listScroll][0] + this.game.player.itemIdBase, 0, 0, text, false);
        				GameUtil.drawText(new StringBuffer(String.valueOf(text[0])).append("   ").append(this.game.player.gemList[row + this.listScroll][1]).toString(), lineX, lineY, graphics, 5912108, 13669736, 17);
        				// The selected entry's description (column 13) is drawn near the bottom of
        				// the panel, and a wiggling marker sits beside its row.
        				if (row + this.listScroll == this.tabIndex)
        				{
        					text = new String[]{""};
        					GameUtil.readEntry(this.engine.itemTable, this.game.player.gemList[row + this.listScroll][0] + this.game.player.itemIdBase, 13, 0, text, false);
        					GameUtil.drawText(text[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
			        		int offset = this.game.counters[0] / 2 % 3 + 1;
			            	this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 - 5 + offset, lineY + 10 + offset, 5, 2, null);
        				}
        			}
        		}
        		// Scroll arrows appear only when there are more than 4 entries. These conditions
        		// test tabIndex, which the list rows use as the selection.
        		if (this.game.player.gemCount > 4)
        		{
        			if (this.tabIndex > 0)
        			{
        				this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
        			}
        			if (this.listScroll + this.tabIndex < this.game.player.gemCount)
        			{
        				this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
        			}
        		}
        		this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 64, GameUtil.screenHeight / 2 + 72, 3);
        	}
			else
			{
				GameUtil.drawText("\u6ca1\u6709\u6750\u6599", GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - GameUtil.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
				this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 64, GameUtil.screenHeight / 2 + 72, 2);
			}
		}
		// State 6 lists enchant stones, with the same layout and rules as the gem list but reading
		// enchantStoneList and enchantStoneCount.
		if (selectedSlot == 6)
		{
        	this.engine.drawBox(graphics, GameUtil.screenWidth / 2 - 64 - 5, GameUtil.screenHeight / 2 - 72, 138, 144, 16777215, 16, 16, 0, 5, 3);
			if (this.game.player.enchantStoneCount != 0)
        	{
				int lineY;
        		for (entry = 0; entry < this.game.player.enchantStoneCount; entry++)
        		{
        			if (entry <= 3)
        			{
        				int lineX = GameUtil.screenWidth / 2;               
        				lineY = GameUtil.screenHeight / 2 - 72 + 8 + entry * 24;
        				String[] text = new String[]{""};
        				GameUtil.readEntry(this.engine.itemTable, this.game.player.enchantStoneList[entry + this.listScroll][0] + this.game.player.itemIdBase, 0, 0, text, false);
        				GameUtil.drawText(new StringBuffer(String.valueOf(text[0])).append("   ").append(this.game.player.enchantStoneList[entry + this.listScroll][1]).toString(), lineX, lineY, graphics, 5912108, 13669736, 17);
        				if (entry + this.listScroll == this.tabIndex)
        				{
        					text = new String[]{""};
        					GameUtil.readEntry(this.engine.itemTable, this.game.player.enchantStoneList[entry + this.listScroll][0] + this.game.player.itemIdBase, 13, 0, text, false);
        					GameUtil.drawText(text[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
			        		int offset = this.game.counters[0] / 2 % 3 + 1;
			            	this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 - 5 + offset, lineY + 10 + offset, 5, 2, null);
        				}
        			}
        		}
        		if (this.game.player.enchantStoneCount > 4)
        		{
        			if (this.tabIndex > 0)
        			{
        				this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
        			}
        			if (this.listScroll + this.tabIndex < this.game.player.enchantStoneCount)
        			{
        				this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
        			}
        		}
        		this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 64, GameUtil.screenHeight / 2 + 72, 3);
        	}
			else
			{
				GameUtil.drawText("\u6ca1\u6709\u6750\u6599", GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - GameUtil.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
				this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 64, GameUtil.screenHeight / 2 + 72, 2);
			}
		}
		// State 7 lists refine stones from refineStoneList. This panel has no scroll arrows, even
		// though rows still scroll through listScroll.
		if (selectedSlot == 7)
		{
        	this.engine.drawBox(graphics, GameUtil.screenWidth / 2 - 64 - 5, GameUtil.screenHeight / 2 - 72, 138, 144, 16777215, 16, 16, 0, 5, 3);
			if (this.game.player.refineStoneCount != 0)
        	{
				int lineY;
        		for (int row = 0; row < this.game.player.refineStoneCount; row++)
        		{
        			if (row <= 3)
        			{
        				int lineX = GameUtil.screenWidth / 2;               
        				lineY = GameUtil.screenHeight / 2 - 72 + 8 + row * 24;
        				String[] text = new String[]{""};
        				GameUtil.readEntry(this.engine.itemTable, this.game.player.refineStoneList[row + this.listScroll][0] + this.game.player.itemIdBase, 0, 0, text, false);
        				GameUtil.drawText(new StringBuffer(String.valueOf(text[0])).append("   ").append(this.game.player.refineStoneList[row + this.listScroll][1]).toString(), lineX, lineY, graphics, 5912108, 13669736, 17);
        				if (row + this.listScroll == this.tabIndex)
        				{
        					text = new String[]{""};
        					GameUtil.readEntry(this.engine.itemTable, this.game.player.refineStoneList[row + this.listScroll][0] + this.game.player.itemIdBase, 13, 0, text, false);
        					GameUtil.drawText(text[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
			        		int offset = this.game.counters[0] / 2 % 3 + 1;
			            	this.engine.drawImage(graphics, this.engine.cursorImage, GameUtil.screenWidth / 2 - 5 + offset, lineY + 10 + offset, 5, 2, null);
        				}
        			}
        		}
        		this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 64, GameUtil.screenHeight / 2 + 72, 3);
        	}
			else
			{
				GameUtil.drawText("\u6ca1\u6709\u6750\u6599", GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - GameUtil.font.getHeight() / 2, graphics, 5912108, 13669736, 17);
				this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 64, GameUtil.screenHeight / 2 + 72, 2);
			}
		}
		// Two fixed arrow images at layout elements 22 and 28 close the frame. They are drawn only
		// while focused, because of the earlier return.
		short[] arrowCoords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 22);
        this.engine.drawImage(graphics, this.engine.cursorImage, arrowCoords[0] - 10, arrowCoords[1], 5, 0, null);
        arrowCoords = this.engine.layoutPosition(null, this.engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 28);
        this.engine.drawImage(graphics, this.engine.cursorImage, arrowCoords[0] - 5, arrowCoords[1], 5, 1, null);
	}
	
	/**
	 * Handles one key per call and ends with engine.flush(). Keys -7, -6, -5 and 53 and the
	 * navigation codes each first zero the four preview deltas, so the next paint recomputes or
	 * drops the preview. Codes outside these groups do nothing.
	 */
	final void handleKey(int keyCode, int n)
	{
		int productId;
        switch (keyCode)
        {
        	// Key -7 steps back one level. From browsing it drops focus and resets both cursors.
        	// Lists 6 and 5 return to the enchant and socket panels that opened them. States 1, 2,
        	// 4 and 7 return to browsing, and state 3 also resets subIndex.
        	case -7: 
        		this.critDelta = 0;
        		this.defenseDelta = 0;
        		this.attackDelta = 0;
        		this.healthDelta = 0;
        		switch (selectedSlot)
                {
                	case 0:
                		MenuScreen.focused = false;
                		this.bagIndex = 0;
                		this.slotIndex = 0;
                		break;
                	case 6: 
                		this.tabIndex = 0; 
                		selectedSlot = 4; 
                		break;
                	case 5: 
                		this.tabIndex = 0; 
                		selectedSlot = 3; 
                		break;
                	case 1: 
                		this.tabIndex = 0; 
                		this.clearFlags(); 
                		selectedSlot = 0; 
                		break;
                	case 2: 
                		selectedSlot = 0; 
                		break;
                	case 4: 
                		selectedSlot = 0; 
                		break;
                	case 3: 
                		this.subIndex = 0; 
                		selectedSlot = 0; 
                		break;
                	case 7:
                		this.tabIndex = 0; 
                		selectedSlot = 0; 
                		break;
                }
        		this.engine.flush();
                break;
        	// Keys -6, -5 and 53 confirm, and the action depends on selectedSlot.
        	case -6: 
            case -5: 
            case 53: 
            	this.critDelta = 0;
            	this.defenseDelta = 0;
            	this.attackDelta = 0;
            	this.healthDelta = 0;
		        if (selectedSlot == 0)
		        {
		        	// The option popup opens only over an occupied worn slot in mode 0, or over an
		        	// existing bag row in mode 1. Since mode has one value, at most one of the two
		        	// branches runs.
		        	if (mode == 0 && this.game.player.state[14 + this.slotIndex] > 0)
		            {
		        		this.buildOptions(this.slotIndex);
		        		selectedSlot = 1;
		            }
		        	if (mode == 1 && rows != null && this.bagIndex < rows.length)
		        	{
		        		this.buildOptions(this.bagIndex);
		        		selectedSlot = 1;
		        	}
		        }
		        else if (selectedSlot == 1)
	            {
		        	// The option id is options[tabIndex]. The ids map to actions as follows: 0
		        	// equip, 2 use, 3 shortcut, 4 enchant panel, 5 socket panel, 6 refine list, 7
		        	// combine, 8 details and 9 discard.
		        	switch (this.options[this.tabIndex])
	                {
		        		case 0: 
		        			String[] itemName = new String[]{""};
		                	GameUtil.readEntry(this.game.engine.itemTable, this.rows[this.bagIndex][0], 0, 0, itemName, false);
		                	if (!this.game.player.silent)
		                	{
		                		TextDialog.getInstance(this.game).showWithImages(new StringBuffer(String.valueOf(this.game.messages[102])).append(itemName[0]).toString(), null, 2);
		                	}
		                	// Bag kinds 0 to 2 go to worn slot 0. The old weapon's effect is
		                	// removed, slot image 9 is switched to rows[i][0] + 9, the two items
		                	// are swapped with toggleEquip, and then the effect of whatever
		                	// equipment[0] holds after the swap is applied.
		                	if (this.rows[this.bagIndex][3] < 3)
		                	{
		                		this.applyItemEffect(this.game.player.equipment[0][0] - 1, this.rows[this.bagIndex][3], -1);
		                		this.engine.setSlotImage(9, this.rows[this.bagIndex][0] + 9);
		                		this.toggleEquip(this.game.player.equipment[0], 1, 0);
		                		this.toggleEquip(this.rows[this.bagIndex], 0, 0);
		                		this.applyItemEffect(this.game.player.equipment[0][0] - 1, this.game.player.equipment[0][3], 1);
		                	}
		                	else
		                	{
		                		// Other kinds go to worn slot kind - 2, so kind 3 goes to slot 1
		                		// and kind 7 to slot 5. The old item's effect is removed before
		                		// the swap.
		                		this.applyItemEffect(this.game.player.equipment[this.rows[this.bagIndex][3] - 2][0] - 1, this.rows[this.bagIndex][3], -1);
		                		this.toggleEquip(this.game.player.equipment[this.rows[this.bagIndex][3] - 2], 1, this.rows[this.bagIndex][3] - 2);
		                		// The id and kind are copied before the swap. applyItemEffect then
		                		// receives the incoming item's values as they were, even if the
		                		// swap changes that bag row.
		                		byte[] saved = new byte[4];
			                	saved[0] = this.rows[this.bagIndex][0];
			                	saved[1] = this.rows[this.bagIndex][1];
			                	saved[2] = this.rows[this.bagIndex][2];
			                	saved[3] = this.rows[this.bagIndex][3];
		                		this.toggleEquip(this.rows[this.bagIndex], 0, this.rows[this.bagIndex][3] - 2);
		                		this.applyItemEffect(saved[0], saved[3], 1);
		                	}
		                	this.selectedSlot = 0;
		                	this.tabIndex = 0;
		                	this.clearFlags();
		                	break;
		        		case 2:
		        			// Use consumes one item. The last-item test reads rows[bagIndex][2]
		        			// after removeItem and before buildRows. When it holds 1 or less,
		        			// shortcuts pointing at this id are reset to 0 (shortcuts[4]) or 3
		        			// (shortcuts[5]).
		        			this.game.player.usePotion(this.rows[this.bagIndex][0]);
		        			this.removeItem(this.rows[this.bagIndex][0], this.rows[this.bagIndex][3], -1, this.rows[this.bagIndex][1]);
		                	if (this.rows[this.bagIndex][2] <= 1)
		                	{
		                		if (this.rows[this.bagIndex][0] == this.game.player.shortcuts[4])
		                		{
		                			this.game.player.shortcuts[4] = 0;
		                		}
		                		if (this.rows[this.bagIndex][0] == this.game.player.shortcuts[5])
		                		{
		                			this.game.player.shortcuts[5] = 3;
		                		}
		                	}
		        			this.buildRows(2);
		                	this.selectedSlot = 0;
		                	this.tabIndex = 0;
		                	this.clearFlags();
		                	break;
		        		case 3:
	                		// Ids below 3 are assigned to shortcuts[4] and all other ids to
	                		// shortcuts[5]. One slot of each group exists, so a new assignment
	                		// replaces the old one.
	                		if (this.rows[this.bagIndex][0] < 3)
	                		{
	                			this.game.player.shortcuts[4] = this.rows[this.bagIndex][0];
	                		}
	                		else
	                		{
	                			this.game.player.shortcuts[5] = this.rows[this.bagIndex][0];
	                		}
	                		this.selectedSlot = 0;
	                		this.tabIndex = 0;
	                		this.clearFlags();
	                		break;
		        		case 9: 
		        			// Ids 0, 1, 20 to 23 and 56 to 59 cannot be discarded, and a fixed
		        			// message is shown for them. Other items need a confirmation
		        			// (messages[91]), after which the whole stack is removed by passing
		        			// the negated count.
		        			if (this.rows[this.bagIndex][0] != 0 && this.rows[this.bagIndex][0] != 1 && (this.rows[this.bagIndex][0] < 20 || this.rows[this.bagIndex][0] > 23) && (this.rows[this.bagIndex][0] < 56 || this.rows[this.bagIndex][0] > 59))
		        			{
		        				if (TextDialog.getInstance(this.game).showConfirm(this.game.messages[91], 0))
		                    	{
		        					this.removeItem(this.rows[this.bagIndex][0], this.rows[this.bagIndex][3], -this.rows[this.bagIndex][2], this.rows[this.bagIndex][1]);
		                    		if (this.rows[this.bagIndex][0] == this.game.player.shortcuts[4])
			                		{
			                			this.game.player.shortcuts[4] = 0;
			                		}
			                		if (this.rows[this.bagIndex][0] == this.game.player.shortcuts[5])
			                		{
			                			this.game.player.shortcuts[5] = 3;
			                		}
		        					this.buildRows(2);
		        					this.selectedSlot = 0;
		        					this.tabIndex = 0;
		        					this.clearFlags();
		        				}
		        			}
		        			else
		                	{
		        				TextDialog.getInstance(this.game).showWithImages("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03", null, 2);
		                	}
		                	break;
		        		case 8: 
		        			this.listScroll = 0;
		        			this.selectedSlot = 2;
		        			this.tabIndex = 0;
		        			this.clearFlags();
		        			break;
		        			case 5: 
		        				this.selectedSlot = 3;
		        			this.tabIndex = 0;
		        			this.clearFlags();
		        			break;
		        			case 4: 
		        				this.selectedSlot = 4;
		        			this.tabIndex = 0;
		        			this.clearFlags();
		        			break;
		        			// The refine level comes from the worn slot or the bag row, depending
		        			// on mode.
		        			case 6: 
		        				byte refineLevel;
		        			if (mode == 0)
		        			{
		        				refineLevel = this.game.player.equipment[this.slotIndex][8];
		        			}
		        			else
		        			{
		        				refineLevel = this.rows[this.bagIndex][8];
		        			}
		        			// Level 10 is the cap. The code shows a message and breaks out with
		        			// selectedSlot still 1, so the popup stays open. Because of this
		        			// check, applyRefine only sees levels 0 to 9, which keeps the rate
		        			// tables in range.
		        			if (refineLevel == 10)
		        			{
		        				TextDialog.getInstance(this.game).showWithImages("\u7cbe\u70bc\u5df2\u8fbe\u6700\u9ad8\u7ea7", null, 2);
                        		break;
		        			}
		        			this.listScroll = 0;
		        			// countRefineStones both counts the matching stones and rebuilds
		        			// refineStoneList, which must happen before state 7 paints the list.
		        			this.game.player.refineStoneCount = this.countRefineStones();
		        			this.selectedSlot = 7;
		        			this.tabIndex = 0;
		        			this.clearFlags();
		        			break;
		        			case 7:
		                	// Combining needs at least 10 of the item and produces item rows[i][0]
		                	// + itemIdBase + 3. For example, 12 stones become one product and
		                	// leave 2. addLoot must succeed before the 10 are removed, so a failed
		                	// add costs nothing.
		                	if (this.rows[this.bagIndex][2] >= 10)
		                	{
		                		productId = this.rows[this.bagIndex][0] + this.game.player.itemIdBase + 3;
		                    	// A product whose stack entry stands at 99 is refused with a fixed
		                    	// message, and nothing is consumed.
		                    	if (this.game.player.stacks[productId - this.game.player.itemIdBase][2] != 99)
		                        {
		                    		if (this.game.player.addLoot(productId, 6, 1, true))
		                        	{
		                    			this.removeItem(this.rows[this.bagIndex][0], this.rows[this.bagIndex][3], -10, this.rows[this.bagIndex][1]);
		                    			this.buildRows(2);
		                        	}
		                        }
		                    	else
		                    	{
		                    		TextDialog.getInstance(this.game).showWithImages("\u7269\u54c1\u4e0a\u9650", null, 2);
		                        }
		                	}
		                	else
		                	{
		                		TextDialog.getInstance(this.game).showWithImages("\u6570\u91cf\u4e0d\u591f", null, 2);
		                	}
		                	this.selectedSlot = 0;
		                	this.tabIndex = 0;
		                	this.clearFlags();
		                	break;
	                }
	            }
		        else if (selectedSlot == 3)
                {
		        	// Confirming in the socket panel gathers every kind-10 bag row into gemList,
		        	// one row per stack with id, count and bag row index. It then opens the gem
		        	// list even when it is empty, and the list shows a fixed text in that case.
		        	this.listScroll = 0;
		        	this.game.player.gemCount = this.countGems();
		        	if (this.game.player.gemCount > 0)
		        	{
		        		// The third byte stores the bag row index. setGemSlot uses it to find the
		        		// stack it consumes, so rows must not be rebuilt between building this
		        		// list and applying a gem.
		        		this.game.player.gemList = new byte[this.game.player.gemCount][3];
		        		byte listRow = 0;
		        		for (int i = 0; i < this.rows.length; i++)
		        		{
		        			if (this.rows[i][3] == 10)
		        			{
		        				this.game.player.gemList[listRow][0] = this.rows[i][0];
		        				this.game.player.gemList[listRow][1] = this.rows[i][2];
		        				this.game.player.gemList[listRow][2] = (byte)i;
		        				listRow++;
		        			}
		        		}
		        	}
		        	selectedSlot = 5;
                }
		        else if (selectedSlot == 4)
	            {
		        	// The same gathering is done for kind-11 rows into enchantStoneList, then the
		        	// enchant stone list opens.
		        	this.listScroll = 0;
		        	this.game.player.enchantStoneCount = this.countEnchantStones();
		        	if (this.game.player.enchantStoneCount > 0)
		        	{
		        		this.game.player.enchantStoneList = new byte[this.game.player.enchantStoneCount][3];
		        		byte listRow = 0;
		        		for (int i = 0; i < this.rows.length; i++)
		        		{
		        			if (this.rows[i][3] == 11)
		        			{
		        				this.game.player.enchantStoneList[listRow][0] = this.rows[i][0];
		        				this.game.player.enchantStoneList[listRow][1] = this.rows[i][2];
		        				this.game.player.enchantStoneList[listRow][2] = (byte)i;
		        				listRow++;
		        			}
		        		}
		        	}
		        	selectedSlot = 6;
	            }
		        else if (selectedSlot == 5)
		        {
		        	// The stone's table column 2 is passed as the gem id to store in the socket at
		        	// subIndex. tabIndex is reset only after the call, because setGemSlot still
		        	// reads gemList[tabIndex].
		        	if (this.game.player.gemCount > 0)
		        	{
		        		this.setGemSlot(this.bagIndex, GameUtil.readEntry(this.engine.itemTable, this.game.player.gemList[this.tabIndex][0] + this.game.player.itemIdBase, 2, 0, null, false));
		        		this.tabIndex = 0;
		        		selectedSlot = 3;
		        	}
		        }
		        else if (selectedSlot == 6)
		        {
		        	// As with gems, column 2 of the chosen stone becomes the enchant id, and
		        	// tabIndex must still point at that stone during the call.
		        	if (this.game.player.enchantStoneCount > 0)
		        	{
		        		this.setEnchantment(this.bagIndex, GameUtil.readEntry(this.engine.itemTable, this.game.player.enchantStoneList[this.tabIndex][0] + this.game.player.itemIdBase, 2, 0, null, false));
		        		this.tabIndex = 0;
		        		selectedSlot = 4;
		        	}
		        }
		        else if (selectedSlot == 7)
		        {
		        	// Column 2 of the chosen stone is its refine type, 1 to 4, which applyRefine
		        	// matches against the target. After refining, the menu returns straight to
		        	// browsing.
		        	if (this.game.player.refineStoneCount > 0)
		            {
		        		this.applyRefine(this.bagIndex, GameUtil.readEntry(this.engine.itemTable, this.game.player.refineStoneList[this.tabIndex][0] + this.game.player.itemIdBase, 2, 0, null, false));
		            	this.tabIndex = 0;
		        		selectedSlot = 0;
		            }
		        }
		        this.engine.flush();
		        return;
		    // Navigation keys. The pairs -1/50, -2/56, -3/52 and -4/54 act alike throughout.
		    case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 50: 
            case 52: 
            case 54: 
            case 56: 
            	this.critDelta = 0;
            	this.defenseDelta = 0;
            	this.attackDelta = 0;
            	this.healthDelta = 0;
		    	if (selectedSlot == 0)
		        {
		    		switch (mode)
		            {
		            	case 0: 
		            		// The slots behave as two groups of three, 0 to 2 and 3 to 5. A step
		            		// of ±1 moves within a group, and ±3 jumps to the matching slot of the
		            		// other group. Moving forward with -2/56 from slot 2 or slot 5 drops
		            		// into the bag with both cursors at 0.
		            		if (this.slotIndex < 5 && this.slotIndex != 2 || keyCode != -2 && keyCode != 56)
		                    {
		            			switch (keyCode)
		                        {
		                        	case -1: 
		                        	case 50: 
		                        		if (this.slotIndex > 0)
		                        		{
		                        			--this.slotIndex;
		                        		}
		                        		break;
		                        	case -2: 
		                        	case 56: 
		                        		if (this.slotIndex >= 2 && this.slotIndex >= 5)
		                        			break;
		                        		++this.slotIndex;
		                        		break;
		                        	case -3: 
		                        	case 52: 
		                        		if (this.slotIndex > 2)
		                        		{
		                        			this.slotIndex -= 3;
		                        		}
		                        		break;
		                        	case -4: 
		                        	case 54: 
		                        		if (this.slotIndex < 3)
		                        		{
		                        			this.slotIndex += 3;
		                        		}
		                        		break;
		                        }
		            			break;
		                    }
		            		mode = 1;
		                    this.slotIndex = 0;
		                    this.bagIndex = 0;
		            		break;
		            	case 1: 
		            		// From the first bag row (bagIndex below the column count), -1/50
		            		// returns to slot mode on slot 5. Every other move goes through
		            		// moveCursor over rowCount rows of counters[0] columns, capped at
		            		// cursorIndex - 1.
		            		if (this.bagIndex < this.counters[0] && (keyCode == -1 || keyCode == 50))
		                    {
		            			mode = 0;
		                        this.slotIndex = 5;
		                        this.bagIndex = 0;
		                    }
				    		else
				    		{
				    			int rowCount = this.cursorIndex / this.counters[0] + (this.cursorIndex % this.counters[0] + (this.counters[0] - 1)) / this.counters[0];
				    			this.bagIndex = (short)ItemMenu.moveCursor(this.bagIndex, rowCount, this.counters[0], this.cursorIndex - 1, keyCode);
				    		}
            				break;
		            }
		        }
		        else if (selectedSlot == 1)
	            {
		        	// The option cursor wraps over options.length entries.
		        	this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.options.length, keyCode, 2);
	            }
		        else if (selectedSlot == 2)
                {
		        	// Scrolling is allowed only when the text is longer than the window. It wraps
		        	// over lines.length - visibleLines + 1 positions, so 12 lines with 8 visible
		        	// give positions 0 to 4.
		        	int visibleLines = 110 / GameUtil.lineHeight;
		        	if (this.lines.length > visibleLines)
		        	{
		        		this.listScroll = GameUtil.wrapIndex(this.listScroll, this.lines.length - visibleLines + 1, keyCode, 2);
		        	}
                }
		        else if (selectedSlot == 3)
		        {
		        	// The socket cursor wraps over the current socket count. This count is
		        	// computed the same way as in paint, so both agree on how many sockets exist.
		        	byte socketCount = this.getSocketCount(mode == 1 ? this.rows[this.bagIndex][0] : this.game.player.state[14 + this.slotIndex] - 1, mode == 1 ? this.rows[this.bagIndex][8] : this.game.player.equipment[this.slotIndex][8]);
		        	this.subIndex = (byte)GameUtil.wrapIndex(this.subIndex, socketCount, keyCode, 1);
		        }
		        else if (selectedSlot == 5)
		        {
		        	if (this.game.player.gemCount > 0)
		        	{
		        		this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.game.player.gemCount, keyCode, 2);
		                // Keeps the selection in the fourth visible row once past the third. For
		                // example, tabIndex 5 gives listScroll 2, which shows entries 2 to 5.
		                if (this.tabIndex > 2)
		                {
		                	this.listScroll = (short)(this.tabIndex - 3);
		                }
		                else
		                {
		                	this.listScroll = 0;
		                }
		        	}
		        }
		        else if (selectedSlot == 6)
		        {
		        	if (this.game.player.enchantStoneCount > 0)
		        	{
		        		this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.game.player.enchantStoneCount, keyCode, 2);
		                if (this.tabIndex > 2)
		                {
		                	this.listScroll = (short)(this.tabIndex - 3);
		                }
		                else
		                {
		                	this.listScroll = 0;
		                }
		        	}
		        }
		        else if (selectedSlot == 7)
		        {
		        	if (this.game.player.refineStoneCount > 0)
		        	{
		        		this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.game.player.refineStoneCount, keyCode, 2);
		                if (this.tabIndex > 2)
		                {
		                	this.listScroll = (short)(this.tabIndex - 3);
		                }
		                else
		                {
		                	this.listScroll = 0;
		                }
		        	}
		        }
		        this.engine.flush();
         		return;
        }
	}
	
	// Compares the given bag item with the one currently worn in its slot and stores the stat differences.
	private void computeStats(byte[] item)
	{
		this.critDelta = 0;
		this.defenseDelta = 0;
        this.attackDelta = 0;
        this.healthDelta = 0;
        short curHealth = 0;
        short curAttack = 0;
        short curDefense = 0;
        short curStrength = 0;
        short curAgility = 0;
        short curStamina = 0;
        short curCrit = 0;
        short newHealth = 0;
        short newAttack = 0;
        short newStrength = 0;
        short newAgility = 0;
        short newStamina = 0;
        short newCrit = 0;
        int newSetBonus = 0;
        short newDefense;
        short stat;
        byte statMask;
        byte statIndex;
        byte effectMask;
        byte effectIndex;
        // For armor kinds 3 to 6, the set bonus counts only when getItemLevel of the new item (id
        // + 1) is positive and equals the level of the other three worn pieces in state[15] to
        // state[18]. For example, kind 3 replaces state[15], so it is compared with state[16],
        // [17] and [18].
        if (item[3] > 2 && item[3] < 7)
        {
        	switch (item[3])
        	{
        		case 3: 
        			if (this.game.getItemLevel((short)(item[0] + 1)) > 0 && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[16]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[17]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[18]))
        			{
        				newSetBonus = 25;
        			}
		        	break;
		        case 4: 
		        	if (this.game.getItemLevel((short)(item[0] + 1)) > 0  && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[15]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[17]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[18]))
		        	{
		        		newSetBonus = 25;
		        	}
		        	break;
		        case 5: 
		        	if (this.game.getItemLevel((short)(item[0] + 1)) > 0 && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[15]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[16]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[18]))
		        	{
		        		newSetBonus = 25;
		        	}
		        	break;
		        case 6: 
		        	if (this.game.getItemLevel((short)(item[0] + 1)) > 0 && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[15]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[16]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel(this.game.player.state[17]))
		        	{
		        		newSetBonus = 25;
		        	}
		        	break;
        	}
        	// Stat values are packed from column 3 in bit order, so statIndex advances only on set
        	// bits. For example, mask 0b10101 reads bit 0 from column 3, bit 2 from column 4 and
        	// bit 4 from column 5. Each point of strength also adds 2 HP and each point of stamina
        	// adds 10 HP, so strength 3 plus stamina 2 adds 26 HP.
        	statMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, item[0], 2, 0, null, false);
        	newDefense = (short)GameUtil.readEntry(this.game.engine.itemTable, item[0], 7, 0, null, false);
        	if (item[8] > 0)
        	{
        		// A refined piece adds armorDefenseBonus[level - 1] to its defense. At level 0
        		// nothing is added.
        		newDefense += armorDefenseBonus[item[8] - 1];
        	}
        	statIndex = 0;
        	if (statMask > 0)
        	{
        		for (int bit = 0; bit < 5; bit++)
        		{
        			if ((statMask >> bit & 1) == 1)
        			{
        				stat = (short)GameUtil.readEntry(this.game.engine.itemTable, item[0], statIndex + 3, 0, null, false);
        				switch (bit)
        				{
        					case 0:
        						newHealth += stat;
        						break;
        					case 2:
        						newStrength += stat;
        						newHealth += stat << 1;
        						break;
        					case 3:
        						newAgility += stat;
        						break;
        					case 4:
        						newStamina += stat;
        						newHealth += stat * 10;
        						break;
        				}
	        			statIndex++;
        			}
        		}
        	}
        	// With a complete set, the bit-0 effect values (crit) of all four pieces are summed.
        	// The new item's own table row stands in for the slot it would fill. Other set effect
        	// bits use up value columns but add nothing.
        	for (int slot = 1; slot < 5; slot++)
		    {
    			if (newSetBonus > 0)
    			{
    				if (item[3] - 2 == slot)
    		    	{
    			    	effectMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, item[0], 8, 0, null, false);
    		    	}
    		    	else
    		    	{
   		    			effectMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[slot + 14] - 1, 8, 0, null, false);
    		    	}
    		    	if (effectMask > 0 && newSetBonus > 0)
    		    	{
    		    		effectIndex = 0;
    		        	for (int effectBit = 0; effectBit < 8; effectBit++)
    		            {
   		                	if ((effectMask >> effectBit & 1) == 1)
   		                	{
   		                		if (item[3] - 2 == slot)
   		                    	{
			                		stat = (short)GameUtil.readEntry(this.game.engine.itemTable, item[0], effectIndex + 9, 0, null, false);
			                    }
   		                    	else
   		                    	{
   		                    		stat = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[slot + 14] - 1, effectIndex + 9, 0, null, false);
   		                        }
   		                    	switch (effectBit)
   		        				{
   		        					case 0:
   		        						newCrit += stat;
   		        						break;
   		        				}
   		                    	effectIndex++;
   		                	}
   		                }
    		    	}
    			}
		    }
        	int curSetBonus = 0;
        	// The current set counts only when state[15] is occupied and all four worn pieces
        	// share the same positive level. The same crit sum as above is then taken over the
        	// worn pieces.
        	if (this.game.player.state[15] != 0 && this.game.getItemLevel(this.game.player.state[15]) > 0 && this.game.getItemLevel(this.game.player.state[15]) == this.game.getItemLevel(this.game.player.state[16]) && this.game.getItemLevel(this.game.player.state[15]) == this.game.getItemLevel(this.game.player.state[17]) && this.game.getItemLevel(this.game.player.state[15]) == this.game.getItemLevel(this.game.player.state[18]))
        	{
        		curSetBonus = 25;
        	}
        	// For kinds 3 to 6, state[12 + kind] is the worn slot kind - 2, the same slot the new
        	// item would replace.
        	statMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + item[3]] - 1, 2, 0, null, false);
        	curDefense = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + item[3]] - 1, 7, 0, null, false);
        	if (this.game.player.equipment[item[3] - 2][8] > 0)
        	{
        		curDefense += armorDefenseBonus[this.game.player.equipment[item[3] - 2][8] - 1];
        	}
        	statIndex = 0;
        	if (statMask > 0)
        	{
        		for (int bit = 0; bit < 5; bit++)
        		{
        			if ((statMask >> bit & 1) == 1)
        			{
        				stat = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + item[3]] - 1, statIndex + 3, 0, null, false);
        				switch (bit)
        				{
        					case 0:
        						curHealth += stat;
        						break;
        					case 2:
        						curStrength += stat;
        						curHealth += stat << 1;
        						break;
        					case 3:
        						curAgility += stat;
        						break;
        					case 4:
        						curStamina += stat;
        						curHealth += stat * 10;
        						break;
        				}
	        			statIndex++;
        			}
        		}
        	}
        	for (int slot = 1; slot < 5; slot++)
		    {
    			if (curSetBonus > 0 && (effectMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[slot + 14] - 1, 8, 0, null, false)) > 0 && curSetBonus > 0)
    			{
    		    	effectIndex = 0;
    		        for (int effectBit = 0; effectBit < 8; effectBit++)
    		        {
   		                if ((effectMask >> effectBit & 1) == 1)
   		                {
   		                	stat = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[slot + 14] - 1, effectIndex + 9, 0, null, false);
   		       				switch (effectBit)
   		        			{
   		        				case 0:
   		        					curCrit += stat;
   		        					break;
   		        			}
   		                    effectIndex++;
   		                }
   		            }
    			}
		    }
        }
        else
        {
        	// Weapons and kind 7 take this branch. Attack comes from column 6, and for kinds up to
        	// 2 a refine bonus is added from one of two tables chosen by grade.
        	newAttack = (short)GameUtil.readEntry(this.game.engine.itemTable, item[0], 6, 0, null, false);
        	if (item[3] <= 2 && item[8] > 0)
        	{
        		// Grade 4 or lower counts as an ordinary weapon, and anything higher uses the
        		// high-grade table. The same threshold is used in countRefineStones and
        		// applyRefine.
        		if (GameUtil.readEntry(this.engine.itemTable, item[0], 15, 0, null, false) <= 4)
        		{
        			newAttack += weaponAttackBonus[item[8] - 1];
        		}
        		else
        		{
        			newAttack += highGradeWeaponAttackBonus[item[8] - 1];
        		}
        	}
        	newDefense = (short)GameUtil.readEntry(this.game.engine.itemTable, item[0], 7, 0, null, false);
        	statMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, item[0], 2, 0, null, false);
        	statIndex = 0;
        	if (statMask > 0)
        	{
        		for (int bit = 0; bit < 5; bit++)
        		{
        			if ((statMask >> bit & 1) == 1)
        			{
        				stat = (short)GameUtil.readEntry(this.game.engine.itemTable, item[0], statIndex + 3, 0, null, false);
        				switch (bit)
        				{
        					case 0:
        						newHealth += stat;
        						break;
        					case 2:
        						newStrength += stat;
        						newHealth += stat << 1;
        						break;
        					case 3:
        						newAgility += stat;
        						break;
        					case 4:
        						newStamina += stat;
        						newHealth += stat * 10;
        						break;
        				}
	        			statIndex++;
        			}
        		}
        	}
        	if ((effectMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, item[0], 8, 0, null, false)) > 0)
        	{
        		effectIndex = 0;
            	for (int effectBit = 0; effectBit < 8; effectBit++)
                {
               		if ((effectMask >> effectBit & 1) == 1)
               		{
               			stat = (short)GameUtil.readEntry(this.game.engine.itemTable, item[0], effectIndex + 9, 0, null, false);
						switch (effectBit)
        				{
        					case 0:
        						newCrit += stat;
        						break;
        				}
	                	effectIndex++;
	            	}
	            }
        	}
        	int newEnchantCrit = 0;
			// As in paint, an enchant id that is a multiple of 3 adds (id / 3 + 1) * 5 crit. Kind
			// 7 never gets this bonus.
			if (item[4] % 3 == 0 && item[4] > 0 && item[3] != 7)
    		{
			    newEnchantCrit = (item[4] / 3 + 1) * 5;
    		}
        	newCrit += newEnchantCrit;
        	// Kinds 0 to 2 are all compared with the weapon in state[14], and kind 7 with
        	// state[19]. When that slot is empty (value 0), all current values stay 0, so the
        	// preview shows the full stats of the new item.
        	if (this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1 >= 0)
        	{
        		curAttack = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1, 6, 0, null, false);
	        	if (item[3] <= 2 && this.game.player.equipment[0][8] > 0)
	        	{
	        		if (GameUtil.readEntry(this.engine.itemTable, this.game.player.state[14] - 1, 15, 0, null, false) <= 4)
	        		{
	        			curAttack += weaponAttackBonus[this.game.player.equipment[0][8] - 1];
	        		}
	        		else
	        		{
	        			curAttack += highGradeWeaponAttackBonus[this.game.player.equipment[0][8] - 1];
	        		}
	        	}
	        	curDefense = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1, 7, 0, null, false);
	        	statMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1, 2, 0, null, false);
	        	statIndex = 0;
	        	if (statMask > 0)
	        	{
	            	for (int bit = 0; bit < 5; bit++)
	            	{
	            		if ((statMask >> bit & 1) == 1)
	            		{
	            			stat = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1, statIndex + 3, 0, null, false);
	            			switch (bit)
	        				{
	        					case 0:
	        						curHealth += stat;
	        						break;
	        					case 2:
	        						curStrength += stat;
	        						curHealth += stat << 1;
	        						break;
	        					case 3:
	        						curAgility += stat;
	        						break;
	        					case 4:
	        						curStamina += stat;
	        						curHealth += stat * 10;
	        						break;
	        				}
		        			statIndex++;
	            		}
	            	}
	        	}
	        	if ((effectMask = (byte)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1, 8, 0, null, false)) > 0)
	        	{
	        		effectIndex = 0;
	            	for (int effectBit = 0; effectBit < 8; effectBit++)
	                {
	               		if ((effectMask >> effectBit & 1) == 1)
	               		{
	               			stat = (short)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1, effectIndex + 9, 0, null, false);
							switch (effectBit)
	        				{
	        					case 0:
	        						curCrit += stat;
	        						break;
	        				}
		                	effectIndex++;
	            		}
	            	}
	        	}
        	}
        	int curEnchantCrit = 0;
			// The current enchant crit always comes from the worn weapon's enchant byte, whatever
			// the kind, except for kind 7.
			if (this.game.player.equipment[0][4] % 3 == 0 && this.game.player.equipment[0][4] > 0 && item[3] != 7)
    		{
			    curEnchantCrit = (this.game.player.equipment[0][4] / 3 + 1) * 5;
    		}
        	curCrit += curEnchantCrit;
        }
        byte gemCount;
        byte gem;
        byte gemStat;
        // Gems in the worn item's sockets add to the current side. Gem columns 3 to 6 give
        // strength, agility, stamina and crit, with the same HP rule as before. The socket count
        // depends on the worn item's refine level.
        if (this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1 >= 0 && (gemCount = this.getSocketCount(this.game.player.state[12 + (item[3] > 1 ? item[3] : 2)] - 1, this.game.player.equipment[item[3] > 1 ? item[3] - 2 : 0][8])) > 0)
        {
        	for (int socket = 0; socket < gemCount; socket++)
        	{
        		if ((gem = this.game.player.equipment[(item[3] > 1 ? item[3] : 2) - 2][socket + 5]) > 0)
        		{
        			for (int kind = 0; kind < 4; kind++)
                    {
	        			if ((gemStat = (byte)GameUtil.readEntry(this.game.engine.itemTable, gem + this.game.player.itemIdBase + 6 - 1, kind + 3, 0, null, false)) != 0)
            			{
            				switch (kind)
            				{
            					case 0: 
            						curStrength += gemStat;
            						curHealth += gemStat << 1;
            						break;
            					case 1: 
            						curAgility += gemStat;
            						break;
            					case 2: 
            						curStamina += gemStat;
            						curHealth += gemStat * 10;
            						break;
            					case 3: 
            						curCrit += gemStat;
            						break;
            				}
            			}
                    }
        		}
        	}
        }
        // Gems in the new item's sockets add to the new side in the same way, using the new item's
        // own refine level for the socket count.
        if ((gemCount = this.getSocketCount(item[0], item[8])) > 0)
        {
          	 for (int socket = 0; socket < gemCount; socket++)
             {
          		 if ((gem = item[socket + 5]) > 0)
          		 {
          			 for (int kind = 0; kind < 4; kind++)
                     {
     	        			if ((gemStat = (byte)GameUtil.readEntry(this.game.engine.itemTable, gem + this.game.player.itemIdBase + 6 - 1, kind + 3, 0, null, false)) != 0)
                			{
                				switch (kind)
                				{
                					case 0: 
                						newStrength += gemStat;
                						newHealth += gemStat << 1;
                						break;
                					case 1: 
                						newAgility += gemStat;
                						break;
                					case 2: 
                						newStamina += gemStat;
                						newHealth += gemStat * 10;
                						break;
                					case 3: 
                						newCrit += gemStat;
                						break;
                				}
                			}
                     }
          		 }
             }
        }
        // Each delta is the new value minus the current value. The derived parts are computed on
        // the player's full attribute values, so the integer rounding matches the display formulas
        // in paint.
        this.healthDelta = newHealth - curHealth;
        // For example, with attributes[7] = 15 and the new item giving 3 more strength, the
        // strength part is (15 + 3) / 2 - 15 / 2 = 9 - 7 = 2. This is added to the difference in
        // raw attack.
        this.attackDelta = newAttack - curAttack + (this.game.player.attributes[7] + newStrength - curStrength) / 2 - this.game.player.attributes[7] / 2;
        // Defense changes by the raw defense difference, by the change in half agility, and by one
        // point per point of stamina difference.
        this.defenseDelta = newDefense - curDefense + (this.game.player.attributes[8] + newAgility - curAgility) / 2 - this.game.player.attributes[8] / 2 + newStamina - curStamina;
        // Crit changes by the direct crit difference plus the change in agility / 20. For example,
        // going from 38 to 42 agility adds 2 - 1 = 1.
        this.critDelta = newCrit - curCrit + (this.game.player.attributes[8] + newAgility - curAgility) / 20 - this.game.player.attributes[8] / 20;
	}
	
	/**
	 * In slot mode, the name comes from the item table for the worn item (state value minus one).
	 * In bag mode the source depends on the kind byte. An empty slot or an index past rows leaves
	 * name[0] at its initial value.
	 */
	private String getItemName(int index)
	{
		String[] name = new String[]{""};
		if (mode == 0)
        {        	
			if (this.game.player.state[index + 14] > 0)
            {
				GameUtil.readEntry(this.engine.itemTable, this.game.player.state[index + 14] - 1, 0, 0, name, false);      	
            }
        }
        else if (mode == 1)
        {
        	if (this.rows != null && index < this.rows.length)
        	{
        		// Kinds 13 and up read the material table at rows[i][1] - materialIdBase. Kinds 8
        		// to 12 read the item table at rows[i][1] + itemIdBase, and lower kinds read it at
        		// rows[i][0].
        		if (this.rows[index][3] >= 13)
        			GameUtil.readEntry(this.engine.materialTable, this.rows[index][1] - this.game.player.materialIdBase, 0, 0, name, false);
        		else if (this.rows[index][3] >= 8)
        			GameUtil.readEntry(this.engine.itemTable, this.rows[index][1] + this.game.player.itemIdBase, 0, 0, name, false);
                else
                	GameUtil.readEntry(this.engine.itemTable, this.rows[index][0], 0, 0, name, false);
        	}
        }
		return name[0];
	}
	
	/**
	 * Uses the same source selection as getItemName, but reads column 13 of the item table or
	 * column 5 of the material table.
	 */
	private String getItemDesc(int index)
	{
		String[] description = new String[]{""};
		if (mode == 0)
        {        	
			if (this.game.player.state[index + 14] > 0)
            {
				GameUtil.readEntry(this.engine.itemTable, this.game.player.state[index + 14] - 1, 13, 0, description, false);      	
            }
        }
        else if (mode == 1)
        {
        	if (this.rows != null && index < this.rows.length)
        	{
        		if (this.rows[index][3] >= 13)
        			GameUtil.readEntry(this.engine.materialTable, this.rows[index][1] - this.game.player.materialIdBase, 5, 0, description, false);
        		else if (this.rows[index][3] >= 8)
        			GameUtil.readEntry(this.engine.itemTable, this.rows[index][1] + this.game.player.itemIdBase, 13, 0, description, false);
                else
                	GameUtil.readEntry(this.engine.itemTable, this.rows[index][0], 13, 0, description, false);
        	}
        }
		return description[0];
	}
	
	/**
	 * Sets flags in optionFlags, then turns them into options, the ascending list of set flag
	 * indices. For example, flags 0, 4, 5, 6, 8 and 9 give options {0, 4, 5, 6, 8, 9}. Flags are
	 * never cleared here, so callers must run clearFlags before the next call.
	 */
	private void buildOptions(int index)
	{
		byte optionCount = 0;
		if (mode == 0)
        {        	
			if (this.game.player.state[index + 14] > 0)
            {
				// A worn item always gets details. It gets refine unless it is in slot 5, sockets
				// when getSocketCount is positive, and enchant only in slot 0.
				this.optionFlags[8] = 1;
				if (index != 5)
				{
					this.optionFlags[6] = 1;
				}
				if (this.getSocketCount(this.game.player.state[index + 14] - 1, this.game.player.equipment[this.slotIndex][8]) > 0)
				{
					this.optionFlags[5] = 1;
				}
				if (index == 0)
				{
					this.optionFlags[4] = 1;
				}
            }
        }
        else if (mode == 1)
        {
        	if (this.rows != null && index < this.rows.length)
        	{
        		// Every bag row gets details and discard. Kinds 8 and 9 add use and shortcut.
        		// Kinds below 8 add equip, refine (except kind 7), sockets when present, and
        		// enchant for kinds 1 and 2.
        		this.optionFlags[8] = 1;
    			if (this.rows[index][3] >= 10)
            	{
    				// Among kinds 10 to 12, only kind 12 items whose id plus itemIdBase lies in
    				// 128 to 130 can be combined.
    				if (this.rows[index][3] == 12 && (this.rows[index][0] + this.game.player.itemIdBase >= 128 && this.rows[index][0] + this.game.player.itemIdBase <= 130))
	            	{
						this.optionFlags[7] = 1;
	            	}
            	}
	            else if (this.rows[index][3] >= 8)
            	{
	            	this.optionFlags[2] = 1;
					this.optionFlags[3] = 1;
            	}
            	else
            	{
            		this.optionFlags[0] = 1;
                	if (this.rows[index][3] != 7)
                	{
                		this.optionFlags[6] = 1;
                	}
                	if (this.getSocketCount(this.rows[index][0], this.rows[index][8]) > 0)
					{
						this.optionFlags[5] = 1;
					}
					if (this.rows[index][3] == 1 || this.rows[index][3] == 2)
					{
						this.optionFlags[4] = 1;
					}
            	}
            	this.optionFlags[9] = 1;
        	}
        }
		// Counting first sizes the array exactly, and a second pass then fills it in index order.
		for (int i = 0; i < this.optionFlags.length; i++)
        {
            if (this.optionFlags[i] == 1)
            {
                ++optionCount;
            }
        }
        this.options = new byte[optionCount];
        byte count = 0;
        for (int i = 0; i < this.optionFlags.length; i++)
        {
            if (this.optionFlags[i] == 1)
            {
            	this.options[count] = (byte)i;
                ++count;
            }
        }
	}
	
	/**
	 * Counts bag rows of kind 11. It returns 0 when rows has not been built.
	 */
	private byte countEnchantStones()
	{
		if (this.rows == null)
        {
            return 0;
        }
        byte count = 0;
        for (int i = 0; i < this.rows.length; i++)
        {
            if (this.rows[i][3] == 11)
            {
                ++count;
            }
        }
        return count;
	}
	
	/**
	 * Counts bag rows of kind 10. It returns 0 when rows has not been built.
	 */
	private byte countGems()
	{
		if (this.rows == null)
        {
            return 0;
        }
        byte count = 0;
        for (int i = 0; i < this.rows.length; i++)
        {
            if (this.rows[i][3] == 10)
            {
                ++count;
            }
        }
        return count;
	}
	
	/**
	 * Counts the kind-12 bag rows that can refine the current target and fills refineStoneList
	 * with the matches as id, count and bag row index. When the count is 0, the list is left
	 * untouched.
	 */
	private byte countRefineStones()
	{
		if (this.rows == null)
        {
            return 0;
        }
        byte count = 0;
        int targetKind;
        // The target type is 1 for a weapon of grade 4 or lower, 2 for a higher-grade weapon, and
        // 3 for everything else. It is taken from the worn slot in mode 0 or the bag row at
        // bagIndex in mode 1.
        if (mode == 0)
        {
        	if (this.slotIndex == 0)
        	{
        		if (GameUtil.readEntry(this.engine.itemTable, this.game.player.state[14] - 1, 15, 0, null, false) <= 4)
        		{
        			targetKind = 1;
        		}
        		else
        		{
        			targetKind = 2;
        		}
        	}
        	else
        	{
        		targetKind = 3;
        	}
        }
        else
        {
	        if (this.rows[this.bagIndex][3] <= 2)
	    	{
	        	if (GameUtil.readEntry(this.engine.itemTable, this.rows[this.bagIndex][0], 15, 0, null, false) <= 4)
	    		{
	    			targetKind = 1;
	    		}
	    		else
	    		{
	    			targetKind = 2;
	    		}
	    	}
	        else
	        {
	        	targetKind = 3;
	        }
        }
        int stoneKind;
        for (int i = 0; i < this.rows.length; i++)
        {
            if (this.rows[i][3] == 12)
            {
            	stoneKind = -1;
            	// Column 2 of the stone gives its type. Values outside 1 to 4 leave stoneKind at
            	// -1, so such a stone never matches.
            	switch (GameUtil.readEntry(this.engine.itemTable, this.rows[i][0] + this.game.player.itemIdBase, 2, 0, null, false))
            	{
            		case 1:
            			stoneKind = 1;
            			break;
            		case 2:
            			stoneKind = 2;
                    	break;
            		case 3:
            			stoneKind = 3;
                    	break;
            		case 4:
            			stoneKind = 4;
                		break;
            	}
            	// Type 4 matches any target. For example, an armor piece lists both type 3 and
            	// type 4 stones.
            	if (stoneKind == 4 || stoneKind == targetKind)
            	{
            		++count;
            	}
            }
        }
        // The second pass repeats the same test, so list rows appear in bag order and their number
        // equals count.
        if (count > 0)
        {
            this.game.player.refineStoneList = new byte[count][3];
            byte listRow = 0;
            for (int i = 0; i < this.rows.length; i++)
    		{
    			if (this.rows[i][3] == 12 && (GameUtil.readEntry(this.engine.itemTable, this.rows[i][0] + this.game.player.itemIdBase, 2, 0, null, false) == 4 || GameUtil.readEntry(this.engine.itemTable, this.rows[i][0] + this.game.player.itemIdBase, 2, 0, null, false) == targetKind))
    			{
    				this.game.player.refineStoneList[listRow][0] = this.rows[i][0];
    				this.game.player.refineStoneList[listRow][1] = this.rows[i][2];
    				this.game.player.refineStoneList[listRow][2] = (byte)i;
    				listRow++;
    			}
    		}
        }
        return count;
	}
	
	/**
	 * Stores the enchant id, then consumes one enchant stone. In mode 0 it writes the worn
	 * weapon's byte directly and changes no attributes here.
	 */
	private void setEnchantment(int index, int enchantId)
	{
		if (mode == 0)
        {
			this.game.player.equipment[0][4] = (byte)enchantId;
        }
        else if (mode == 1)
        {
        	this.rows[index][4] = (byte)enchantId;
        	// In bag mode, the entry of player.items at the same position as the row is updated
        	// too, so the change survives the buildRows call below.
        	for (int i = 0; i < this.game.player.items.size(); i++)
            {
            	if (index == i)
            	{
            		byte[] item = (byte[])this.game.player.items.elementAt(i);
            		item[4] = (byte)enchantId;
            	}
            }
        }
		// The consumed stack is found through enchantStoneList[tabIndex][2], the bag row index
		// saved when the list was built. rows is rebuilt only after this, so that index still
		// points at the same row.
		this.removeItem(this.rows[this.game.player.enchantStoneList[this.tabIndex][2]][0], this.rows[this.game.player.enchantStoneList[this.tabIndex][2]][3], -1, this.rows[this.game.player.enchantStoneList[this.tabIndex][2]][1]);
		this.buildRows(2);
	}
	
	/**
	 * Puts a gem id into socket subIndex of the target item and consumes one gem from the bag.
	 * Only in slot mode does it also adjust the player's stats.
	 */
	private void setGemSlot(int index, int gemId)
	{
		byte stat;
		if (mode == 0)
        {
			// The old gem's bonuses are removed first. Kinds 0 to 2 map to attributes[7] to [9],
			// with 2 max HP per strength point and 10 per stamina point, and kind 3 maps to
			// statusTimers[0].
			if (this.game.player.equipment[this.slotIndex][5 + this.subIndex] > 0)
			{
				for (int kind = 0; kind < 4; kind++)
				{
					if ((stat = (byte)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.equipment[this.slotIndex][5 + this.subIndex] + this.game.player.itemIdBase + 6 - 1, kind + 3, 0, null, false)) != 0)
					{
						if (kind < 3)
						{
							this.game.player.attributes[kind + 7] -= stat;
							if (kind == 0)
							{
								this.game.player.hitPoints[1] -= stat << 1;
							}
							if (kind == 2)
							{
								this.game.player.hitPoints[1] -= stat * 10;
							}
						}
						else
						{
							this.game.player.statusTimers[0] -= stat;
						}
					}
				}
        	}
			// The new gem's bonuses are added with the same mapping. For example, replacing a
			// stamina-2 gem with a strength-3 gem gives attributes[9] -2 and max HP -20, then
			// attributes[7] +3 and max HP +6.
			this.game.player.equipment[this.slotIndex][5 + this.subIndex] = (byte)gemId;
        	for (int kind = 0; kind < 4; kind++)
        	{
        		if ((stat = (byte)GameUtil.readEntry(this.game.engine.itemTable, this.game.player.equipment[this.slotIndex][5 + this.subIndex] + this.game.player.itemIdBase + 6 - 1, kind + 3, 0, null, false)) != 0)
				{
					if (kind < 3)
					{
						this.game.player.attributes[kind + 7] += stat;
						if (kind == 0)
						{
							this.game.player.hitPoints[1] += stat << 1;
						}
						if (kind == 2)
						{
							this.game.player.hitPoints[1] += stat * 10;
						}
					}
					else
					{
						this.game.player.statusTimers[0] += stat;
					}
				}
        	}
        }
        else if (mode == 1)
        {
        	// In bag mode, only the item bytes change, both in rows and in the matching entry of
        	// player.items.
        	this.rows[index][5 + this.subIndex] = (byte)gemId;
        	for (int i = 0; i < this.game.player.items.size(); i++)
            {
            	if (index == i)
            	{
            		byte[] item = (byte[])this.game.player.items.elementAt(i);
            		item[5 + this.subIndex] = (byte)gemId;
            	}
            }
        }
		// One gem is removed from the stack whose row index is saved in gemList[tabIndex][2], and
		// rows is then rebuilt.
		this.removeItem(this.rows[this.game.player.gemList[this.tabIndex][2]][0], this.rows[this.game.player.gemList[this.tabIndex][2]][3], -1, this.rows[this.game.player.gemList[this.tabIndex][2]][1]);
		this.buildRows(2);
	}
	
	/**
	 * Rolls a refine attempt and consumes the chosen stone whether it succeeds or fails. A failure
	 * leaves the level unchanged.
	 */
	private void applyRefine(int index, int stoneKind)
	{
		int roll;
		int gain = 0;
		// A type-4 stone always succeeds without rolling.
		if (stoneKind == 4)
		{
			gain = 1;
		}
		else
		{
			// Stone types 1, 2 and 3 test the roll against the ordinary weapon, high-grade weapon
			// and armor rate for the current level. For example, a high-grade weapon at level 4
			// succeeds on rolls 0 to 69.
			roll = this.game.randomInt(100);
			byte level;
			if (mode == 0)
            {
				level = this.game.player.equipment[this.slotIndex][8];
            }
            else
            {
            	level = this.rows[index][8];
            }
			if (stoneKind == 1)
			{
				if (roll < this.weaponRefineRates[level])
				{
					gain = 1;
				}
				else
				{
					gain = 0;
				}
			}
			else if (stoneKind == 2)
			{
				if (roll < this.highGradeWeaponRefineRates[level])
				{
					gain = 1;
				}
				else
				{
					gain = 0;
				}
			}
			else if (stoneKind == 3)
			{
				if (roll < this.armorRefineRates[level])
				{
					gain = 1;
				}
				else
				{
					gain = 0;
				}
			}
		}
		if (mode == 0)
        {
			// In slot mode, the worn item's level rises by the gain, and a success also raises the
			// player's stats.
			this.game.player.equipment[this.slotIndex][8] += gain;
			// The step is indexed by the new level minus one. Grade 4 or lower uses
			// weaponAttackSteps and higher grades use highGradeWeaponAttackSteps, and the step is
			// added to attributes[21].
			if (this.slotIndex == 0 && gain == 1)
			{
				if (GameUtil.readEntry(this.engine.itemTable, this.game.player.state[14] - 1, 15, 0, null, false) <= 4)
				{
					this.game.player.attributes[21] += this.weaponAttackSteps[this.game.player.equipment[this.slotIndex][8] - 1];
				}
				else
				{
					this.game.player.attributes[21] += this.highGradeWeaponAttackSteps[this.game.player.equipment[this.slotIndex][8] - 1];
				}
			}
			else if (gain == 1)
			{
				// Any other worn slot adds armorDefenseSteps for the new level to attributes[12].
				this.game.player.attributes[12] += this.armorDefenseSteps[this.game.player.equipment[this.slotIndex][8] - 1];
			}
        }
        else if (mode == 1)
        {
        	// In bag mode, only the level bytes in rows and in player.items change, and the
        	// player's attributes stay as they are.
        	this.rows[index][8] += gain;
        	for (int i = 0; i < this.game.player.items.size(); i++)
            {
            	if (index == i)
            	{
            		byte[] item = (byte[])this.game.player.items.elementAt(i);
            		item[8] += gain;
            	}
            }
        }
		// A fixed message reports the result, chosen by whether gain is 0 or 1.
		if (gain == 0)
		{
			TextDialog.getInstance(this.game).showWithImages("\u7cbe\u70bc\u5931\u8d25", null, 2);
		}
		else
		{
			TextDialog.getInstance(this.game).showWithImages("\u7cbe\u70bc\u6210\u529f", null, 2);
		}
		// One stone is taken from the row saved in refineStoneList[tabIndex][2], and rows is then
		// rebuilt.
		this.removeItem(this.rows[this.game.player.refineStoneList[this.tabIndex][2]][0], this.rows[this.game.player.refineStoneList[this.tabIndex][2]][3], -1, this.rows[this.game.player.refineStoneList[this.tabIndex][2]][1]);
		this.buildRows(2);
	}
}
