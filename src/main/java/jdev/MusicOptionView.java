package jdev;

import javax.microedition.lcdui.Graphics;

public final class MusicOptionView extends ItemMenu {

	private  int labelOffsetX;
	public static short musicLevel = 0;  // 0=小, 1=中, 2=大, 3=关

	public MusicOptionView(GameWorld game) {
		super(game);
		this.labelOffsetX = 25;
		this.util = game.engine;
		if (util.musicEnabled) {
			if (util.musicMode == 0) {
				musicLevel = 0;
			} else if (util.musicMode == 1) {
				musicLevel = 1;
			} else if (util.musicMode == 2) {
				musicLevel = 2;
			}
		} else {
			musicLevel = 3;  // 0=小, 1=中, 2=大, 3=关
		}
		int menuW = getSpanWidth(6, 19, 6, 20, true) - 8;
		this.cursorIndex = 5;
		// row height, then the number of visible rows
		this.counters[2] = (byte)(menuW / (cursorIndex));
		if(counters[2] < 26) counters[2] = 26;
		this.counters[1] = (byte)(menuW/counters[2]);
		if(counters[1] > cursorIndex) counters[1] = (byte) (cursorIndex);
	}

	final void paint(Graphics g) {
		int rowInterval;
		int colMid;
		Graphics g1 = g;
		short [] rectValue_4 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2,6,19);
		short pivotUpperY = rectValue_4[1];
		short [] rectValue_5 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2,6,20);
		int midRow_1 = -1;
		int midCol_1 = -1;
		int visibleRows = counters[1];
		int startRow_1 = tabIndex - visibleRows + 1;
		if(startRow_1 < 0) startRow_1 = 0;
		int currentY = pivotUpperY + 8;
		int lineYStep_4 = counters[2];
		rowInterval = 0;
		for(; rowInterval < visibleRows; rowInterval++) {
			int drawRow_1 = (rowInterval + startRow_1) % (cursorIndex);
			int colMidLower = GameUtil.screenWidth/2;
			colMid = colMidLower + labelOffsetX;
			util.drawImage(g1, util.layout, colMid, currentY, 12, -1, null);
			if(drawRow_1 == 2) {
				if(MusicOptionView.musicLevel == 0){
					GameUtil.drawText("音乐    小", colMidLower + labelOffsetX -  GameUtil.font.stringWidth("音乐    小") / 2, currentY + 3, g1, 65535, 3481451, 20);
				}
				else if(MusicOptionView.musicLevel == 1){
					GameUtil.drawText("音乐    中", colMidLower + labelOffsetX -  GameUtil.font.stringWidth("音乐    中") / 2, currentY + 3, g1, 65535, 3481451, 20);
				}
				else if(MusicOptionView.musicLevel == 2){
					GameUtil.drawText("音乐    大", colMidLower + labelOffsetX -  GameUtil.font.stringWidth("音乐    大") / 2, currentY + 3, g1, 65535, 3481451, 20);
				}
				else
				{
					GameUtil.drawText("音乐    关", colMidLower + labelOffsetX -  GameUtil.font.stringWidth("音乐    关") / 2, currentY + 3, g1, 65535, 3481451, 20);
				}
				//文本左右箭头指示
				util.drawImage(g1,util.cursorImage,colMidLower + labelOffsetX + GameUtil.font.stringWidth("音乐    ") / 2  - 13, currentY + 11, 4, 0, null);
				util.drawImage(g1,util.cursorImage,colMidLower + labelOffsetX +  GameUtil.font.stringWidth("音乐    关") / 2  +  11, currentY + 11, 4, 1, null);
			}
			else
			{
				String[] strSource_1 = GameUtil.split(util.texts[1], '\n');
				String currentString_6 = strSource_1[drawRow_1];
				//寻找居中坐标
				int Xpos_1 = colMidLower + labelOffsetX - GameUtil.font.stringWidth(currentString_6) / 2;
				GameUtil.drawText(currentString_6, Xpos_1, currentY + 3, g1, 65535, 3481451, 20);
			}
			if(drawRow_1 == tabIndex) {
				midCol_1 = colMidLower + 30 + 10;
				midRow_1 = currentY + 10 + 2;
			}
			currentY += lineYStep_4;
		}
		if(!MenuScreen.resumed){
			return;
		}
		if(midCol_1 != -1 && midRow_1 != -1) {
			int delta_1 = game.counters[0];
			int bounce = (delta_1 / 2) % 3 + 1;
			util.drawImage(g1,util.cursorImage,midCol_1 + bounce + 20, midRow_1 + bounce, 5, 2, null);
		}
		if(startRow_1 > 0) {
			util.drawImage(g1,util.cursorImage,GameUtil.screenWidth/2 + labelOffsetX - 4, pivotUpperY, 1, 6, null);
		}
		if(startRow_1 + visibleRows < cursorIndex) {
			util.drawImage(g1,util.cursorImage,GameUtil.screenWidth/2 + labelOffsetX - 4, rectValue_5[1], 1, 5, null);
		}
		short[] rectValue_6 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 6, 17);
		util.drawImage(g1,util.cursorImage,rectValue_6[0]-10, rectValue_6[1], 5, 0, null);
		short[] rectValue_7 = util.layoutPosition(null,util.layout, GameUtil.screenWidth/2, GameUtil.screenHeight/2, 6, 20);
		util.drawImage(g1,util.cursorImage,rectValue_7[0]-5, rectValue_7[1], 5, 1, null);
		game.dirtyFlags = 0;
	}

	final void onSizeChanged(int w, int h) {
		switch(w) {
			case -6:
			case -5:
			case 53:
				util.flush();
				if(util.canMove(tabIndex, 0)) {
					clearSelection();
					return;
				} else {
					util.flush();
					break;
				}
			case -7:
			{
				MenuScreen.resumed = false;
				util.flush();
				break;
			}
			case -3:
			case -4:
			case 50:
			case 54:
				//音乐选项
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,5, w,6);
				if(tabIndex == 2)
				{
					this.musicLevel = (byte)GameUtil.wrapIndex(MusicOptionView.musicLevel,4, w,5);
				}
				util.flush();
				break;
			case -2:
			case -1:
			case 52:
			case 56:
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,5, w,6);
				if(tabIndex == 2)
				{
					this.musicLevel = (byte)GameUtil.wrapIndex(MusicOptionView.musicLevel,4, w,5);
				}
				util.flush();
				break;
			default:
				break;
		}
		game.dirtyFlags|=1;
	}
}
