/*
 * Shows task descriptions in two modes picked by mode. If game.offeredTask is -1 the player
 * browses the tasks whose taskProgress status is 1 or 2, and left or right moves between them.
 * Otherwise the offered task is shown; confirm accepts it and opens a new MenuScreen, and back
 * declines it. wrapDescription turns the task's text plus its progress into wrapped lines in
 * labels, and paint draws a window of listOffset of those lines starting at scrollIndex, which up
 * and down move.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskListView extends ItemMenu {

	/**
	 * Index of the first label line drawn; set back to 0 whenever another task is chosen.
	 */
	private int scrollIndex;


	public TaskListView(GameWorld world, MenuScreen screen) {
		super(world);
		this.engine = world.engine;
		// Number of text lines that fit: span between anchors 16 and 17 of group 3, minus 8,
		// divided by line height; a span of 88 at line height 16 gives 80/16 = 5.
		this.listOffset = (short) ((this.getSpanHeight(3,16, 3, 17,true) - 8) / GameUtil.lineHeight);
		short [] listEnd = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 17);
		short [] listStart = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 16);
		// Horizontal distance between the same two anchors, used as the wrap width in pixels.
		this.listCount = (short)(listEnd[0] - listStart[0]);
		// listType counts the active tasks (status 1 or 2), and left or right selection wraps
		// within that count.
		for (int i = 0; i < game.taskProgress.length; i++) {
			if (game.taskProgress[i][0] == 1 || game.taskProgress[i][0] == 2) {
				this.listType++;
			}
		}
		this.scrollIndex = 0;
		if ((mode = game.offeredTask) == -1) {
			for (int i = 0; i < game.taskProgress.length; i++) {
				if (game.taskProgress[i][0] == 1 || game.taskProgress[i][0] == 2) {
					// Browsing starts at the first active task; if there is none, wrapDescription
					// is never called here.
					cursorIndex = (short)i;
					wrapDescription(cursorIndex, listCount);
					return;
				}
			}
			return;
		}
		// Repeats the size computation above before wrapping the offered task's text.
		this.listOffset = (short) ((this.getSpanHeight(3,16, 3, 17,true) - 8) / GameUtil.lineHeight);
		short [] end = this.engine.layoutPosition(null,this.engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 17);
		short [] start = this.engine.layoutPosition(null,this.engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 16);
		this.listCount = (short)(end[0] - start[0]);
		this.wrapDescription(mode, this.listCount);
	}

	final void paint(Graphics g) {
		int lineHeight;
		int i;
		int visibleRows;
		short [] listStart = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,3,16);
		int listLeft = listStart[0];
		int listTop = listStart[1];
		short [] listEnd = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,3,17);
		int listBottom = listEnd[1];
		int textX = listLeft + 5;
		int currentY = listTop + 4;
		lineHeight = GameUtil.lineHeight;
		visibleRows = this.listOffset;
		if(this.labels != null) {
			i = 0;
			// Stops at whichever comes first, the window height or the last label.
			while (i < visibleRows) {
				int row = scrollIndex + i;
				if (row >= labels.length) {
					break;
				}
				String line = labels[row];
				GameUtil.drawText(line, textX, currentY, g, 65535, 3481451, 20);
				currentY += lineHeight;
				i++;
			}
		} else {
			int listHeight = listBottom - listTop;
			int halfHeight = listHeight / 2;
			// With no labels, the text messages[98] is drawn centred vertically in the list area.
			int  centerY = currentY + halfHeight - GameUtil.font.getHeight() / 2;
			//在屏幕中心绘制文字
			GameUtil.drawText(game.messages[98],GameUtil.screenWidth/2, centerY,g, 65535, 3481451, 20);
		}
		int arrowY = listTop;
		if(this.scrollIndex > 0) {
			engine.drawImage(g,engine.cursorImage,GameUtil.screenWidth /2 - 4, arrowY - 7, 4, 2, null);
		}
		arrowY = listBottom;
		// A down arrow appears while lines remain below the window.
		if((this.labels != null) && scrollIndex + visibleRows < labels.length) {
			engine.drawImage(g,engine.cursorImage,GameUtil.screenWidth/2 - 4, arrowY, 4, 3, null);
		}
		if(!MenuScreen.focused){
			return;
		}
			int bounce;
			int keyX;
			// Browsing mode draws bouncing side arrows for switching tasks plus scroll arrows;
			// offer mode draws the two soft-key hints instead.
			if(mode == -1) {
				bounce = ((game.counters[0] / 2) % 3) + 1;
				int middleY = (listBottom + listTop) / 2;
				engine.drawImage(g,engine.cursorImage,listLeft - bounce, middleY, 4, 0, null);
				engine.drawImage(g,engine.cursorImage,listEnd[0] + bounce, middleY, 4, 1, null);
				short [] end = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 17);
				drawScrollArrows(g, GameUtil.screenWidth - end[0] - 15, end[1] + 10, 2);
				return;
			} else {
				short [] leftKey = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 14);
				keyX = leftKey[0];
				int keyY = leftKey[1];
				engine.drawImage(g,engine.cursorImage,keyX - 10, keyY, 5, 0, null);
				short [] rightKey= engine.layoutPosition(null,engine.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 17);
				keyX = rightKey[0];
				keyY = rightKey[1];
				engine.drawImage(g,engine.cursorImage,keyX - 5, keyY, 5, 1, null);
				return;
			}
	}

	final void handleKey(int keyCode, int section) {
		switch(keyCode) {
			case -6:
			case -5:
			case 53:
				// In browsing mode confirm only flushes.
				if(mode == -1) {
					engine.flush();
					return;
				}
				// Acceptance sets status 1, clears the offer, closes this page and records
				// acceptedTask; page 4 is then set as the start page before a new MenuScreen is
				// created and pushed onto game.scenes.
				game.taskProgress[mode][0] = 1;
				game.offeredTask = -1;
				closePage();
				game.acceptedTask= mode;
				openPage = 4;
				MenuScreen.startPage = 4;
				MenuScreen screen = new MenuScreen(game);
				game.scenes.addElement(screen);
				return;
			case -7:
			{
				if(mode != -1) {
					// Declining puts the status back to 0, clears the offer, resets the start page
					// to 0, closes the page and shows a dialog.
					game.taskProgress[mode][0] = 0;
					game.offeredTask = -1;
					MenuScreen.startPage = 0;
					closePage();
					TextDialog.getInstance(game).showWithImages("任务未接受！",null, 2);
					return;
				}
				MenuScreen.focused = false;
				this.scrollIndex = 0;
				this.scrollIndex = 0;
				game.offeredTask = -1;
				engine.flush();
				break;
			}
			case -3:
			case -4:
			case 52:
			case 54:
				if(mode == -1) {
					this.scrollIndex = 0;
					// scrollOffset is a position among the active tasks, and the loop turns it
					// into a taskProgress index: with statuses [0,1,0,2] and scrollOffset 1, j is
					// 0 at i=1 and 1 at i=3, so cursorIndex becomes 3.
					this.scrollOffset = (byte)GameUtil.wrapIndex(scrollOffset, listType, keyCode, 1);
					int i = 0;
					int j = 0;
					while(true) {
						if(i < game.taskProgress.length) {
							if((game.taskProgress[i][0] == 1) || (game.taskProgress[i][0] == 2)) {
								int taskNumber = j;
								j++;
								if(taskNumber == scrollOffset) {
									cursorIndex = (short)i;
									wrapDescription(cursorIndex, listCount);
									break;
								}
							}
						} else {
							break;
						}
						i++;
					}
				}
				engine.flush();
				return;
			case -2:
			case -1:
			case 50:
			case 56:
				if(labels != null) {
					this.scrollIndex = (byte)GameUtil.wrapIndex(scrollIndex, labels.length - listOffset + 1, keyCode, 2);
				}
				engine.flush();
				return;
			default:
				break;
		}

	}

	private void wrapDescription(int task, int width) {
		Vector lines = new Vector();
		this.descriptions = GameUtil.split(engine.texts[task + 17], '\n');
		for (int i = 0; i < this.descriptions.length; i++) {
			// Progress is shown only when the task type in [1] is non-zero, with [3] as the
			// target. Type 1 counts held items at [2] offset by player.materialIdBase and passes
			// them through formatFraction, type 3 counts [2] with both flags true, and any other
			// type shows the stored counter [4].
			if (i == 2 && game.taskProgress[task][1] != 0) {
				if (game.taskProgress[task][1] == 1) {
					descriptions[i] = descriptions[i] + "   " + GameUtil.formatFraction(game.countHeld(game.taskProgress[task][2] + game.player.materialIdBase, false, false), game.taskProgress[task][3]) + "/" + game.taskProgress[task][3];
				} else if (game.taskProgress[task][1] == 3) {
					descriptions[i] = descriptions[i] + "   " + game.countHeld(game.taskProgress[task][2], true, true) + "/" + game.taskProgress[task][3];
				} else {
					descriptions[i] = descriptions[i] + "   " + game.taskProgress[task][4] + "/" + game.taskProgress[task][3];
				}
			}
			String[] wrapped = GameUtil.wrapText(this.descriptions[i], width, false, 0,true);
			for (int k = 0; k < wrapped.length; k++) {
				lines.addElement(wrapped[k]);
			}
		}

		this.labels = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			this.labels[i] = (String) lines.elementAt(i);
		}
		// The Vector is emptied once its lines have been copied into labels.
		lines.removeAllElements();
	}
}
