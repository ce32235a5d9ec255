package jdev;

/** The logic loop: one frame every 50 ms while the MIDlet lives; a second start (after a pause) resumes the first. */
final class GameLoop implements Runnable {

    private static boolean running;
    private final CatMID midlet;

    GameLoop(CatMID midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // The class lock lets only one start see running false; any later start resumes the game
        // instead of opening a second loop.
        synchronized (GameLoop.class) {
            if (running) {
                midlet.resumeGame();
                return;
            }
            running = true;
        }
        Session engine = CatMID.canvas.engine;
        engine.init();
        while (engine.active && CatMID.instance == midlet) {
            long start = System.currentTimeMillis();
            engine.tick();
            // Sleeps what is left of 50 ms, at least 1: a 20 ms frame sleeps 30, a 70 ms frame
            // sleeps 1.
            GameUtil.sleep((int) Math.max(1, 50 - (System.currentTimeMillis() - start)));
        }
        running = false;
    }
}
