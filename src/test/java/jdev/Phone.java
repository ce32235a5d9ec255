package jdev;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game on the MicroEmulator device without a window, driven with the phone's key codes. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts CatMID as the phone does and waits for the title screen. */
    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "jdev.CatMID"});
        waitFor(() -> GameUtil.screenState == 100);
    }

    static Session session() {
        return CatMID.canvas.session;
    }

    /** A press and a release of one key, as a player's thumb gives them. */
    static void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    /** Waits up to ten seconds for the condition. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
