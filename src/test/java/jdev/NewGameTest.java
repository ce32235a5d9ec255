package jdev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameWalks() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        GameWorld world = Phone.session().currentMap;
        Phone.waitFor(() -> world.player != null && world.getStat(0, 0, false) == 4);
        int x = world.player.attributes[0];
        System.out.println("player at " + world.player.attributes[0] + "," + world.player.attributes[1] + " level " + world.getStat(2, 0, false));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        System.out.println("player at " + world.player.attributes[0] + "," + world.player.attributes[1]);
        assertTrue(world.player.attributes[0] > x);
    }
}
