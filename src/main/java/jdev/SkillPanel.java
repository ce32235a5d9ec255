package jdev;

import javax.microedition.lcdui.Graphics;

/** Menu page 4 (地图): the map the hero stands on, and after a task is taken, where that task leads (line 1 of its text). */
final class SkillPanel extends ItemMenu {

    SkillPanel(GameWorld game) {
        super(game);
        this.engine = game.engine;
    }

    final void paint(Graphics g) {
        // The place name and the task text below it are both placed from the returned corner;
        // top[0] is the left margin used on both sides.
        short[] top = engine.layoutPosition(null, engine.layout, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 4, 16);
        int y = top[1] + 4;
        // packedState(2, 0, false) is the map number, so the place name is that line of text table
        // 7.
        String place = GameUtil.textLine(engine.texts[7], game.packedState(2, 0, false));
        GameUtil.drawText(place, GameUtil.screenWidth / 2, y, g, 65535, 3481451, 17);
        if (game.acceptedTask != -1) {
            String[] lines = GameUtil.wrapText(GameUtil.textLine(engine.texts[17 + game.acceptedTask], 1), GameUtil.screenWidth - (top[0] << 1), false, 0, true);
            for (int i = 0; i < lines.length; i++) {
                // The task lines start two line heights below the place name.
                GameUtil.drawText(lines[i], top[0], y + (i + 2) * GameUtil.lineHeight, g, 65535, 3481451, 20);
            }
        }
        game.dirtyFlags = 0;
    }

    final void handleKey(int keyCode, int section) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                // With a task shown, these keys close the page; otherwise they only take focus off
                // the page.
                if (game.acceptedTask != -1) {
                    // the end of a task offer: back to the game
                    game.acceptedTask = -1;
                    MenuScreen.startPage = 0;
                    closePage();
                } else {
                    MenuScreen.focused = false;
                }
                engine.flush();
                break;
            default:
                break;
        }
    }
}
