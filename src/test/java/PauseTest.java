import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    /**
     * '0' pauses and resumes a level, and so does the phone hiding the game; while paused
     * the build clock stands still.
     */
    @Test
    public void zeroKeyAndHidingPauseTheLevel() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.press('0');
        assertTrue(Game.paused);
        int clock = game.elapsed;
        Phone.frames(10);
        assertEquals(clock, game.elapsed);
        Phone.press('0');
        assertFalse(Game.paused);
        Phone.frames(10);
        assertTrue(game.elapsed > clock);

        // The phone hiding the game pauses it like '0', and '0' resumes either way.
        game.hideNotify();
        assertTrue(Game.paused);
        Phone.press('0');
        assertFalse(Game.paused);
    }
}
