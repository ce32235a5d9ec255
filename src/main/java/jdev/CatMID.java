package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

	public static CatMID instance;
	private Session game = new Session();
	public static boolean started;
	public static GameScreen canvas;

	public CatMID() {
		if (game == null) {
			game = new Session();
		}
		instance = this;
		game.active = true;
		canvas = new GameScreen(instance, game);
		Display.getDisplay(this).setCurrent(canvas);
		started = true;
	}

	public void startApp() {
		new Thread(new GameLoop(this)).start();
	}

	public void pauseApp() {
		if (game != null && GameUtil.screenState != 102) {
			game.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void resumeGame() {
		if (game != null && GameUtil.screenState == 102) {
			game.showNotify();
		}
	}

	public void pauseGame() {
		pauseApp();
	}

	public void destroyGame(boolean unconditional) {
		destroyApp(unconditional);
	}
}
