import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptBoxTest {

    /**
     * A campaign level's start script shows its text boxes one after another; FIRE or the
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
        assertEquals(4, game.layoutState);
        assertTrue(game.isRunning());
        // Each later box must replace this labels object with a different one.
        Object first = game.bottomLabels;

        Phone.press(Phone.FIRE);
        Phone.frames(10);
        int boxes = 1;
        // The layout leaves state 4 only after the last box is closed.
        while (game.layoutState == 4) {
            assertNotSame(first, game.bottomLabels);
            Phone.press(Phone.LEFT_SOFT);
            Phone.frames(10);
            boxes++;
        }
        assertTrue(boxes > 1);
        assertEquals(2, game.layoutState);
        assertFalse(game.isRunning());
    }

    /**
     * Opcode 102 swaps the top two stack values: push 5, push 3, swap, subtract gives 3 - 5.
     */
    @Test
    public void swapExchangesTheTopTwoValues() throws Exception {
        Game game = Phone.toMainMenu();
        // 100 pushes the value in the next four bytes, 102 swaps and 115 subtracts.
        game.levelScripts = new byte[][] { { 100, 0, 0, 0, 5, 100, 0, 0, 0, 3, 102, 115 } };
        int[] script = new int[20];
        game.initState(script, 0);
        game.runScript(script);
        // Without the swap the result would be 5 - 3 = 2.
        assertEquals(-2, script[12]);
    }
}
