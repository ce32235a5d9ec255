package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskListView extends ItemMenu {

	private int scrollIndex;


	public TaskListView(GameWorld world, MenuScreen screen) {
		super(world);
		this.util = world.engine;
		this.listOffset = (short) ((this.getSpanWidth(3,16, 3, 17,true) - 8) / GameUtil.lineHeight);
		short [] rectValue_1 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 17);
		short [] rectValue_2 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 16);
		this.listCount = (short)(rectValue_1[0] - rectValue_2[0]);
		for (int i = 0; i < game.taskProgress.length; i++) {
			if (game.taskProgress[i][0] == 1 || game.taskProgress[i][0] == 2) {
				this.listType++;
			}
		}
		this.scrollIndex = 0;
		if ((mode = game.selectedSlot) == -1) {
			for (int i = 0; i < game.taskProgress.length; i++) {
				if (game.taskProgress[i][0] == 1 || game.taskProgress[i][0] == 2) {
					cursorIndex = (short)i;
					wrapDescription(cursorIndex, listCount);
					return;
				}
			}
			return;
		}
		TaskListView screen1 = this;
		screen1.listOffset = (short) ((screen1.getSpanWidth(3,16, 3, 17,true) - 8) / GameUtil.lineHeight);
		short [] rectValue_3 = screen1.util.layoutPosition(null,screen1.util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 17);
		short [] rectValue_4 = screen1.util.layoutPosition(null,screen1.util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 16);
		screen1.listCount = (short)(rectValue_3[0] - rectValue_4[0]);
		screen1.wrapDescription(mode, screen1.listCount);
	}

	final void paint(Graphics g) {
		int lineYStep;
		int i;
		int listViewportHeight;
		Graphics g1 = g;
		short [] rectValue_1 = util.layoutPosition(null,util.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,3,16);
		int listXLeftPos = rectValue_1[0];
		int listYUpPos = rectValue_1[1];
		short [] rectValue_2 = util.layoutPosition(null,util.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,3,17);
		int listYBottomPos = rectValue_2[1];
		int lineYStep_1 = GameUtil.lineHeight;
		int ShowNumbers = this.listOffset;
		int Xpos = listXLeftPos + 5;
		int currentY = listYUpPos + 4;
		lineYStep = lineYStep_1;
		listViewportHeight = ShowNumbers;
		if(this.labels != null) {
			i = 0;
			while (i < listViewportHeight) {
				int drawRow = scrollIndex + i;
				if (drawRow >= labels.length) {
					break;
				}
				String currentString = labels[drawRow];
				GameUtil.drawText(currentString, Xpos, currentY, g1, 65535, 3481451, 20);
				currentY += lineYStep;
				i++;
			}
		} else {
			int spacePieces = listYBottomPos - listYUpPos;
			int singleSpace = spacePieces / 2;
			int  currentY_1 = currentY + singleSpace - GameUtil.font.getHeight() / 2;
			String currentString_2 = game.messages[98];
			//在屏幕中心绘制文字
			GameUtil.drawText(currentString_2,GameUtil.screenWidth/2, currentY_1,g1, 65535, 3481451, 20);
		}
		int startYPos_1 = listYUpPos;
		if(this.scrollIndex > 0) {
			util.drawImage(g1,util.cursorImage,GameUtil.screenWidth /2 - 4, startYPos_1 - 7, 4, 2, null);
		}
		startYPos_1 = listYBottomPos;
		if((this.labels != null) && scrollIndex + listViewportHeight < labels.length) {
			util.drawImage(g1,util.cursorImage,GameUtil.screenWidth/2 - 4, startYPos_1, 4, 3, null);
		}
		if(!MenuScreen.resumed){
			return;
		}
			int bounce;
			int startXPos;
			if(mode == -1) {
				int delta = game.counters[0];
				bounce = ((delta / 2) % 3) + 1;
				int drawYPos = (listYBottomPos + listYUpPos) / 2;
				util.drawImage(g1,util.cursorImage,listXLeftPos - bounce, drawYPos, 4, 0, null);
				util.drawImage(g1,util.cursorImage,rectValue_2[0] + bounce, drawYPos, 4, 1, null);
				short [] rectValue_5 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 3, 17);
				drawScrollArrows(g1, GameUtil.screenWidth - rectValue_5[0] - 15, rectValue_5[1] + 10, 2);
				return;
			} else {
				short [] rectValue_3 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 14);
				startXPos = rectValue_3[0];
				int startYPos = rectValue_3[1];
				util.drawImage(g1,util.cursorImage,startXPos - 10, startYPos, 5, 0, null);
				short [] rectValue_4= util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 0, 17);
				startXPos = rectValue_4[0];
				startYPos = rectValue_4[1];
				util.drawImage(g1,util.cursorImage,startXPos - 5, startYPos, 5, 1, null);
				return;
			}
	}

	final void onSizeChanged(int w, int h) {
		switch(w) {
			case -6:
			case -5:
			case 53:
				if(mode == -1) {
					util.flush();
					return;
				}
				game.taskProgress[mode][0] = 1;
				game.selectedSlot = -1;
				clearSelection();
				game.selectedItem= mode;
				selectedIndex = 4;
				MenuScreen.savedIndex = 4;
				MenuScreen screen = new MenuScreen(game);
				game.scenes.addElement(screen);
				return;
			case -7:
			{
				if(mode != -1) {
					game.taskProgress[mode][0] = 0;
					game.selectedSlot = -1;
					MenuScreen.savedIndex = 0;
					clearSelection();
					TextDialog.getInstance(game).showWithImages("任务未接受！",null, 2);
					return;
				}
				MenuScreen.resumed = false;
				this.scrollIndex = 0;
				this.scrollIndex = 0;
				game.selectedSlot = -1;
				util.flush();
				break;
			}
			case -3:
			case -4:
			case 52:
			case 54:
				if(mode == -1) {
					this.scrollIndex = 0;
					this.scrollOffset = (byte)GameUtil.wrapIndex(scrollOffset, listType, w, 1);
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
				util.flush();
				return;
			case -2:
			case -1:
			case 50:
			case 56:
				if(labels != null) {
					this.scrollIndex = (byte)GameUtil.wrapIndex(scrollIndex, labels.length - listOffset + 1, w, 2);
				}
				util.flush();
				return;
			default:
				break;
		}

	}

	private void wrapDescription(int j, int width) {
		Vector lines = new Vector();
		this.descriptions = GameUtil.split(util.texts[j + 17], '\n');
		for (int i = 0; i < this.descriptions.length; i++) {
			if (i == 2 && game.taskProgress[j][1] != 0) {
				if (game.taskProgress[j][1] == 1) {
					descriptions[i] = descriptions[i] + "   " + GameUtil.formatFraction(game.getBuff(game.taskProgress[j][2] + game.player.idOffsetA, false, false), game.taskProgress[j][3]) + "/" + game.taskProgress[j][3];
				} else if (game.taskProgress[j][1] == 3) {
					descriptions[i] = descriptions[i] + "   " + game.getBuff(game.taskProgress[j][2], true, true) + "/" + game.taskProgress[j][3];
				} else {
					descriptions[i] = descriptions[i] + "   " + game.taskProgress[j][4] + "/" + game.taskProgress[j][3];
				}
			}
			String[] split = GameUtil.wrapText(this.descriptions[i], width, false, 0,true);
			for (int k = 0; k < split.length; k++) {
				lines.addElement(split[k]);
			}
		}

		this.labels = new String[lines.size()];
		for (int i2 = 0; i2 < lines.size(); i2++) {
			this.labels[i2] = (String) lines.elementAt(i2);
		}
		lines.removeAllElements();
	}
}
