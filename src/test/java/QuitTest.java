/*
 * From the main menu, four DOWNs reach Quit. FIRE then leads to state 4, after which the game is
 * inactive, no menu is open and MicroEmulator holds no context for the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

    /**
     * Quit in the main menu ends the MIDlet.
     */
    @Test
    public void quitDestroysTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        Phone.frames(5);
        assertFalse(Game.active);
        assertFalse(HG.menuOpen);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(HG.midlet));
        assertEquals(4, Game.screenState);
    }
}
