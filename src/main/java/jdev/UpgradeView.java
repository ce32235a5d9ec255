package jdev;

import javax.microedition.lcdui.Graphics;

public final class UpgradeView extends ItemMenu {

	private static short scrollPos = 0;
	private int selectedSlot2;
	private  int textShift;
	private short columnIndex = 0;

	public UpgradeView(GameWorld world) {
		super(world);
		this.util = world.engine;
		this.selectedSlot2 = 0;
		this.textShift = 30;
	}

	final void paint(Graphics g) {
		int factor;
		Graphics g1 = g;
		if(!MenuScreen.resumed) {
			scrollPos = 0;
		}
		short [] rectValue_1 = util.layoutPosition(null,util.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,24);
		int xStart = rectValue_1[0];
		int yStart = rectValue_1[1];
		short [] rectValue_2 = util.layoutPosition(null,util.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,23);
		int xEnd = rectValue_2[0];
		int yEnd = rectValue_2[1];
		short [] rectValue_3 = util.layoutPosition(null,util.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,16);
		int boxXStart = rectValue_3[0];
		int boxYStart = rectValue_3[1];
		short [] rectValue_4 = util.layoutPosition(null,util.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,26);
		String currentString;
		int usingNow;
		if(game.achievementLevels[selectedSlot2][0] == 0){
			currentString = game.getAchievementName(selectedSlot2);
		}else{
			currentString = game.getAchievementName(selectedSlot2) + "：";
		}
		String[] details_1 = GameUtil.wrapText(currentString, GameUtil.screenWidth - (2 * (boxXStart + 5)), false, 0,true);

		g1.setClip((GameUtil.screenWidth / 2) - ((rectValue_4[0] - boxXStart) / 2) + 5, boxYStart + 5, (rectValue_4[0] - boxXStart) - 10, (rectValue_4[1] - boxYStart) - 10);
		int clipRect = rectValue_4[1] - boxYStart;
		int TextYPos = boxYStart + 5;
		for (usingNow = 0; usingNow < clipRect && usingNow < details_1.length; usingNow++) {
			String currentText_1 = details_1[usingNow];
			GameUtil.drawText(currentText_1,GameUtil.screenWidth / 2 + textShift - (rectValue_4[0] - boxXStart) / 2 + 5 + 1, rectValue_4[1] - boxYStart - 10 + TextYPos - scrollPos, g1, 65535, 3481451, 20);
			TextYPos += GameUtil.lineHeight;
		}
		//PlayerEffect
		if(game.achievementLevels[selectedSlot2][0] == 0){
			currentString = "";
		}else{
			currentString = game.getAchievementEffect(selectedSlot2);
		}
		String[] details_2 = GameUtil.wrapText(currentString, GameUtil.screenWidth - (2 * (boxXStart + 5)), false, 0,true);

		for (usingNow = 0; usingNow < clipRect && usingNow < details_2.length; usingNow++) {
			String currentText_2 = details_2[usingNow];
			GameUtil.drawText(currentText_2,GameUtil.screenWidth / 2 + textShift - (rectValue_4[0] - boxXStart) / 2 + 5 + 1, rectValue_4[1] - boxYStart - 10 + TextYPos - scrollPos, g1, 65535, 3481451, 20);
			TextYPos += GameUtil.lineHeight;
		}
		//NextName
		if(game.achievementLevels[selectedSlot2][0] == 5){
			currentString = "已为最高级";
		}else{
			currentString = "下一级：" + game.getAchievementNextName(selectedSlot2);
		}
		String[] details_3 = GameUtil.wrapText(currentString, GameUtil.screenWidth - (2 * (boxXStart + 5)), false, 0,true);
		g1.setClip((GameUtil.screenWidth / 2) - ((rectValue_4[0] - boxXStart) / 2) + 5, boxYStart + 5, (rectValue_4[0] - boxXStart) - 10, (rectValue_4[1] - boxYStart) - 10);
		for (usingNow = 0; usingNow < clipRect && usingNow < details_3.length; usingNow++) {
			String currentText_3 = details_3[usingNow];
			GameUtil.drawText(currentText_3,GameUtil.screenWidth / 2 + textShift - (rectValue_4[0] - boxXStart) / 2 + 5 + 1, rectValue_4[1] - boxYStart - 10 + TextYPos - scrollPos, g1, 65535, 3481451, 20);
			TextYPos += GameUtil.lineHeight;
		}
		//NextEffect
		if(game.achievementLevels[selectedSlot2][0] == 5){
			currentString = "";
		}else{
			currentString = "需要" + game.getAchievementGoal(selectedSlot2) + "\n" +  game.getAchievementNextEffect(selectedSlot2);
		}
		String[] details_4 = GameUtil.wrapText(currentString, GameUtil.screenWidth - (2 * (boxXStart + 5)), false, 0,true);
		for (usingNow = 0; usingNow < clipRect && usingNow < details_4.length; usingNow++) {
			String currentText_4 = details_4[usingNow];
			GameUtil.drawText(currentText_4,GameUtil.screenWidth / 2 + textShift - (rectValue_4[0] - boxXStart) / 2 + 5 + 1, rectValue_4[1] - boxYStart - 10 + TextYPos - scrollPos, g1, 65535, 3481451, 20);
			TextYPos += GameUtil.lineHeight;
		}
		scrollPos = (short)(scrollPos + 2);
		if (scrollPos > (details_1.length + details_3.length + details_2.length + details_4.length) * GameUtil.lineHeight + rectValue_4[1] - boxYStart - 10) {
			scrollPos = 0;
		}
		int currentX_2 = xStart + 5;
		int currentX_1 = xEnd - 5;
		int iconTop = yStart + 5;
		int iconBottom = yEnd - 5;
		for (int usingNow2 = 0; usingNow2 < game.achievementCount; usingNow2++) {
			int ColPos = ((((currentX_1 - currentX_2) / 8) + currentX_2) + ((usingNow2 > 3 ? usingNow2 - 4 : usingNow2) * (currentX_1 - currentX_2) / 4));
			int paintYPos = ((((iconBottom - iconTop) / 4) + iconTop) + ((usingNow2 > 3 ? 1 : 0) * (iconBottom - iconTop) / 2));
			if(game.achievementLevels[usingNow2][0] != 0){
				util.drawImage(g1,util.cursorImage,ColPos,paintYPos,10,usingNow2,null);
			}else{
				util.drawImage(g1,util.cursorImage,ColPos,paintYPos,10,8,null);
			}
			if(game.achievementLevels[usingNow2][1] != 0){
				util.drawImage(g1,util.cursorImage,ColPos,paintYPos,5,3,null);
			}
		}
		int paintXPosRet = (((currentX_1 - currentX_2) / 8) + currentX_2) + (columnIndex * (currentX_1 - currentX_2) / 4);
		int paintYPosRet = (((iconBottom - iconTop) / 4) + iconTop) + (tabIndex * (iconBottom - iconTop) / 2);
		if(!MenuScreen.resumed)return;
		//SelectBox
		if(paintXPosRet != -1 && paintYPosRet != -1){
			factor = (game.counters[0] / 2) % 3 + 1;
			util.drawImage(g1,util.cursorImage,paintXPosRet + factor, paintYPosRet + factor,5,2,null);
		}
		rectValue_1 = util.layoutPosition(null,util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 5, 20);
		util.drawImage(g1,util.cursorImage,rectValue_1[0]-10, rectValue_1[1],5,0,null);

		rectValue_4 = util.layoutPosition(null,util.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 5, 26);
		util.drawImage(g1,util.cursorImage,rectValue_4[0]-5, rectValue_4[1],5,1,null);

		game.dirtyFlags = 0;
	}

	final void onSizeChanged(int w, int h) {
		switch(w) {
			case -6:
			case -5:
			case 53:
				if(game.achievementLevels[selectedSlot2][0] != 0){
					if(game.achievementLevels[game.achievementCount - 1][1] == 1){
						game.applyAchievementReward(game.achievementLevels[game.achievementCount - 1][0],-1);
						if(game.player.hitPoints[0] > game.player.hitPoints[1]){
							game.player.hitPoints[0] = game.player.hitPoints[1];
						}
					}
					for (int usingNow = 0; usingNow < game.achievementCount; usingNow++) {
						game.achievementLevels[usingNow][1] = 0;
					}
					game.achievementLevels[selectedSlot2][1] = 1;
				}
				util.flush();
				break;
			case -7:
			{
				this.columnIndex = 0;
				this.tabIndex = 0;
				this.selectedSlot2 = 0;
				scrollPos = 0;
				MenuScreen.resumed = false;
				util.flush();
				break;
			}
			case -3:
			case -4:
			case 50:
			case 54:
				this.columnIndex = (byte)GameUtil.wrapIndex(this.columnIndex,4, w,5);
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,2, w,6);
				this.selectedSlot2 = 4 * tabIndex + columnIndex;
				if(selectedSlot2 == 7) {
					selectedSlot2 = 0;
					this.columnIndex = 0;
					this.tabIndex = 0;
				}
				scrollPos = 0;
				util.flush();
				break;
			case -2:
			case -1:
			case 52:
			case 56:
				this.columnIndex = (byte)GameUtil.wrapIndex(this.columnIndex,4, w,5);
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,2, w,6);
				this.selectedSlot2 = 4 * tabIndex + columnIndex;
				if(selectedSlot2 == 7) {
					selectedSlot2 = 0;
					this.columnIndex = 0;
					this.tabIndex = 0;
				}
				scrollPos = 0;
				util.flush();
				break;
			default:
				break;
		}
		game.dirtyFlags|=1;
	}
}
