import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptBoxTest {

    /**
     * Job 4: a campaign level's start script shows its text boxes one after another; FIRE or the
     * left soft key closes each, and the level then goes to the build cursor.
     */
    @Test
    public void startScriptBoxesCloseOnFireAndSoftKey() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        Phone.frames(10);
        assertEquals(4, game.delayTicks);
        assertTrue(game.isRunning());
        Object first = game.bottomLabels;

        Phone.press(Phone.FIRE);
        Phone.frames(10);
        int boxes = 1;
        while (game.delayTicks == 4) {
            assertNotSame(first, game.bottomLabels);
            Phone.press(Phone.LEFT_SOFT);
            Phone.frames(10);
            boxes++;
        }
        assertTrue(boxes > 1);
        assertEquals(2, game.delayTicks);
        assertFalse(game.isRunning());
    }
}
