package jdev;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu2 extends ItemMenu
{
	private int listScroll;
	private int attackDelta;
	private int defenseDelta;
	private int hitDelta;
	private int critDelta;
	private int selIndex;
	private short slotIndex;
	private String[] lines = new String[]{""};
	private byte[] refineRateLow = {100, 100, 100, 100, 100, 80, 60, 40, 40, 30};
	private byte[] refineRateMid = {100, 100, 100, 100, 70, 60, 40, 40, 30, 30};
	private byte[] refineRateHigh = {100, 100, 100, 100, 100, 80, 60, 40, 40, 30};
	private byte[] bonusSmall = {2, 2, 2, 3, 3, 5, 5, 8, 10, 10};
	private byte[] bonusLarge = {3, 3, 3, 5, 5, 8, 8, 10, 15, 20};
	private byte[] bonusTiny = {1, 1, 1, 2, 2, 3, 3, 5, 5, 7};
	
	public ItemMenu2(GameWorld game)
	{
		super(game);
		this.util = game.engine;
		this.counters[2] = 20;
		this.counters[1] = 2;
		this.counters[0] = 7;
		this.buildRows(2);
		this.cursorIndex = game.player.slotCount;
		this.selIndex = 0;
		this.slotIndex = 0;
	}
	
	final void paint(Graphics graphics)
	{
		int curX = -1;
		int curY = -1;
		short[] centCoord;
        short[] curCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 37);
        if (this.game.player.charStats[0][4] > 0 && this.game.lastKey != 35)
        {
        	short[] viewport = new short[4];
        	viewport[0] = (short)(curCoord[0] + 2);
        	viewport[1] = (short)(curCoord[1] + 3);
        	viewport[2] = (short)(curCoord[0] - 2);
        	viewport[3] = (short)(curCoord[1] - 3);
        	int cnt;
        	if ((cnt = this.game.player.charStats[0][4] % 3) == 0)
        	{
        		cnt = 3;
        	}
        	int type = 0;
        	for (int look = 0; look < this.game.tileSets[1].length; look++)
        	{
        		int prop = this.game.tileSets[1][look];
        		int data;
        		if (((data = this.game.engine.mapTypes[prop]) >> 4 & 63) == 54 + cnt)
        		{
        			type = look;
        			break;
        		}
        	}
    		this.game.engine.drawSprite(graphics, this.game.engine.sprites[this.game.tileSets[1][type]][0], curCoord[0], curCoord[1] - 16, this.game.counters[0] / 2, -1, viewport, GameUtil.screenWidth, GameUtil.screenHeight);
        }
        this.util.drawSprite(graphics, this.game.player.frames[0], curCoord[0] + 30, curCoord[1] + 25, this.game.counters[0] / 2, -1, this.game.lastClipBounds, GameUtil.screenWidth, GameUtil.screenHeight);
        centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 11);
        this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] + 20, centCoord[1] - 15, 9, 20, null);
        this.game.engine.drawText(graphics, centCoord[0] + 40, centCoord[1] - 12, new StringBuffer(String.valueOf(this.game.player.gold)).toString(), false, null, 6, 6);
        if (mode == 1 && rows != null && this.selIndex < rows.length)
        {
			if (rows[this.selIndex][3] < 8)
			{
        		this.computeStats(rows[this.selIndex]);
        	}
        }
        int blink;
		for (int j = 0; j < 6; j++)
        {
			switch (j)
			{
				case 0: 
					centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 29); 
					break;
				case 1: 
					centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 30); 
					break;
				case 2: 
					centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 31); 
					break;
				case 3: 
					centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 32); 
					break;
				case 4: 
					centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 33); 
					break;
				case 5: 
					centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 34); 
					break;
			}
			if (j == this.slotIndex)
			{
				curX = centCoord[0];
				curY = centCoord[1];
			}
			if (this.game.player.state[j + 14] > 0)
			{
				if (j == 0)
				{
					if (this.game.player.charStats[0][9] > 1)
					{
						this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] - 7, centCoord[1] - 7, 9, this.game.player.charStats[0][9] - 1, null);
					}
					else
					{
						this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] - 7, centCoord[1] - 7, 9, 0, null);
					}
				}
				else if (j == 2)
				{
					this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] - 7, centCoord[1] - 7, 9, this.game.player.charStats[2][9] > 40 ? this.game.player.charStats[2][9] - 1 : (int)this.game.player.charStats[2][9], null);
				}
				else
				{
					this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] - 7, centCoord[1] - 7, 9, j + 38, null);
				}
			}
        }
        if (MenuScreen.resumed && curX != -1 && curY != -1 && mode == 0)
        {
        	blink = this.game.counters[0] / 4 % 2;
        	this.util.drawImage(graphics, this.util.cursorImage, curX, curY, blink + 11, -1, null);
        }
        centCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 32);
		this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] + 11, centCoord[1] - 10, 6, 16, null);
		if (this.game.player.hitPoints[0] > this.game.player.hitPoints[1])
		{
			this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
		}
		if (this.attackDelta > 0)
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] - 8, new StringBuffer().append(this.game.player.hitPoints[1] + this.attackDelta).append("$@").toString(), false, null, 17, 5);
		}
		else if (this.attackDelta < 0)
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] - 8, new StringBuffer().append(this.game.player.hitPoints[1] + this.attackDelta).append("$@").toString(), false, null, 18, 5);
		}
		else
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] - 8, new StringBuffer().append(this.game.player.hitPoints[1]).toString(), false, null, 6, 5);
		}
		this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] + 11, centCoord[1] + 10, 6, 17, null);
		if (this.defenseDelta > 0)
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 12, new StringBuffer().append(this.game.player.attributes[21] + this.game.player.attributes[7] / 2 + this.defenseDelta).append("$@").toString(), false, null, 17, 5);
		}
		else if (this.defenseDelta < 0)
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 12, new StringBuffer().append(this.game.player.attributes[21] + this.game.player.attributes[7] / 2 + this.defenseDelta).append("$@").toString(), false, null, 18, 5);
		}
		else
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 12, new StringBuffer().append(this.game.player.attributes[21] + this.game.player.attributes[7] / 2).toString(), false, null, 6, 5);
		}
		this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] + 11, centCoord[1] + 30, 6, 18, null);
		if (this.hitDelta > 0)
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 32, new StringBuffer().append(this.game.player.attributes[12] + this.game.player.attributes[8] / 2 + this.game.player.attributes[9] + this.hitDelta).append("$@").toString(), false, null, 17, 5);
		}
		else if (this.hitDelta < 0)
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 32, new StringBuffer().append(this.game.player.attributes[12] + this.game.player.attributes[8] / 2 + this.game.player.attributes[9] + this.hitDelta).append("$@").toString(), false, null, 18, 5);
		}
		else
		{
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 32, new StringBuffer().append(this.game.player.attributes[12] + this.game.player.attributes[8] / 2 + this.game.player.attributes[9]).toString(), false, null, 6, 5);
		}
		this.util.drawImage(graphics, this.util.cursorImage, centCoord[0] + 11, centCoord[1] + 50, 6, 19, null);
		int credit = 0;
		short cd;
		if (this.game.player.charStats[0][4] % 3 == 0 && this.game.player.charStats[0][4] > 0)
		{
			byte level;
			credit = ((level = this.game.player.charStats[0][4]) / 3 + 1) * 5;
		}
		if (this.critDelta > 0)
        {
			if ((cd = (short)(this.game.player.aggroRange + this.game.player.attributes[8] / 20 + this.game.player.statusTimers[0] + credit + this.critDelta)) / 100 > 0)
			{
				this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, "$$$%", false, null, 6, 5);
			}
			else if (cd / 10 > 0)
			{
				this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, "$$%", false, null, 6, 5);
			}
			else
			{
				this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, "$%", false, null, 6, 5);
			}
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, new StringBuffer(String.valueOf(cd)).append("$$@").toString(), false, null, 17, 5);
        }
        else if (this.critDelta < 0)
        {
        	if ((cd = (short)(this.game.player.aggroRange + this.game.player.attributes[8] / 20 + this.game.player.statusTimers[0] + credit + this.critDelta)) / 100 > 0)
			{
				this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, "$$$%", false, null, 6, 5);
			}
			else if (cd / 10 > 0)
			{
				this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, "$$%", false, null, 6, 5);
			}
			else
			{
				this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, "$%", false, null, 6, 5);
			}
			this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, new StringBuffer(String.valueOf(cd)).append("$$@").toString(), false, null, 18, 5);
        }
        else
        {
        	this.game.engine.drawText(graphics, centCoord[0] + 22, centCoord[1] + 52, new StringBuffer(String.valueOf(this.game.player.aggroRange + this.game.player.attributes[8] / 20 + this.game.player.statusTimers[0] + credit)).append("%").toString(), false, null, 6, 5);
        }
    	short[] indGrid;
    	indGrid = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 18);
        short gridX = indGrid[0];
        short gridY = indGrid[1];
        short[] viewConfig = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 28);
		int hbd = this.counters[2];
		int rcols = this.counters[0];
		int headX = (viewConfig[0] - gridX - hbd * (rcols - 1) - 16) / 2;
		int headY = (viewConfig[1] - gridY - hbd * (this.counters[1] - 1) - 16) / 2;
        int size = this.cursorIndex / rcols + (this.cursorIndex % rcols + (rcols - 1)) / rcols;
        int totalRows = size;
        int visibleRows = size;
        if (size > this.counters[1])
        {
        	visibleRows = this.counters[1];
        }
        int start = this.selIndex / (visibleRows * rcols) * (visibleRows * rcols);
        int cy = gridY + headY - 12;
        int hIndex = 0;
        int cIndex = 0;
        for (int r = 0; r < visibleRows; r++)
        {
        	for (int c = 0; c < rcols; c++)
            {
        		hIndex = r * rcols + c + start;
        		cIndex = gridX + c * hbd + headX;
        			
        		if (hIndex >= this.cursorIndex)
        		{
        			break;
        		}
        		this.util.drawImage(graphics, this.util.cursorImage, cIndex + 8, cy + 8, 4, 4, null);
        		if (this.rows != null && hIndex < this.rows.length)
        		{
        			this.util.drawImage(graphics, this.util.cursorImage, cIndex + 1, cy + 1, 9, this.rows[hIndex][9] - 1, null);
        			if (this.rows[hIndex][2] > 9)
        			{
        				this.game.engine.drawText(graphics, cIndex + 6, cy + 7, new StringBuffer().append(this.rows[hIndex][2]).toString(), false, null, 6, 5);
        			}
        			else
        			{
        				this.game.engine.drawText(graphics, cIndex + 11, cy + 7, new StringBuffer().append(this.rows[hIndex][2]).toString(), false, null, 6, 5);
        			}
        		}
        		if (hIndex == this.selIndex)
        		{
        			curX = cIndex + 8;
        			curY = cy + 8;
        		}
            }
        	if (hIndex >= this.cursorIndex)
        	{
        		break;
        	}
        	cy += hbd;
        }
        if (curX != -1 && curY != -1 && mode == 1)
    	{
        	blink = this.game.counters[0] / 4 % 2;
        	this.util.drawImage(graphics, this.util.cursorImage, curX, curY, blink + 11, -1, null);
        }
        if (this.selIndex >= visibleRows * rcols)
        {
        	this.util.drawImage(graphics, this.util.cursorImage, viewConfig[0] - 11, indGrid[1], 4, 2, null);
        }
        if (this.selIndex < ((this.cursorIndex - 1) / (visibleRows * rcols)) * (visibleRows * rcols))
    	{
        	this.util.drawImage(graphics, this.util.cursorImage, viewConfig[0] - 11, indGrid[1] + 54, 4, 3, null);
    	}
        String selItemName = this.getItemName(mode == 1 ? this.selIndex : this.slotIndex);
        int selName = 0;
        if (mode == 0)
        {
        	if (this.game.player.state[14 + this.slotIndex] > 0)
            {
        		selName = GameUtil.readEntry(this.util.textTable, this.game.player.state[14 + this.slotIndex] - 1, 15, 0, null, false);
            }
        }
        else if (mode == 1 && this.rows != null && this.selIndex < this.rows.length)
        {
        	if (this.rows[this.selIndex][3] < 13)
			{
        		selName = GameUtil.readEntry(this.util.textTable, this.rows[this.selIndex][3] < 8 ? this.rows[this.selIndex][0] : this.rows[this.selIndex][0] + this.game.player.itemIdBase, 15, 0, null, false);
        	}
        }
        if (!MenuScreen.resumed)
        {
        	return;
        }
        switch (selName)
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
        graphics.drawString(selItemName, GameUtil.screenWidth / 2, viewConfig[1] - 20, 17);
		short sized;
		if (selectedSlot == 1)
		{
			sized = (short)(24 * (this.buffer.length + 1));
			this.util.drawBox(graphics, GameUtil.screenWidth / 2 - 36 - 5, GameUtil.screenHeight / 2 - sized / 2, 82, sized, 16777215, 16, 16, 0, 5, 3);
			this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 36, GameUtil.screenHeight / 2 + sized / 2, 3);
			for (int s = 0; s < this.buffer.length; s++)
	        {
				GameUtil.drawText(menuLabels[this.buffer[s]], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - sized / 2 + 5 + s * 24, graphics, 5912108, 13669736, 17);
	            if (s == this.tabIndex)
	            {
	            	blink = this.game.counters[0] / 2 % 3 + 1;
	            	this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 + 6 + blink, GameUtil.screenHeight / 2 - sized / 2 + 5 + s * 24 + blink + 10, 5, 2, null);
	            }
	        }
		}
		if (selectedSlot == 2)
        {
			this.util.drawBox(graphics, GameUtil.screenWidth / 2 - 56 - 5, GameUtil.screenHeight / 2 - 60, 122, 120, 16777215, 16, 16, 0, 5, 3);
			byte count = 0;
			String slines = "";
			if (mode == 0 && this.slotIndex == 0 || mode == 1 && (rows[this.selIndex][3] == 1 || rows[this.selIndex][3] == 2))
			{
				String[] enchant = new String[]{""};
				if ((mode == 0 ? this.game.player.charStats[0][4] : rows[this.selIndex][4]) > 0)
				{
					GameUtil.readEntry(this.util.textTable, (mode == 0 ? this.game.player.charStats[0][4] : rows[this.selIndex][4]) + this.game.player.itemIdBase + 24 - 1, 13, 0, enchant, false);
				}
				else
				{
					enchant[0] = "\u65e0";
				}
				slines = new StringBuffer(String.valueOf(slines)).append("\n\u9644\u9b54\uff1a").append(enchant[0]).toString();
			}
			count = this.getRequirement(mode == 1 ? rows[this.selIndex][0] : this.game.player.state[14 + this.slotIndex] - 1, mode == 1 ? rows[this.selIndex][8] : this.game.player.charStats[this.slotIndex][8]);
			if (count > 0 && mode == 0 || count > 0 && mode == 1 && rows[this.selIndex][3] < 8)
			{
				for (int i1 = 0; i1 < count; i1++)
				{
					String[] gem = new String[]{""};
					if ((mode == 0 ? this.game.player.charStats[this.slotIndex][i1 + 5] : rows[this.selIndex][i1 + 5]) > 0)
					{
						GameUtil.readEntry(this.util.textTable, (mode == 0 ? this.game.player.charStats[this.slotIndex][i1 + 5] : rows[this.selIndex][i1 + 5]) + this.game.player.itemIdBase + 6 - 1, 13, 0, gem, false);
					}
					else
					{
						gem[0] = "\u65e0";
					}
					slines = new StringBuffer(String.valueOf(slines)).append("\n").append("\u5b54").append(i1 + 1).append("\uff1a").append(gem[0]).toString();
				}
			}
			if (mode == 0 && this.slotIndex != 5 || mode == 1 && rows[this.selIndex][3] < 7)
			{
				slines = new StringBuffer(String.valueOf(slines)).append("\n").append("\u7cbe\u70bc:+").append(mode == 0 ? this.game.player.charStats[this.slotIndex][8] : this.rows[this.selIndex][8]).toString();
			}
			this.lines = GameUtil.wrapText(new StringBuffer(String.valueOf(this.getItemName(mode == 1 ? this.selIndex : this.slotIndex))).append("\uff1a\n").append(this.getItemDesc(mode == 1 ? this.selIndex : this.slotIndex)).append(slines).toString(), 102, false, 0, true);
			TextDialog.getInstance(this.game).drawPanel(graphics, GameUtil.screenWidth / 2 - 56 + 5, GameUtil.screenHeight / 2 - 60 + 5, 122, 115, this.lines, this.listScroll, null, 5912108, 13669736, false);
			int items = 110 / GameUtil.lineHeight;
			if (this.listScroll > 0)
			{
				this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 60 - 15, 4, 2, null);
			}
			if (this.listScroll + items < this.lines.length)
			{
				this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 60 - 15, 4, 3, null);
			}
			this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 2);
		}
		short curSY1;
		short curSX1;
		if (selectedSlot == 3)
		{
			int slotCount = this.getRequirement(mode == 1 ? rows[this.selIndex][0] : this.game.player.state[14 + this.slotIndex] - 1, mode == 1 ? rows[this.selIndex][8] : this.game.player.charStats[this.slotIndex][8]);
			this.util.drawBox(graphics, GameUtil.screenWidth / 2 - 42 - 5, GameUtil.screenHeight / 2 - 36, 94, 72, 16777215, 16, 16, 0, 5, 3);
			curSY1 = (short)(GameUtil.screenHeight / 2 - 36 + 8 + 10);
			int noff;
            for (noff = 0; noff < slotCount; noff++)
        	{
            	if (slotCount == 3)
            	{
            		curSX1 = (short)(GameUtil.screenWidth / 2 - 42 + 14 + noff * 28);
            	}
            	else if (slotCount == 2)
            	{
            		curSX1 = (short)(GameUtil.screenWidth / 2 - 42 + 28 + noff * 28);
            	}
            	else
            	{
            		curSX1 = (short)(GameUtil.screenWidth / 2 - 42 + 42);
            	}
                this.util.drawImage(graphics, this.util.cursorImage, curSX1, curSY1, 8, 17, null);
                if ((mode == 0 ? this.game.player.charStats[this.slotIndex][noff + 5] : rows[this.selIndex][noff + 5]) > 0)
                {
                	byte gid1;
                	if (mode == 1)
                	{
                		gid1 = rows[this.selIndex][noff + 5];
                	}
                	else
                	{
                		gid1 = this.game.player.charStats[this.slotIndex][noff + 5];
                	}
                	this.util.drawImage(graphics, this.util.cursorImage, curSX1 - 7, curSY1 - 7, 9, (byte)(GameUtil.readEntry(this.util.textTable, gid1 + 103, 16, 0, null, false) - 1), null);
                }
                if ((mode == 0 ? this.game.player.charStats[this.slotIndex][5 + this.subIndex] : rows[this.selIndex][5 + this.subIndex]) > 0)
                {
                	String[] imsg = new String[]{""};
                	GameUtil.readEntry(this.util.textTable, (mode == 0 ? this.game.player.charStats[this.slotIndex][5 + this.subIndex] : rows[this.selIndex][5 + this.subIndex]) + this.game.player.itemIdBase + 6 - 1, 13, 0, imsg, false);
                	GameUtil.drawText(imsg[0], GameUtil.screenWidth / 2, curSY1 + 15, graphics, 5912108, 13669736, 17);
                }
                else
                {
                	GameUtil.drawText("\u65e0", GameUtil.screenWidth / 2, curSY1 + 15, graphics, 5912108, 13669736, 17);
                }
                if (noff == this.subIndex)
                {
                	blink = this.game.counters[0] / 2 % 3 + 1;
                	this.util.drawImage(graphics, this.util.cursorImage, curSX1 + blink, curSY1 + blink, 5, 2, null);
                }
        	}
            this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 42, GameUtil.screenHeight / 2 + 36, 3);
		}
		if (selectedSlot == 4)
		{
			this.util.drawBox(graphics, GameUtil.screenWidth / 2 - 42 - 5, GameUtil.screenHeight / 2 - 36, 94, 72, 16777215, 16, 16, 0, 5, 3);
			curSX1 = (short)(GameUtil.screenWidth / 2 - 42 + 42);
            curSY1 = (short)(GameUtil.screenHeight / 2 - 36 + 8 + 10);
            this.util.drawImage(graphics, this.util.cursorImage, curSX1, curSY1, 8, 17, null);
            if ((mode == 0 ? this.game.player.charStats[0][4] : rows[this.selIndex][4]) > 0)
            {
            	this.util.drawImage(graphics, this.util.cursorImage, curSX1 - 7, curSY1 - 7, 9, 25, null);
            	String[] result = new String[]{""};
				GameUtil.readEntry(this.util.textTable, (mode == 0 ? this.game.player.charStats[0][4] : rows[this.selIndex][4]) + this.game.player.itemIdBase + 24 - 1, 13, 0, result, false);
				GameUtil.drawText(result[0], GameUtil.screenWidth / 2, curSY1 + 15, graphics, 5912108, 13669736, 17);
            }
			else
			{
				GameUtil.drawText("\u65e0", GameUtil.screenWidth / 2, curSY1 + 15, graphics, 5912108, 13669736, 17);
			}
            blink = this.game.counters[0] / 2 % 3 + 1;
            this.util.drawImage(graphics, this.util.cursorImage, curSX1 + blink, curSY1 + blink, 5, 2, null);
			this.drawScrollArrows(graphics, GameUtil.screenWidth / 2 - 42, GameUtil.screenHeight / 2 + 36, 3);
		}
		int gid;
		if (selectedSlot == 5)
		{
        	this.util.drawBox(graphics, GameUtil.screenWidth / 2 - 64 - 5, GameUtil.screenHeight / 2 - 72, 138, 144, 16777215, 16, 16, 0, 5, 3);
			if (this.game.player.equipmentCount != 0)
        	{
				int curSY2;
        		for (int gidx = 0; gidx < this.game.player.equipmentCount; gidx++)
        		{
        			if (gidx <= 3)
        			{
        				int curSX2 = GameUtil.screenWidth / 2;               
        				curSY2 = GameUtil.screenHeight / 2 - 72 + 8 + gidx * 24;
        				String[] gres = new String[]{""};
        				GameUtil.readEntry(this.util.textTable, this.game.player.equipmentList[gidx + this.listScroll][0] + this.game.player.itemIdBase, 0, 0, gres, false);
        				GameUtil.drawText(new StringBuffer(String.valueOf(gres[0])).append("   ").append(this.game.player.equipmentList[gidx + this.listScroll][1]).toString(), curSX2, curSY2, graphics, 5912108, 13669736, 17);
        				if (gidx + this.listScroll == this.tabIndex)
        				{
        					gres = new String[]{""};
        					GameUtil.readEntry(this.util.textTable, this.game.player.equipmentList[gidx + this.listScroll][0] + this.game.player.itemIdBase, 13, 0, gres, false);
        					GameUtil.drawText(gres[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
			        		int ns = this.game.counters[0] / 2 % 3 + 1;
			            	this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 - 5 + ns, curSY2 + 10 + ns, 5, 2, null);
        				}
        			}
        		}
        		if (this.game.player.equipmentCount > 4)
        		{
        			if (this.tabIndex > 0)
        			{
        				this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
        			}
        			if (this.listScroll + this.tabIndex < this.game.player.equipmentCount)
        			{
        				this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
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
		if (selectedSlot == 6)
		{
        	this.util.drawBox(graphics, GameUtil.screenWidth / 2 - 64 - 5, GameUtil.screenHeight / 2 - 72, 138, 144, 16777215, 16, 16, 0, 5, 3);
			if (this.game.player.consumableCount != 0)
        	{
				int curSY3;
        		for (gid = 0; gid < this.game.player.consumableCount; gid++)
        		{
        			if (gid <= 3)
        			{
        				int curSX3 = GameUtil.screenWidth / 2;               
        				curSY3 = GameUtil.screenHeight / 2 - 72 + 8 + gid * 24;
        				String[] gres = new String[]{""};
        				GameUtil.readEntry(this.util.textTable, this.game.player.consumableList[gid + this.listScroll][0] + this.game.player.itemIdBase, 0, 0, gres, false);
        				GameUtil.drawText(new StringBuffer(String.valueOf(gres[0])).append("   ").append(this.game.player.consumableList[gid + this.listScroll][1]).toString(), curSX3, curSY3, graphics, 5912108, 13669736, 17);
        				if (gid + this.listScroll == this.tabIndex)
        				{
        					gres = new String[]{""};
        					GameUtil.readEntry(this.util.textTable, this.game.player.consumableList[gid + this.listScroll][0] + this.game.player.itemIdBase, 13, 0, gres, false);
        					GameUtil.drawText(gres[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
			        		int ns = this.game.counters[0] / 2 % 3 + 1;
			            	this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 - 5 + ns, curSY3 + 10 + ns, 5, 2, null);
        				}
        			}
        		}
        		if (this.game.player.consumableCount > 4)
        		{
        			if (this.tabIndex > 0)
        			{
        				this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2 + 72 - 15, 4, 2, null);
        			}
        			if (this.listScroll + this.tabIndex < this.game.player.consumableCount)
        			{
        				this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight / 2 + 72 - 15, 4, 3, null);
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
		if (selectedSlot == 7)
		{
        	this.util.drawBox(graphics, GameUtil.screenWidth / 2 - 64 - 5, GameUtil.screenHeight / 2 - 72, 138, 144, 16777215, 16, 16, 0, 5, 3);
			if (this.game.player.refinableCount != 0)
        	{
				int curSY2;
        		for (int gidx = 0; gidx < this.game.player.refinableCount; gidx++)
        		{
        			if (gidx <= 3)
        			{
        				int curSX2 = GameUtil.screenWidth / 2;               
        				curSY2 = GameUtil.screenHeight / 2 - 72 + 8 + gidx * 24;
        				String[] gres = new String[]{""};
        				GameUtil.readEntry(this.util.textTable, this.game.player.refinableList[gidx + this.listScroll][0] + this.game.player.itemIdBase, 0, 0, gres, false);
        				GameUtil.drawText(new StringBuffer(String.valueOf(gres[0])).append("   ").append(this.game.player.refinableList[gidx + this.listScroll][1]).toString(), curSX2, curSY2, graphics, 5912108, 13669736, 17);
        				if (gidx + this.listScroll == this.tabIndex)
        				{
        					gres = new String[]{""};
        					GameUtil.readEntry(this.util.textTable, this.game.player.refinableList[gidx + this.listScroll][0] + this.game.player.itemIdBase, 13, 0, gres, false);
        					GameUtil.drawText(gres[0], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 72 - 35, graphics, 5912108, 13669736, 17);
			        		int ns = this.game.counters[0] / 2 % 3 + 1;
			            	this.util.drawImage(graphics, this.util.cursorImage, GameUtil.screenWidth / 2 - 5 + ns, curSY2 + 10 + ns, 5, 2, null);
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
		short[] arrCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 22);
        this.util.drawImage(graphics, this.util.cursorImage, arrCoord[0] - 10, arrCoord[1], 5, 0, null);
        arrCoord = this.util.layoutPosition(null, this.util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 28);
        this.util.drawImage(graphics, this.util.cursorImage, arrCoord[0] - 5, arrCoord[1], 5, 1, null);
	}
	
	final void onSizeChanged(int keyCode, int n)
	{
		int curIndex;
        switch (keyCode)
        {
        	case -7: 
        		this.critDelta = 0;
        		this.hitDelta = 0;
        		this.defenseDelta = 0;
        		this.attackDelta = 0;
        		switch (selectedSlot)
                {
                	case 0:
                		MenuScreen.resumed = false;
                		this.selIndex = 0;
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
        		this.util.flush();
                break;
        	case -6: 
            case -5: 
            case 53: 
            	this.critDelta = 0;
            	this.hitDelta = 0;
            	this.defenseDelta = 0;
            	this.attackDelta = 0;
		        if (selectedSlot == 0)
		        {
		        	if (mode == 0 && this.game.player.state[14 + this.slotIndex] > 0)
		            {
		        		this.buildOptions(this.slotIndex);
		        		selectedSlot = 1;
		            }
		        	if (mode == 1 && rows != null && this.selIndex < rows.length)
		        	{
		        		this.buildOptions(this.selIndex);
		        		selectedSlot = 1;
		        	}
		        }
		        else if (selectedSlot == 1)
	            {
		        	short itype = this.tabIndex;
		        	ItemMenu2 menu = this;
		        	switch (this.buffer[itype])
	                {
		        		case 0: 
		        			String[] mstr = new String[]{""};
		                	GameUtil.readEntry(menu.game.engine.textTable, menu.rows[menu.selIndex][0], 0, 0, mstr, false);
		                	if (!menu.game.player.silent)
		                	{
		                		TextDialog.getInstance(menu.game).showWithImages(new StringBuffer(String.valueOf(menu.game.messages[102])).append(mstr[0]).toString(), null, 2);
		                	}
		                	if (menu.rows[menu.selIndex][3] < 3)
		                	{
		                		menu.applyItemEffect(menu.game.player.charStats[0][0] - 1, menu.rows[menu.selIndex][3], -1);
		                		menu.util.setStates(9, menu.rows[menu.selIndex][0] + 9);
		                		menu.toggleEquip(menu.game.player.charStats[0], 1, 0);
		                		menu.toggleEquip(menu.rows[menu.selIndex], 0, 0);
		                		menu.applyItemEffect(menu.game.player.charStats[0][0] - 1, menu.game.player.charStats[0][3], 1);
		                	}
		                	else
		                	{
		                		menu.applyItemEffect(menu.game.player.charStats[menu.rows[menu.selIndex][3] - 2][0] - 1, menu.rows[menu.selIndex][3], -1);
		                		menu.toggleEquip(menu.game.player.charStats[menu.rows[menu.selIndex][3] - 2], 1, menu.rows[menu.selIndex][3] - 2);
		                		byte[] saved = new byte[4];
			                	saved[0] = menu.rows[menu.selIndex][0];
			                	saved[1] = menu.rows[menu.selIndex][1];
			                	saved[2] = menu.rows[menu.selIndex][2];
			                	saved[3] = menu.rows[menu.selIndex][3];
		                		menu.toggleEquip(menu.rows[menu.selIndex], 0, menu.rows[menu.selIndex][3] - 2);
		                		menu.applyItemEffect(saved[0], saved[3], 1);
		                	}
		                	menu.selectedSlot = 0;
		                	menu.tabIndex = 0;
		                	menu.clearFlags();
		                	break;
		        		case 2:
		        			menu.game.player.usePotion(menu.rows[menu.selIndex][0]);
		        			menu.removeItem(menu.rows[menu.selIndex][0], menu.rows[menu.selIndex][3], -1, menu.rows[menu.selIndex][1]);
		                	if (menu.rows[menu.selIndex][2] <= 1)
		                	{
		                		if (menu.rows[menu.selIndex][0] == menu.game.player.shortcuts[4])
		                		{
		                			menu.game.player.shortcuts[4] = 0;
		                		}
		                		if (menu.rows[menu.selIndex][0] == menu.game.player.shortcuts[5])
		                		{
		                			menu.game.player.shortcuts[5] = 3;
		                		}
		                	}
		        			menu.buildRows(2);
		                	menu.selectedSlot = 0;
		                	menu.tabIndex = 0;
		                	menu.clearFlags();
		                	break;
		        		case 3:
	                		if (menu.rows[menu.selIndex][0] < 3)
	                		{
	                			menu.game.player.shortcuts[4] = menu.rows[menu.selIndex][0];
	                		}
	                		else
	                		{
	                			menu.game.player.shortcuts[5] = menu.rows[menu.selIndex][0];
	                		}
	                		menu.selectedSlot = 0;
	                		menu.tabIndex = 0;
	                		menu.clearFlags();
	                		break;
		        		case 9: 
		        			if (menu.rows[menu.selIndex][0] != 0 && menu.rows[menu.selIndex][0] != 1 && (menu.rows[menu.selIndex][0] < 20 || menu.rows[menu.selIndex][0] > 23) && (menu.rows[menu.selIndex][0] < 56 || menu.rows[menu.selIndex][0] > 59))
		        			{
		        				if (TextDialog.getInstance(menu.game).showConfirm(menu.game.messages[91], 0))
		                    	{
		        					menu.removeItem(menu.rows[menu.selIndex][0], menu.rows[menu.selIndex][3], -menu.rows[menu.selIndex][2], menu.rows[menu.selIndex][1]);
		                    		if (menu.rows[menu.selIndex][0] == menu.game.player.shortcuts[4])
			                		{
			                			menu.game.player.shortcuts[4] = 0;
			                		}
			                		if (menu.rows[menu.selIndex][0] == menu.game.player.shortcuts[5])
			                		{
			                			menu.game.player.shortcuts[5] = 3;
			                		}
		        					menu.buildRows(2);
		        					menu.selectedSlot = 0;
		        					menu.tabIndex = 0;
		        					menu.clearFlags();
		        				}
		        			}
		        			else
		                	{
		        				TextDialog.getInstance(menu.game).showWithImages("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03", null, 2);
		                	}
		                	break;
		        		case 8: 
		        			menu.listScroll = 0;
		        			menu.selectedSlot = 2;
		        			menu.tabIndex = 0;
		        			menu.clearFlags();
		        			break;
		        			case 5: 
		        				menu.selectedSlot = 3;
		        			menu.tabIndex = 0;
		        			menu.clearFlags();
		        			break;
		        			case 4: 
		        				menu.selectedSlot = 4;
		        			menu.tabIndex = 0;
		        			menu.clearFlags();
		        			break;
		        			case 6: 
		        				byte im;
		        			if (mode == 0)
		        			{
		        				im = menu.game.player.charStats[menu.slotIndex][8];
		        			}
		        			else
		        			{
		        				im = menu.rows[menu.selIndex][8];
		        			}
		        			if (im == 10)
		        			{
		        				TextDialog.getInstance(menu.game).showWithImages("\u7cbe\u70bc\u5df2\u8fbe\u6700\u9ad8\u7ea7", null, 2);
                        		break;
		        			}
		        			menu.listScroll = 0;
		        			menu.game.player.refinableCount = menu.countRefinables();
		        			menu.selectedSlot = 7;
		        			menu.tabIndex = 0;
		        			menu.clearFlags();
		        			break;
		        			case 7:
		                	if (menu.rows[menu.selIndex][2] >= 10)
		                	{
		                		curIndex = menu.rows[menu.selIndex][0] + menu.game.player.itemIdBase + 3;
		                    	if (menu.game.player.bianshen[curIndex - menu.game.player.itemIdBase][2] != 99)
		                        {
		                    		if (menu.game.player.addSkill(curIndex, 6, 1, true))
		                        	{
		                    			menu.removeItem(menu.rows[menu.selIndex][0], menu.rows[menu.selIndex][3], -10, menu.rows[menu.selIndex][1]);
		                    			menu.buildRows(2);
		                        	}
		                        }
		                    	else
		                    	{
		                    		TextDialog.getInstance(menu.game).showWithImages("\u7269\u54c1\u4e0a\u9650", null, 2);
		                        }
		                	}
		                	else
		                	{
		                		TextDialog.getInstance(menu.game).showWithImages("\u6570\u91cf\u4e0d\u591f", null, 2);
		                	}
		                	menu.selectedSlot = 0;
		                	menu.tabIndex = 0;
		                	menu.clearFlags();
		                	break;
	                }
	            }
		        else if (selectedSlot == 3)
                {
		        	this.listScroll = 0;
		        	this.game.player.equipmentCount = this.countEquipment();
		        	if (this.game.player.equipmentCount > 0)
		        	{
		        		this.game.player.equipmentList = new byte[this.game.player.equipmentCount][3];
		        		byte eidx = 0;
		        		for (int look = 0; look < this.rows.length; look++)
		        		{
		        			if (this.rows[look][3] == 10)
		        			{
		        				this.game.player.equipmentList[eidx][0] = this.rows[look][0];
		        				this.game.player.equipmentList[eidx][1] = this.rows[look][2];
		        				this.game.player.equipmentList[eidx][2] = (byte)look;
		        				eidx++;
		        			}
		        		}
		        	}
		        	selectedSlot = 5;
                }
		        else if (selectedSlot == 4)
	            {
		        	this.listScroll = 0;
		        	this.game.player.consumableCount = this.countConsumables();
		        	if (this.game.player.consumableCount > 0)
		        	{
		        		this.game.player.consumableList = new byte[this.game.player.consumableCount][3];
		        		byte eidx = 0;
		        		for (int look = 0; look < this.rows.length; look++)
		        		{
		        			if (this.rows[look][3] == 11)
		        			{
		        				this.game.player.consumableList[eidx][0] = this.rows[look][0];
		        				this.game.player.consumableList[eidx][1] = this.rows[look][2];
		        				this.game.player.consumableList[eidx][2] = (byte)look;
		        				eidx++;
		        			}
		        		}
		        	}
		        	selectedSlot = 6;
	            }
		        else if (selectedSlot == 5)
		        {
		        	if (this.game.player.equipmentCount > 0)
		        	{
		        		this.setGemSlot(this.selIndex, GameUtil.readEntry(this.util.textTable, this.game.player.equipmentList[this.tabIndex][0] + this.game.player.itemIdBase, 2, 0, null, false));
		        		this.tabIndex = 0;
		        		selectedSlot = 3;
		        	}
		        }
		        else if (selectedSlot == 6)
		        {
		        	if (this.game.player.consumableCount > 0)
		        	{
		        		this.setRefineLevel(this.selIndex, GameUtil.readEntry(this.util.textTable, this.game.player.consumableList[this.tabIndex][0] + this.game.player.itemIdBase, 2, 0, null, false));
		        		this.tabIndex = 0;
		        		selectedSlot = 4;
		        	}
		        }
		        else if (selectedSlot == 7)
		        {
		        	if (this.game.player.refinableCount > 0)
		            {
		        		this.applyRefine(this.selIndex, GameUtil.readEntry(this.util.textTable, this.game.player.refinableList[this.tabIndex][0] + this.game.player.itemIdBase, 2, 0, null, false));
		            	this.tabIndex = 0;
		        		selectedSlot = 0;
		            }
		        }
		        this.util.flush();
		        return;
		    case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 50: 
            case 52: 
            case 54: 
            case 56: 
            	this.critDelta = 0;
            	this.hitDelta = 0;
            	this.defenseDelta = 0;
            	this.attackDelta = 0;
		    	if (selectedSlot == 0)
		        {
		    		switch (mode)
		            {
		            	case 0: 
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
		                    this.selIndex = 0;
		            		break;
		            	case 1: 
		            		if (this.selIndex < this.counters[0] && (keyCode == -1 || keyCode == 50))
		                    {
		            			mode = 0;
		                        this.slotIndex = 5;
		                        this.selIndex = 0;
		                    }
				    		else
				    		{
				    			int rowCount = this.cursorIndex / this.counters[0] + (this.cursorIndex % this.counters[0] + (this.counters[0] - 1)) / this.counters[0];
				    			this.selIndex = (short)ItemMenu.moveCursor(this.selIndex, rowCount, this.counters[0], this.cursorIndex - 1, keyCode);
				    		}
            				break;
		            }
		        }
		        else if (selectedSlot == 1)
	            {
		        	this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.buffer.length, keyCode, 2);
	            }
		        else if (selectedSlot == 2)
                {
		        	int v2 = 110 / GameUtil.lineHeight;
		        	if (this.lines.length > v2)
		        	{
		        		this.listScroll = GameUtil.wrapIndex(this.listScroll, this.lines.length - v2 + 1, keyCode, 2);
		        	}
                }
		        else if (selectedSlot == 3)
		        {
		        	byte slotCount = this.getRequirement(mode == 1 ? this.rows[this.selIndex][0] : this.game.player.state[14 + this.slotIndex] - 1, mode == 1 ? this.rows[this.selIndex][8] : this.game.player.charStats[this.slotIndex][8]);
		        	this.subIndex = (byte)GameUtil.wrapIndex(this.subIndex, slotCount, keyCode, 1);
		        }
		        else if (selectedSlot == 5)
		        {
		        	if (this.game.player.equipmentCount > 0)
		        	{
		        		this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.game.player.equipmentCount, keyCode, 2);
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
		        	if (this.game.player.consumableCount > 0)
		        	{
		        		this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.game.player.consumableCount, keyCode, 2);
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
		        	if (this.game.player.refinableCount > 0)
		        	{
		        		this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex, this.game.player.refinableCount, keyCode, 2);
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
		        this.util.flush();
         		return;
        }
	}
	
	// Compares the given bag item with the one currently worn in its slot and stores the stat differences.
	private void computeStats(byte[] item)
	{
		this.critDelta = 0;
		this.hitDelta = 0;
        this.defenseDelta = 0;
        this.attackDelta = 0;
        short curAttack = 0;
        short curDefense = 0;
        short curHit = 0;
        short curStatA = 0;
        short curStatB = 0;
        short curStatC = 0;
        short curCrit = 0;
        short newAttack = 0;
        short newDefense = 0;
        short newStatA = 0;
        short newStatB = 0;
        short newStatC = 0;
        short newCrit = 0;
        int add = 0;
        short newHit;
        short stat;
        byte amask;
        byte asta;
        byte gmask;
        byte gsta;
        if (item[3] > 2 && item[3] < 7)
        {
        	switch (item[3])
        	{
        		case 3: 
        			if (this.game.getItemLevel((short)(item[0] + 1)) > 0 && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[16]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[17]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[18]))
        			{
        				add = 25;
        			}
		        	break;
		        case 4: 
		        	if (this.game.getItemLevel((short)(item[0] + 1)) > 0  && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[15]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[17]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[18]))
		        	{
		        		add = 25;
		        	}
		        	break;
		        case 5: 
		        	if (this.game.getItemLevel((short)(item[0] + 1)) > 0 && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[15]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[16]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[18]))
		        	{
		        		add = 25;
		        	}
		        	break;
		        case 6: 
		        	if (this.game.getItemLevel((short)(item[0] + 1)) > 0 && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[15]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[16]) && this.game.getItemLevel((short)(item[0] + 1)) == this.game.getItemLevel((short)this.game.player.state[17]))
		        	{
		        		add = 25;
		        	}
		        	break;
        	}
        	amask = (byte)GameUtil.readEntry(this.game.engine.textTable, item[0], 2, 0, null, false);
        	newHit = (short)GameUtil.readEntry(this.game.engine.textTable, item[0], 7, 0, null, false);
        	if (item[8] > 0)
        	{
        		newHit += bonusC[item[8] - 1];
        	}
        	asta = 0;
        	if (amask > 0)
        	{
        		for (int aix = 0; aix < 5; aix++)
        		{
        			if ((amask >> aix & 1) == 1)
        			{
        				stat = (short)GameUtil.readEntry(this.game.engine.textTable, item[0], asta + 3, 0, null, false);
        				switch (aix)
        				{
        					case 0:
        						newAttack += stat;
        						break;
        					case 2:
        						newStatA += stat;
        						newAttack += stat << 1;
        						break;
        					case 3:
        						newStatB += stat;
        						break;
        					case 4:
        						newStatC += stat;
        						newAttack += stat * 10;
        						break;
        				}
	        			asta++;
        			}
        		}
        	}
        	for (int gix = 1; gix < 5; gix++)
		    {
    			if (add > 0)
    			{
    				if (item[3] - 2 == gix)
    		    	{
    			    	gmask = (byte)GameUtil.readEntry(this.game.engine.textTable, item[0], 8, 0, null, false);
    		    	}
    		    	else
    		    	{
   		    			gmask = (byte)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[gix + 14] - 1, 8, 0, null, false);
    		    	}
    		    	if (gmask > 0 && add > 0)
    		    	{
    		    		gsta = 0;
    		        	for (int gix1 = 0; gix1 < 8; gix1++)
    		            {
   		                	if ((gmask >> gix1 & 1) == 1)
   		                	{
   		                		if (item[3] - 2 == gix)
   		                    	{
			                		stat = (short)GameUtil.readEntry(this.game.engine.textTable, item[0], gsta + 9, 0, null, false);
			                    }
   		                    	else
   		                    	{
   		                    		stat = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[gix + 14] - 1, gsta + 9, 0, null, false);
   		                        }
   		                    	switch (gix1)
   		        				{
   		        					case 0:
   		        						newCrit += stat;
   		        						break;
   		        				}
   		                    	gsta++;
   		                	}
   		                }
    		    	}
    			}
		    }
        	int base = 0;
        	if (this.game.player.state[15] != 0 && this.game.getItemLevel((short)this.game.player.state[15]) > 0 && this.game.getItemLevel((short)this.game.player.state[15]) == this.game.getItemLevel((short)this.game.player.state[16]) && this.game.getItemLevel((short)this.game.player.state[15]) == this.game.getItemLevel((short)this.game.player.state[17]) && this.game.getItemLevel((short)this.game.player.state[15]) == this.game.getItemLevel((short)this.game.player.state[18]))
        	{
        		base = 25;
        	}
        	amask = (byte)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + item[3]] - 1, 2, 0, null, false);
        	curHit = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + item[3]] - 1, 7, 0, null, false);
        	if (this.game.player.charStats[item[3] - 2][8] > 0)
        	{
        		curHit += bonusC[this.game.player.charStats[item[3] - 2][8] - 1];
        	}
        	asta = 0;
        	if (amask > 0)
        	{
        		for (int aix = 0; aix < 5; aix++)
        		{
        			if ((amask >> aix & 1) == 1)
        			{
        				stat = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + item[3]] - 1, asta + 3, 0, null, false);
        				switch (aix)
        				{
        					case 0:
        						curAttack += stat;
        						break;
        					case 2:
        						curStatA += stat;
        						curAttack += stat << 1;
        						break;
        					case 3:
        						curStatB += stat;
        						break;
        					case 4:
        						curStatC += stat;
        						curAttack += stat * 10;
        						break;
        				}
	        			asta++;
        			}
        		}
        	}
        	for (int gix = 1; gix < 5; gix++)
		    {
    			if (base > 0 && (gmask = (byte)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[gix + 14] - 1, 8, 0, null, false)) > 0 && base > 0)
    			{
    		    	gsta = 0;
    		        for (int gix1 = 0; gix1 < 8; gix1++)
    		        {
   		                if ((gmask >> gix1 & 1) == 1)
   		                {
   		                	stat = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[gix + 14] - 1, gsta + 9, 0, null, false);
   		       				switch (gix1)
   		        			{
   		        				case 0:
   		        					curCrit += stat;
   		        					break;
   		        			}
   		                    gsta++;
   		                }
   		            }
    			}
		    }
        }
        else
        {
        	newDefense = (short)GameUtil.readEntry(this.game.engine.textTable, item[0], 6, 0, null, false);
        	if (item[3] <= 2 && item[8] > 0)
        	{
        		if (GameUtil.readEntry(this.util.textTable, item[0], 15, 0, null, false) <= 4)
        		{
        			newDefense += bonusA[item[8] - 1];
        		}
        		else
        		{
        			newDefense += bonusB[item[8] - 1];
        		}
        	}
        	newHit = (short)GameUtil.readEntry(this.game.engine.textTable, item[0], 7, 0, null, false);
        	amask = (byte)GameUtil.readEntry(this.game.engine.textTable, item[0], 2, 0, null, false);
        	asta = 0;
        	if (amask > 0)
        	{
        		for (int aix = 0; aix < 5; aix++)
        		{
        			if ((amask >> aix & 1) == 1)
        			{
        				stat = (short)GameUtil.readEntry(this.game.engine.textTable, item[0], asta + 3, 0, null, false);
        				switch (aix)
        				{
        					case 0:
        						newAttack += stat;
        						break;
        					case 2:
        						newStatA += stat;
        						newAttack += stat << 1;
        						break;
        					case 3:
        						newStatB += stat;
        						break;
        					case 4:
        						newStatC += stat;
        						newAttack += stat * 10;
        						break;
        				}
	        			asta++;
        			}
        		}
        	}
        	if ((gmask = (byte)GameUtil.readEntry(this.game.engine.textTable, item[0], 8, 0, null, false)) > 0)
        	{
        		gsta = 0;
            	for (int gix1 = 0; gix1 < 8; gix1++)
                {
               		if ((gmask >> gix1 & 1) == 1)
               		{
               			stat = (short)GameUtil.readEntry(this.game.engine.textTable, item[0], gsta + 9, 0, null, false);
						switch (gix1)
        				{
        					case 0:
        						newCrit += stat;
        						break;
        				}
	                	gsta++;
	            	}
	            }
        	}
        	int hoff = 0;
			if (item[4] % 3 == 0 && item[4] > 0 && item[3] != 7)
    		{
			    hoff = (item[4] / 3 + 1) * 5;
    		}
        	newCrit += hoff;
        	if (this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1 >= 0)
        	{
        		curDefense = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1, 6, 0, null, false);
	        	if (item[3] <= 2 && this.game.player.charStats[0][8] > 0)
	        	{
	        		if (GameUtil.readEntry(this.util.textTable, this.game.player.state[14] - 1, 15, 0, null, false) <= 4)
	        		{
	        			curDefense += bonusA[this.game.player.charStats[0][8] - 1];
	        		}
	        		else
	        		{
	        			curDefense += bonusB[this.game.player.charStats[0][8] - 1];
	        		}
	        	}
	        	curHit = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1, 7, 0, null, false);
	        	amask = (byte)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1, 2, 0, null, false);
	        	asta = 0;
	        	if (amask > 0)
	        	{
	            	for (int aix = 0; aix < 5; aix++)
	            	{
	            		if ((amask >> aix & 1) == 1)
	            		{
	            			stat = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1, asta + 3, 0, null, false);
	            			switch (aix)
	        				{
	        					case 0:
	        						curAttack += stat;
	        						break;
	        					case 2:
	        						curStatA += stat;
	        						curAttack += stat << 1;
	        						break;
	        					case 3:
	        						curStatB += stat;
	        						break;
	        					case 4:
	        						curStatC += stat;
	        						curAttack += stat * 10;
	        						break;
	        				}
		        			asta++;
	            		}
	            	}
	        	}
	        	if ((gmask = (byte)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1, 8, 0, null, false)) > 0)
	        	{
	        		gsta = 0;
	            	for (int gix1 = 0; gix1 < 8; gix1++)
	                {
	               		if ((gmask >> gix1 & 1) == 1)
	               		{
	               			stat = (short)GameUtil.readEntry(this.game.engine.textTable, this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1, gsta + 9, 0, null, false);
							switch (gix1)
	        				{
	        					case 0:
	        						curCrit += stat;
	        						break;
	        				}
		                	gsta++;
	            		}
	            	}
	        	}
        	}
        	int off = 0;
			if (this.game.player.charStats[0][4] % 3 == 0 && this.game.player.charStats[0][4] > 0 && item[3] != 7)
    		{
			    off = (this.game.player.charStats[0][4] / 3 + 1) * 5;
    		}
        	curCrit += off;
        }
        byte gemCount;
        byte gem;
        byte gemStat;
        if (this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1 >= 0 && (gemCount = this.getRequirement(this.game.player.state[12 + (item[3] > 1 ? (int)item[3] : 2)] - 1, this.game.player.charStats[item[3] > 1 ? item[3] - 2 : 0][8])) > 0)
        {
        	for (int gi = 0; gi < gemCount; gi++)
        	{
        		if ((gem = this.game.player.charStats[(item[3] > 1 ? (int)item[3] : 2) - 2][gi + 5]) > 0)
        		{
        			for (int si = 0; si < 4; si++)
                    {
	        			if ((gemStat = (byte)GameUtil.readEntry(this.game.engine.textTable, gem + this.game.player.itemIdBase + 6 - 1, si + 3, 0, null, false)) != 0)
            			{
            				switch (si)
            				{
            					case 0: 
            						curStatA += gemStat;
            						curAttack += gemStat << 1;
            						break;
            					case 1: 
            						curStatB += gemStat;
            						break;
            					case 2: 
            						curStatC += gemStat;
            						curAttack += gemStat * 10;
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
        if ((gemCount = this.getRequirement(item[0], item[8])) > 0)
        {
          	 for (int gi = 0; gi < gemCount; gi++)
             {
          		 if ((gem = item[gi + 5]) > 0)
          		 {
          			 for (int si = 0; si < 4; si++)
                     {
     	        			if ((gemStat = (byte)GameUtil.readEntry(this.game.engine.textTable, gem + this.game.player.itemIdBase + 6 - 1, si + 3, 0, null, false)) != 0)
                			{
                				switch (si)
                				{
                					case 0: 
                						newStatA += gemStat;
                						newAttack += gemStat << 1;
                						break;
                					case 1: 
                						newStatB += gemStat;
                						break;
                					case 2: 
                						newStatC += gemStat;
                						newAttack += gemStat * 10;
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
        this.attackDelta = newAttack - curAttack;
        this.defenseDelta = newDefense - curDefense + (this.game.player.attributes[7] + newStatA - curStatA) / 2 - this.game.player.attributes[7] / 2;
        this.hitDelta = newHit - curHit + (this.game.player.attributes[8] + newStatB - curStatB) / 2 - this.game.player.attributes[8] / 2 + newStatC - curStatC;
        this.critDelta = newCrit - curCrit + (this.game.player.attributes[8] + newStatB - curStatB) / 20 - this.game.player.attributes[8] / 20;
	}
	
	private String getItemName(int rid)
	{
		String[] imsg = new String[]{""};
		if (mode == 0)
        {        	
			if (this.game.player.state[rid + 14] > 0)
            {
				GameUtil.readEntry(this.util.textTable, this.game.player.state[rid + 14] - 1, 0, 0, imsg, false);      	
            }
        }
        else if (mode == 1)
        {
        	if (this.rows != null && rid < this.rows.length)
        	{
        		if (this.rows[rid][3] >= 13)
        			GameUtil.readEntry(this.util.consumables, this.rows[rid][1] - this.game.player.idOffsetA, 0, 0, imsg, false);
        		else if (this.rows[rid][3] >= 8)
        			GameUtil.readEntry(this.util.textTable, this.rows[rid][1] + this.game.player.itemIdBase, 0, 0, imsg, false);
                else
                	GameUtil.readEntry(this.util.textTable, this.rows[rid][0], 0, 0, imsg, false);
        	}
        }
		return imsg[0];
	}
	
	private String getItemDesc(int rid)
	{
		String[] imsg = new String[]{""};
		if (mode == 0)
        {        	
			if (this.game.player.state[rid + 14] > 0)
            {
				GameUtil.readEntry(this.util.textTable, this.game.player.state[rid + 14] - 1, 13, 0, imsg, false);      	
            }
        }
        else if (mode == 1)
        {
        	if (this.rows != null && rid < this.rows.length)
        	{
        		if (this.rows[rid][3] >= 13)
        			GameUtil.readEntry(this.util.consumables, this.rows[rid][1] - this.game.player.idOffsetA, 5, 0, imsg, false);
        		else if (this.rows[rid][3] >= 8)
        			GameUtil.readEntry(this.util.textTable, this.rows[rid][1] + this.game.player.itemIdBase, 13, 0, imsg, false);
                else
                	GameUtil.readEntry(this.util.textTable, this.rows[rid][0], 13, 0, imsg, false);
        	}
        }
		return imsg[0];
	}
	
	private void buildOptions(int index)
	{
		byte size = 0;
		if (mode == 0)
        {        	
			if (this.game.player.state[index + 14] > 0)
            {
				this.flags[8] = 1;
				if (index != 5)
				{
					this.flags[6] = 1;
				}
				if (this.getRequirement(this.game.player.state[index + 14] - 1, this.game.player.charStats[this.slotIndex][8]) > 0)
				{
					this.flags[5] = 1;
				}
				if (index == 0)
				{
					this.flags[4] = 1;
				}
            }
        }
        else if (mode == 1)
        {
        	if (this.rows != null && index < this.rows.length)
        	{
        		this.flags[8] = 1;
    			if (this.rows[index][3] >= 10)
            	{
    				if (this.rows[index][3] == 12 && (this.rows[index][0] + this.game.player.itemIdBase >= 128 && this.rows[index][0] + this.game.player.itemIdBase <= 130))
	            	{
						this.flags[7] = 1;
	            	}
            	}
	            else if (this.rows[index][3] >= 8)
            	{
	            	this.flags[2] = 1;
					this.flags[3] = 1;
            	}
            	else
            	{
            		this.flags[0] = 1;
                	if (this.rows[index][3] != 7)
                	{
                		this.flags[6] = 1;
                	}
                	if (this.getRequirement(this.rows[index][0], this.rows[index][8]) > 0)
					{
						this.flags[5] = 1;
					}
					if (this.rows[index][3] == 1 || this.rows[index][3] == 2)
					{
						this.flags[4] = 1;
					}
            	}
            	this.flags[9] = 1;
        	}
        }
		for (int i = 0; i < this.flags.length; i++)
        {
            if (this.flags[i] == 1)
            {
                ++size;
            }
        }
        this.buffer = new byte[size];
        byte count = 0;
        for (int i = 0; i < this.flags.length; i++)
        {
            if (this.flags[i] == 1)
            {
            	this.buffer[count] = (byte)i;
                ++count;
            }
        }
	}
	
	private byte countConsumables()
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
	
	private byte countEquipment()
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
	
	private byte countRefinables()
	{
		if (this.rows == null)
        {
            return 0;
        }
        byte count = 0;
        int type;
        if (mode == 0)
        {
        	if (this.slotIndex == 0)
        	{
        		if (GameUtil.readEntry(this.util.textTable, this.game.player.state[14] - 1, 15, 0, null, false) <= 4)
        		{
        			type = 1;
        		}
        		else
        		{
        			type = 2;
        		}
        	}
        	else
        	{
        		type = 3;
        	}
        }
        else
        {
	        if (this.rows[this.selIndex][3] <= 2)
	    	{
	        	if (GameUtil.readEntry(this.util.textTable, this.rows[this.selIndex][0], 15, 0, null, false) <= 4)
	    		{
	    			type = 1;
	    		}
	    		else
	    		{
	    			type = 2;
	    		}
	    	}
	        else
	        {
	        	type = 3;
	        }
        }
        int tl;
        for (int i = 0; i < this.rows.length; i++)
        {
            if (this.rows[i][3] == 12)
            {
            	tl = -1;
            	switch (GameUtil.readEntry(this.util.textTable, this.rows[i][0] + this.game.player.itemIdBase, 2, 0, null, false))
            	{
            		case 1:
            			tl = 1;
            			break;
            		case 2:
            			tl = 2;
                    	break;
            		case 3:
            			tl = 3;
                    	break;
            		case 4:
            			tl = 4;
                		break;
            	}
            	if (tl == 4 || tl == type)
            	{
            		++count;
            	}
            }
        }
        if (count > 0)
        {
            this.game.player.refinableList = new byte[count][3];
            byte eidx = 0;
            for (int look = 0; look < this.rows.length; look++)
    		{
    			if (this.rows[look][3] == 12 && (GameUtil.readEntry(this.util.textTable, this.rows[look][0] + this.game.player.itemIdBase, 2, 0, null, false) == 4 || GameUtil.readEntry(this.util.textTable, this.rows[look][0] + this.game.player.itemIdBase, 2, 0, null, false) == type))
    			{
    				this.game.player.refinableList[eidx][0] = this.rows[look][0];
    				this.game.player.refinableList[eidx][1] = this.rows[look][2];
    				this.game.player.refinableList[eidx][2] = (byte)look;
    				eidx++;
    			}
    		}
        }
        return count;
	}
	
	private void setRefineLevel(int index, int index1)
	{
		if (mode == 0)
        {
			this.game.player.charStats[0][4] = (byte)index1;
        }
        else if (mode == 1)
        {
        	this.rows[index][4] = (byte)index1;
        	for (int a = 0; a < this.game.player.items.size(); a++)
            {
            	if (index == a)
            	{
            		byte[] key = (byte[])this.game.player.items.elementAt(a);
            		key[4] = (byte)index1;
            	}
            }
        }
		this.removeItem(this.rows[this.game.player.consumableList[this.tabIndex][2]][0], this.rows[this.game.player.consumableList[this.tabIndex][2]][3], -1, this.rows[this.game.player.consumableList[this.tabIndex][2]][1]);
		this.buildRows(2);
	}
	
	private void setGemSlot(int index, int index1)
	{
		byte stat;
		if (mode == 0)
        {
			if (this.game.player.charStats[this.slotIndex][5 + this.subIndex] > 0)
			{
				for (int aix = 0; aix < 4; aix++)
				{
					if ((stat = (byte)GameUtil.readEntry(this.game.engine.textTable, this.game.player.charStats[this.slotIndex][5 + this.subIndex] + this.game.player.itemIdBase + 6 - 1, aix + 3, 0, null, false)) != 0)
					{
						if (aix < 3)
						{
							this.game.player.attributes[aix + 7] -= stat;
							if (aix == 0)
							{
								this.game.player.hitPoints[1] -= stat << 1;
							}
							if (aix == 2)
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
			this.game.player.charStats[this.slotIndex][5 + this.subIndex] = (byte)index1;
        	for (int aix = 0; aix < 4; aix++)
        	{
        		if ((stat = (byte)GameUtil.readEntry(this.game.engine.textTable, this.game.player.charStats[this.slotIndex][5 + this.subIndex] + this.game.player.itemIdBase + 6 - 1, aix + 3, 0, null, false)) != 0)
				{
					if (aix < 3)
					{
						this.game.player.attributes[aix + 7] += stat;
						if (aix == 0)
						{
							this.game.player.hitPoints[1] += stat << 1;
						}
						if (aix == 2)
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
        	this.rows[index][5 + this.subIndex] = (byte)index1;
        	for (int a = 0; a < this.game.player.items.size(); a++)
            {
            	if (index == a)
            	{
            		byte[] key = (byte[])this.game.player.items.elementAt(a);
            		key[5 + this.subIndex] = (byte)index1;
            	}
            }
        }
		this.removeItem(this.rows[this.game.player.equipmentList[this.tabIndex][2]][0], this.rows[this.game.player.equipmentList[this.tabIndex][2]][3], -1, this.rows[this.game.player.equipmentList[this.tabIndex][2]][1]);
		this.buildRows(2);
	}
	
	private void applyRefine(int index, int index1)
	{
		int prob;
		int ret = 0;
		if (index1 == 4)
		{
			ret = 1;
		}
		else
		{
			prob = this.game.randomInt(100);
			byte level;
			if (mode == 0)
            {
				level = this.game.player.charStats[this.slotIndex][8];
            }
            else
            {
            	level = this.rows[index][8];
            }
			if (index1 == 1)
			{
				if (prob < this.refineRateLow[level])
				{
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			}
			else if (index1 == 2)
			{
				if (prob < this.refineRateMid[level])
				{
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			}
			else if (index1 == 3)
			{
				if (prob < this.refineRateHigh[level])
				{
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			}
		}
		if (mode == 0)
        {
			this.game.player.charStats[this.slotIndex][8] += ret;
			if (this.slotIndex == 0 && ret == 1)
			{
				if (GameUtil.readEntry(this.util.textTable, this.game.player.state[14] - 1, 15, 0, null, false) <= 4)
				{
					this.game.player.attributes[21] += this.bonusSmall[this.game.player.charStats[this.slotIndex][8] - 1];
				}
				else
				{
					this.game.player.attributes[21] += this.bonusLarge[this.game.player.charStats[this.slotIndex][8] - 1];
				}
			}
			else if (ret == 1)
			{
				this.game.player.attributes[12] += this.bonusTiny[this.game.player.charStats[this.slotIndex][8] - 1];
			}
        }
        else if (mode == 1)
        {
        	this.rows[index][8] += ret;
        	for (int a = 0; a < this.game.player.items.size(); a++)
            {
            	if (index == a)
            	{
            		byte[] key = (byte[])this.game.player.items.elementAt(a);
            		key[8] += ret;
            	}
            }
        }
		if (ret == 0)
		{
			TextDialog.getInstance(this.game).showWithImages("\u7cbe\u70bc\u5931\u8d25", null, 2);
		}
		else
		{
			TextDialog.getInstance(this.game).showWithImages("\u7cbe\u70bc\u6210\u529f", null, 2);
		}
		this.removeItem(this.rows[this.game.player.refinableList[this.tabIndex][2]][0], this.rows[this.game.player.refinableList[this.tabIndex][2]][3], -1, this.rows[this.game.player.refinableList[this.tabIndex][2]][1]);
		this.buildRows(2);
	}
}
