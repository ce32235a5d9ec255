package jdev;

import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game on the MicroEmulator device without a window, driven with the phone's key codes. */
final class Phone {

    /**
     * The negative codes the device sends for its arrows, fire and soft keys, as the game's key
     * handling receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts CatMID as the phone does and waits for the title screen. */
    static void start() throws Exception {
        // The system class loader keeps the game's classes in the tests' loader, so the statics
        // read here are the ones the game sets.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "jdev.CatMID"});
        waitFor(() -> GameUtil.screenState == 100);
    }

    /** From the title: 新游戏, then waits until the hero stands on the first map. */
    static void newGame() throws Exception {
        press(FIRE);
        // State 4 is what every test waits for as free play on a map. The player check comes
        // first.
        waitFor(() -> world().player != null && world().packedState(0, 0, false) == 4);
    }

    static Session engine() {
        return CatMID.canvas.engine;
    }

    static GameWorld world() {
        return engine().world;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A press and a release of one key, as a player's thumb gives them. */
    static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        // Each pause gives the game's loop time to see the key down, then up, before the next key
        // comes.
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds a key down until the condition holds (at most ten seconds). */
    static void hold(int key, Callable<Boolean> until) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(until);
        } finally {
            display().keyReleased(key);
            Thread.sleep(150);
        }
    }

    /** Runs `change` while the game stands still in the phone's pause, then resumes it. */
    static void whilePaused(Runnable change) throws InterruptedException {
        // While paused the game's frame counter stands still, so `change` cannot race the game's
        // thread.
        CatMID.instance.pauseApp();
        Thread.sleep(150);
        change.run();
        CatMID.instance.resumeGame();
        Thread.sleep(150);
    }

    /** The lines of the dialog on screen, joined ("" when there is none). */
    static String shown() {
        String[] lines = TextDialog.lines;
        return lines == null ? "" : String.join("", lines);
    }

    /** Waits for a dialog showing `part`, answers it with `key` and waits until it is gone. */
    static void answer(String part, int key) throws Exception {
        waitFor(() -> shown().contains(part));
        Thread.sleep(300);
        press(key);
        waitFor(() -> !shown().contains(part));
    }

    /** Waits up to ten seconds for the condition. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError, so JUnit reports a failure rather than an error.
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
