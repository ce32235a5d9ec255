/*
 * Shows a menu of five rows in which row 2 holds the music volume, one of four levels kept in the
 * static musicLevel. The constructor sets musicLevel from the engine's music state and sizes the
 * rows from a layout span. paint draws the visible window of rows, the selection cursor, scroll
 * arrows and soft-key hints. handleKey moves the selected row in tabIndex, steps musicLevel while
 * row 2 is selected, and sets bit 1 of game.dirtyFlags so the next paint redraws.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class MusicOptionView extends ItemMenu {

	private  int labelOffsetX;
	/**
	 * Static, so every instance reads and writes one shared level; paint refers to it through the
	 * class name.
	 */
	public static short musicLevel = 0;  // 0=小, 1=中, 2=大, 3=关

	public MusicOptionView(GameWorld game) {
		super(game);
		this.labelOffsetX = 25;
		this.engine = game.engine;
		// When music is off the level is 3 whatever musicMode holds; a musicMode outside 0..2
		// leaves the previous static value in place.
		if (engine.musicEnabled) {
			if (engine.musicMode == 0) {
				musicLevel = 0;
			} else if (engine.musicMode == 1) {
				musicLevel = 1;
			} else if (engine.musicMode == 2) {
				musicLevel = 2;
			}
		} else {
			musicLevel = 3;  // 0=小, 1=中, 2=大, 3=关
		}
		// Height of the span between anchors 19 and 20 of layout group 6, less 8 for the top
		// margin that paint also applies (topY + 8).
		int listHeight = getSpanHeight(6, 19, 6, 20, true) - 8;
		// Here cursorIndex holds the row count, five, and not a selection; the selected row is
		// tabIndex.
		this.cursorIndex = 5;
		// row height, then the number of visible rows
		this.counters[2] = (byte)(listHeight / (cursorIndex));
		// Rows are at least 26 pixels tall: a 100-pixel span gives 100/5 = 20, which is raised to
		// 26, so 100/26 = 3 rows fit and the list must scroll.
		if(counters[2] < 26) counters[2] = 26;
		this.counters[1] = (byte)(listHeight/counters[2]);
		if(counters[1] > cursorIndex) counters[1] = (byte) (cursorIndex);
	}

	final void paint(Graphics g) {
		int row;
		int x;
		short [] top = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2,6,19);
		short topY = top[1];
		short [] bottom = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2,6,20);
		int cursorY = -1;
		int cursorX = -1;
		int visibleRows = counters[1];
		// Keeps the selected row as the last visible one: with 3 visible rows and tabIndex 4, rows
		// 2..4 are drawn; any tabIndex below visibleRows leaves firstRow at 0.
		int firstRow = tabIndex - visibleRows + 1;
		if(firstRow < 0) firstRow = 0;
		int currentY = topY + 8;
		int rowHeight = counters[2];
		row = 0;
		for(; row < visibleRows; row++) {
			int option = (row + firstRow) % (cursorIndex);
			int centerX = GameUtil.screenWidth/2;
			x = centerX + labelOffsetX;
			engine.drawImage(g, engine.layout, x, currentY, 12, -1, null);
			// The music row takes no label from engine.texts[1]; its text is chosen from
			// musicLevel.
			if(option == 2) {
				if(MusicOptionView.musicLevel == 0){
					GameUtil.drawText("音乐    小", centerX + labelOffsetX -  GameUtil.font.stringWidth("音乐    小") / 2, currentY + 3, g, 65535, 3481451, 20);
				}
				else if(MusicOptionView.musicLevel == 1){
					GameUtil.drawText("音乐    中", centerX + labelOffsetX -  GameUtil.font.stringWidth("音乐    中") / 2, currentY + 3, g, 65535, 3481451, 20);
				}
				else if(MusicOptionView.musicLevel == 2){
					GameUtil.drawText("音乐    大", centerX + labelOffsetX -  GameUtil.font.stringWidth("音乐    大") / 2, currentY + 3, g, 65535, 3481451, 20);
				}
				else
				{
					GameUtil.drawText("音乐    关", centerX + labelOffsetX -  GameUtil.font.stringWidth("音乐    关") / 2, currentY + 3, g, 65535, 3481451, 20);
				}
				//文本左右箭头指示
				engine.drawImage(g,engine.cursorImage,centerX + labelOffsetX + GameUtil.font.stringWidth("音乐    ") / 2  - 13, currentY + 11, 4, 0, null);
				// The right arrow is placed from the width of the longest label form, the one for
				// level 3, at every level, while the left arrow uses the width of the prefix
				// alone.
				engine.drawImage(g,engine.cursorImage,centerX + labelOffsetX +  GameUtil.font.stringWidth("音乐    关") / 2  +  11, currentY + 11, 4, 1, null);
			}
			else
			{
				// The other rows index the newline-separated engine.texts[1] by row number, so it
				// needs an entry for every row shown.
				String[] options = GameUtil.split(engine.texts[1], '\n');
				String label = options[option];
				//寻找居中坐标
				int labelX = centerX + labelOffsetX - GameUtil.font.stringWidth(label) / 2;
				GameUtil.drawText(label, labelX, currentY + 3, g, 65535, 3481451, 20);
			}
			// Only the position is recorded here; the cursor is drawn after the loop so that it
			// sits on top of the rows.
			if(option == tabIndex) {
				cursorX = centerX + 30 + 10;
				cursorY = currentY + 10 + 2;
			}
			currentY += rowHeight;
		}
		// Without focus only the rows are drawn; the method returns before clearing dirtyFlags.
		if(!MenuScreen.focused){
			return;
		}
		if(cursorX != -1 && cursorY != -1) {
			// bounce cycles 1, 2, 3, each value held for two ticks: counters[0] of 0–1 gives 1,
			// 2–3 gives 2, 4–5 gives 3.
			int bounce = (game.counters[0] / 2) % 3 + 1;
			engine.drawImage(g,engine.cursorImage,cursorX + bounce + 20, cursorY + bounce, 5, 2, null);
		}
		if(firstRow > 0) {
			engine.drawImage(g,engine.cursorImage,GameUtil.screenWidth/2 + labelOffsetX - 4, topY, 1, 6, null);
		}
		// A down arrow appears while rows past the window remain, for example firstRow 0 with 3
		// visible rows of 5.
		if(firstRow + visibleRows < cursorIndex) {
			engine.drawImage(g,engine.cursorImage,GameUtil.screenWidth/2 + labelOffsetX - 4, bottom[1], 1, 5, null);
		}
		short[] leftKey = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 6, 17);
		engine.drawImage(g,engine.cursorImage,leftKey[0]-10, leftKey[1], 5, 0, null);
		short[] rightKey = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 6, 20);
		engine.drawImage(g,engine.cursorImage,rightKey[0]-5, rightKey[1], 5, 1, null);
		// Clearing the flags marks the frame as drawn; handleKey sets bit 1 again to ask for the
		// next one.
		game.dirtyFlags = 0;
	}

	final void handleKey(int keyCode, int section) {
		switch(keyCode) {
			case -6:
			case -5:
			case 53:
				engine.flush();
				// A true result closes the page and returns before the dirty flag is set; a false
				// result only flushes again.
				if(engine.chooseSystemRow(tabIndex, 0)) {
					closePage();
					return;
				} else {
					engine.flush();
					break;
				}
			case -7:
			{
				// Dropping focus makes paint skip the cursor, arrows and key hints.
				MenuScreen.focused = false;
				engine.flush();
				break;
			}
			case -3:
			case -4:
			case 50:
			case 54:
				//音乐选项
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,5, keyCode,6);
				if(tabIndex == 2)
				{
					this.musicLevel = (byte)GameUtil.wrapIndex(MusicOptionView.musicLevel,4, keyCode,5);
				}
				engine.flush();
				break;
			case -2:
			case -1:
			case 52:
			case 56:
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,5, keyCode,6);
				if(tabIndex == 2)
				{
					this.musicLevel = (byte)GameUtil.wrapIndex(MusicOptionView.musicLevel,4, keyCode,5);
				}
				engine.flush();
				break;
			default:
				break;
		}
		game.dirtyFlags|=1;
	}
}
