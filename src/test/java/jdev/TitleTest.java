/*
 * Starts the phone on the title, checks that DOWN moves the choice, and selects the third entry.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {

    @Test
    public void titleTakesKeysAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        assertEquals(0, Phone.engine().choice);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.engine().choice);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Passes once the midlet has cleared its instance.
        Phone.waitFor(() -> CatMID.instance == null);
    }
}
