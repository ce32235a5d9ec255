/*
 * Starts a new game and checks that it opens on map 14 and that holding RIGHT moves the hero, then
 * places him at column 27 of map 14 so that walking right leads into map 26.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameStandsOnTheFirstMapWalksAndChangesMaps() throws Exception {
        Phone.start();
        Phone.newGame();
        GameWorld world = Phone.world();
        assertEquals(14, world.packedState(2, 0, false));
        int x = world.player.attributes[0];
        Phone.hold(Phone.RIGHT, () -> world.player.attributes[0] > x + 16);
        Phone.whilePaused(() -> world.scriptRunner.enterMap(14, 27, 11, 1));
        Phone.hold(Phone.RIGHT, () -> world.packedState(2, 0, false) == 26);
    }
}
