import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {

    /**
     * The right soft key opens the game menu and holds the level; Resume goes back to it
     * and Main menu leaves it.
     */
    @Test
    public void gameMenuResumesOrLeaves() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8);
        assertTrue(Game.gameMenuOpen);
        // The build clock must not advance while menu 8 is open.
        int clock = game.elapsed;
        Phone.frames(10);
        assertEquals(clock, game.elapsed);

        // FIRE on the first item, Resume, returns to state 101 with no menu.
        Phone.press(Phone.FIRE);
        assertFalse(Game.gameMenuOpen);
        assertFalse(HG.menuOpen);
        assertEquals(101, Game.screenState);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8);
        // Main menu is the fourth item; leaving goes through state 5 to menu 0.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.waitForMenu(0);
        assertFalse(Game.gameMenuOpen);
    }
}
