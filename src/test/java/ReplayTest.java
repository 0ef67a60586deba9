import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayTest {

    /**
     * After a test, Replay shows the replay tutorial once, then the VCR bar; Play runs the
     * vehicles again, the end of the run disables play, and Exit returns to the level menu.
     */
    @Test
    public void replayRunsTheTestAgainWithTheVcrBar() throws Exception {
        final Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.startTest();
        Phone.waitForMenu(28);
        Phone.press(Phone.DOWN);
        assertEquals("Replay", HG.itemText(HG.menuCursor));
        Phone.press(Phone.FIRE);
        Phone.waitForState(150);
        // Seven FIRE presses page through the replay tutorial. It shows only once, so
        // replayHelpSeen must be true once the build state 102 returns.
        Phone.press(Phone.FIRE, 7);
        Phone.waitForState(102);
        assertEquals(8, game.layoutState);
        assertTrue(game.replayHelpSeen);

        // This never ends if no card has kind 5, so the Play card must be offered after Replay.
        while (game.cardKinds[game.selectedCard] != 5) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(5, game.playMode);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.playMode == 6 && !MovingRow.active;
            }
        }, 60000);
        // Kind 0 marks a disabled card, as in RulesTest. Card 2 must be disabled once the run has
        // ended.
        assertEquals(0, game.cardKinds[2]);

        // Exit is the card of kind 7, found by moving left from Play.
        while (game.cardKinds[game.selectedCard] != 7) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(28);
    }
}
