import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starting the test and failing it.
 */
public class TestRunTest {

    /**
     * Job 10: GO asks first; FIRE saves the bridge to the autosave record, starts the vehicles and
     * the camera follows them.
     */
    @Test
    public void goSavesTheBridgeAndStartsTheVehicles() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        int parts = Npc.sortedItems.size();
        Phone.press('#');
        assertEquals(6, game.delayTicks);
        assertFalse(MovingRow.active);
        Phone.press(Phone.FIRE);
        assertTrue(MovingRow.active);

        HG.openRecord(Game.exitCode);
        HG.dataIn.readInt();
        HG.dataIn.readInt();
        assertEquals(0, HG.dataIn.readInt());
        assertEquals(parts, HG.dataIn.readInt());

        Phone.closeHints();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MovingRow.anyInitialized();
            }
        }, 10000);
        assertEquals(0, game.delayTicks);
        assertEquals(2, Game.gameState);
    }

    /**
     * Job 12: an unbuilt bridge breaks under the vehicles and the level is failed; Retry reloads
     * the bridge from the autosave.
     */
    @Test
    public void failedTestMarksTheLevelAndRetryReloadsTheAutosave() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.frames(20);
        Phone.startTest();
        int clock = game.elapsed;
        assertTrue(clock > 0);
        Phone.waitForMenu(28);
        assertFalse(Game.confirming);
        assertFalse(PathNode.alertPending);
        assertEquals(4, game.cardProgress[0]);
        assertEquals("Retry", HG.itemText(0));

        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(clock, game.elapsed, 100);
        assertTrue(PathNode.alertPending);
        assertEquals(game.maxSteps, game.coinTotal);
    }
}
