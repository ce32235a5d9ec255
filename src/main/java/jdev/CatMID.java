/*
 * MIDlet entry point: the constructor creates the Session, wraps it in a GameScreen and makes that
 * the current display, and startApp runs a GameLoop on a new thread. Pausing and resuming are
 * forwarded to the session's hideNotify and showNotify, gated on GameUtil.screenState.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

	public static CatMID instance;
	private Session engine = new Session();
	public static boolean started;
	public static GameScreen canvas;

	public CatMID() {
		if (engine == null) {
			engine = new Session();
		}
		instance = this;
		engine.active = true;
		canvas = new GameScreen(instance, engine);
		Display.getDisplay(this).setCurrent(canvas);
		started = true;
	}

	public void startApp() {
		new Thread(new GameLoop(this)).start();
	}

	public void pauseApp() {
		// pauseApp and resumeGame test screenState against the same value with opposite
		// conditions, so for any given state only one of them reaches the session.
		if (engine != null && GameUtil.screenState != 102) {
			engine.hideNotify();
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
		if (engine != null && GameUtil.screenState == 102) {
			engine.showNotify();
		}
	}

	public void pauseGame() {
		pauseApp();
	}

	public void destroyGame(boolean unconditional) {
		destroyApp(unconditional);
	}
}
