/*
 * Shows an achievement grid of 4 columns by 2 rows and, above it, a clipped text box in which the
 * name, effect, next level and goal of the selected achievement scroll upward. The cursor is kept
 * as columnIndex and tabIndex (the row), and selectedAchievement is 4 * row + column. Each paint
 * moves textScroll up by 2 pixels; any change of selection, a back press or loss of focus resets
 * it. Confirm makes the selected unlocked achievement the single one whose achievementLevels[i][1]
 * is 1.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class UpgradeView extends ItemMenu {

	/**
	 * Static, so the scroll position is shared by every instance until one of the resets.
	 */
	private static short textScroll = 0;
	private int selectedAchievement;
	/**
	 * Horizontal offset added to every text line in the box.
	 */
	private  int textShift;
	private short columnIndex = 0;

	public UpgradeView(GameWorld world) {
		super(world);
		this.engine = world.engine;
		this.selectedAchievement = 0;
		this.textShift = 30;
	}

	final void paint(Graphics g) {
		int bounce;
		if(!MenuScreen.focused) {
			textScroll = 0;
		}
		short [] gridStart = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,24);
		int xStart = gridStart[0];
		int yStart = gridStart[1];
		short [] gridEnd = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,23);
		int xEnd = gridEnd[0];
		int yEnd = gridEnd[1];
		short [] textBoxStart = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,16);
		int textBoxX = textBoxStart[0];
		int textBoxY = textBoxStart[1];
		short [] textBoxEnd = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth /2, GameUtil.screenHeight/2,5,26);
		String text;
		int line;
		// Level 0 in achievementLevels[..][0] shows the name alone; otherwise the name ends with a
		// colon and its effect follows.
		if(game.achievementLevels[selectedAchievement][0] == 0){
			text = game.getAchievementName(selectedAchievement);
		}else{
			text = game.getAchievementName(selectedAchievement) + "：";
		}
		// Wrap width is the screen width less a margin of textBoxX + 5 on each side.
		String[] nameLines = GameUtil.wrapText(text, GameUtil.screenWidth - (2 * (textBoxX + 5)), false, 0,true);

		// Clips drawing to the text box inset by 5 pixels, so text that scrolls outside it is cut
		// off.
		g.setClip((GameUtil.screenWidth / 2) - ((textBoxEnd[0] - textBoxX) / 2) + 5, textBoxY + 5, (textBoxEnd[0] - textBoxX) - 10, (textBoxEnd[1] - textBoxY) - 10);
		int textBoxHeight = textBoxEnd[1] - textBoxY;
		int textY = textBoxY + 5;
		for (line = 0; line < textBoxHeight && line < nameLines.length; line++) {
			// Lines start at box height - 10 below the top line and rise by textScroll. For a
			// 60-pixel box at y 100, the first line sits at 50 + 105 = 155 minus scroll and
			// reaches the clip top, 105, at scroll 50.
			GameUtil.drawText(nameLines[line],GameUtil.screenWidth / 2 + textShift - (textBoxEnd[0] - textBoxX) / 2 + 5 + 1, textBoxEnd[1] - textBoxY - 10 + textY - textScroll, g, 65535, 3481451, 20);
			textY += GameUtil.lineHeight;
		}
		//PlayerEffect
		if(game.achievementLevels[selectedAchievement][0] == 0){
			text = "";
		}else{
			text = game.getAchievementEffect(selectedAchievement);
		}
		String[] effectLines = GameUtil.wrapText(text, GameUtil.screenWidth - (2 * (textBoxX + 5)), false, 0,true);

		for (line = 0; line < textBoxHeight && line < effectLines.length; line++) {
			GameUtil.drawText(effectLines[line],GameUtil.screenWidth / 2 + textShift - (textBoxEnd[0] - textBoxX) / 2 + 5 + 1, textBoxEnd[1] - textBoxY - 10 + textY - textScroll, g, 65535, 3481451, 20);
			textY += GameUtil.lineHeight;
		}
		//NextName
		if(game.achievementLevels[selectedAchievement][0] == 5){
			text = "已为最高级";
		}else{
			text = "下一级：" + game.getAchievementNextName(selectedAchievement);
		}
		String[] nextNameLines = GameUtil.wrapText(text, GameUtil.screenWidth - (2 * (textBoxX + 5)), false, 0,true);
		g.setClip((GameUtil.screenWidth / 2) - ((textBoxEnd[0] - textBoxX) / 2) + 5, textBoxY + 5, (textBoxEnd[0] - textBoxX) - 10, (textBoxEnd[1] - textBoxY) - 10);
		for (line = 0; line < textBoxHeight && line < nextNameLines.length; line++) {
			GameUtil.drawText(nextNameLines[line],GameUtil.screenWidth / 2 + textShift - (textBoxEnd[0] - textBoxX) / 2 + 5 + 1, textBoxEnd[1] - textBoxY - 10 + textY - textScroll, g, 65535, 3481451, 20);
			textY += GameUtil.lineHeight;
		}
		//NextEffect
		if(game.achievementLevels[selectedAchievement][0] == 5){
			text = "";
		}else{
			text = "需要" + game.getAchievementGoal(selectedAchievement) + "\n" +  game.getAchievementNextEffect(selectedAchievement);
		}
		String[] nextEffectLines = GameUtil.wrapText(text, GameUtil.screenWidth - (2 * (textBoxX + 5)), false, 0,true);
		for (line = 0; line < textBoxHeight && line < nextEffectLines.length; line++) {
			GameUtil.drawText(nextEffectLines[line],GameUtil.screenWidth / 2 + textShift - (textBoxEnd[0] - textBoxX) / 2 + 5 + 1, textBoxEnd[1] - textBoxY - 10 + textY - textScroll, g, 65535, 3481451, 20);
			textY += GameUtil.lineHeight;
		}
		// Once scroll passes the total text height plus the visible box height, it starts again.
		// For example, 6 lines of 16 pixels plus 50 gives 146, so it resets at 148.
		textScroll = (short)(textScroll + 2);
		if (textScroll > (nameLines.length + nextNameLines.length + effectLines.length + nextEffectLines.length) * GameUtil.lineHeight + textBoxEnd[1] - textBoxY - 10) {
			textScroll = 0;
		}
		int gridLeft = xStart + 5;
		int gridRight = xEnd - 5;
		int gridTop = yStart + 5;
		int gridBottom = yEnd - 5;
		for (int cell = 0; cell < game.achievementCount; cell++) {
			// Cells 0–3 fill row 0 and 4–7 fill row 1; x is the centre of a quarter-width column
			// (left + w/8 + col*w/4) and y the centre of a half-height row (top + h/4 + row*h/2).
			int cellX = ((((gridRight - gridLeft) / 8) + gridLeft) + ((cell > 3 ? cell - 4 : cell) * (gridRight - gridLeft) / 4));
			int cellY = ((((gridBottom - gridTop) / 4) + gridTop) + ((cell > 3 ? 1 : 0) * (gridBottom - gridTop) / 2));
			// An unlocked cell shows its own frame, numbered by cell; a locked cell shows frame 8.
			if(game.achievementLevels[cell][0] != 0){
				engine.drawImage(g,engine.cursorImage,cellX,cellY,10,cell,null);
			}else{
				engine.drawImage(g,engine.cursorImage,cellX,cellY,10,8,null);
			}
			// Marks the achievement chosen with confirm.
			if(game.achievementLevels[cell][1] != 0){
				engine.drawImage(g,engine.cursorImage,cellX,cellY,5,3,null);
			}
		}
		// Uses the same centre formula as the cells, from columnIndex and tabIndex.
		int cursorX = (((gridRight - gridLeft) / 8) + gridLeft) + (columnIndex * (gridRight - gridLeft) / 4);
		int cursorY = (((gridBottom - gridTop) / 4) + gridTop) + (tabIndex * (gridBottom - gridTop) / 2);
		if(!MenuScreen.focused)return;
		//SelectBox
		if(cursorX != -1 && cursorY != -1){
			bounce = (game.counters[0] / 2) % 3 + 1;
			engine.drawImage(g,engine.cursorImage,cursorX + bounce, cursorY + bounce,5,2,null);
		}
		gridStart = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 5, 20);
		engine.drawImage(g,engine.cursorImage,gridStart[0]-10, gridStart[1],5,0,null);

		textBoxEnd = engine.layoutPosition(null,engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 5, 26);
		engine.drawImage(g,engine.cursorImage,textBoxEnd[0]-5, textBoxEnd[1],5,1,null);

		game.dirtyFlags = 0;
	}

	final void handleKey(int keyCode, int section) {
		switch(keyCode) {
			case -6:
			case -5:
			case 53:
				// Only an unlocked achievement can be chosen. If the last achievement was the
				// chosen one, applyAchievementReward is called with its level and -1 and
				// hitPoints[0] is capped at hitPoints[1]. Then every mark is cleared and the
				// selected one is set, so at most one stays marked.
				if(game.achievementLevels[selectedAchievement][0] != 0){
					if(game.achievementLevels[game.achievementCount - 1][1] == 1){
						game.applyAchievementReward(game.achievementLevels[game.achievementCount - 1][0],-1);
						if(game.player.hitPoints[0] > game.player.hitPoints[1]){
							game.player.hitPoints[0] = game.player.hitPoints[1];
						}
					}
					for (int i = 0; i < game.achievementCount; i++) {
						game.achievementLevels[i][1] = 0;
					}
					game.achievementLevels[selectedAchievement][1] = 1;
				}
				engine.flush();
				break;
			case -7:
			{
				// Back resets the selection and scroll and drops focus.
				this.columnIndex = 0;
				this.tabIndex = 0;
				this.selectedAchievement = 0;
				textScroll = 0;
				MenuScreen.focused = false;
				engine.flush();
				break;
			}
			case -3:
			case -4:
			case 50:
			case 54:
				// Column and row are both stepped by the key, then combined as 4 * row + column.
				// Index 7 (row 1, column 3) sends the cursor back to cell 0, so that cell is never
				// selected.
				this.columnIndex = (byte)GameUtil.wrapIndex(this.columnIndex,4, keyCode,5);
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,2, keyCode,6);
				this.selectedAchievement = 4 * tabIndex + columnIndex;
				if(selectedAchievement == 7) {
					selectedAchievement = 0;
					this.columnIndex = 0;
					this.tabIndex = 0;
				}
				// Resetting scroll makes the new achievement's text start again from below the
				// box.
				textScroll = 0;
				engine.flush();
				break;
			case -2:
			case -1:
			case 52:
			case 56:
				this.columnIndex = (byte)GameUtil.wrapIndex(this.columnIndex,4, keyCode,5);
				this.tabIndex = (byte)GameUtil.wrapIndex(this.tabIndex,2, keyCode,6);
				this.selectedAchievement = 4 * tabIndex + columnIndex;
				if(selectedAchievement == 7) {
					selectedAchievement = 0;
					this.columnIndex = 0;
					this.tabIndex = 0;
				}
				textScroll = 0;
				engine.flush();
				break;
			default:
				break;
		}
		game.dirtyFlags|=1;
	}
}
