import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starting the test and failing it.
 */
public class TestRunTest {

    /**
     * GO asks first; FIRE saves the bridge to the autosave record, starts the vehicles and
     * the camera follows them.
     */
    @Test
    public void goSavesTheBridgeAndStartsTheVehicles() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        int parts = Npc.sortedItems.size();
        // '#' is GO. Layout state 6 asks for confirmation, and the vehicles stay still until FIRE.
        Phone.press('#');
        assertEquals(6, game.layoutState);
        assertFalse(MovingRow.active);
        Phone.press(Phone.FIRE);
        assertTrue(MovingRow.active);

        // The first two ints of the autosave are skipped. The fourth must equal the part count
        // taken before GO, so the save holds the bridge as built.
        HG.openRecord(Game.autosaveRecord);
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
        assertEquals(0, game.layoutState);
        // Scroll mode 2 is the camera following the vehicles.
        assertEquals(2, Game.scrollMode);
    }

    /**
     * An unbuilt bridge breaks under the vehicles and the level is failed; Retry reloads
     * the bridge from the autosave.
     */
    @Test
    public void failedTestMarksTheLevelAndRetryReloadsTheAutosave() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        // Frames pass first so the build clock is above zero when the test starts.
        Phone.frames(20);
        Phone.startTest();
        int clock = game.elapsed;
        assertTrue(clock > 0);
        Phone.waitForMenu(28);
        assertFalse(Game.levelPassed);
        assertFalse(PathNode.roadIntact);
        // Result 4 marks a failed level, apart from the medals 0 to 2.
        assertEquals(4, game.levelResults[0]);
        assertEquals("Retry", HG.itemText(0));

        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        // Retry restores the build clock to within 100 ms. With no parts built, the coins return
        // to the start amount.
        assertEquals(clock, game.elapsed, 100);
        assertTrue(PathNode.roadIntact);
        assertEquals(game.startCoins, game.coinTotal);
    }

    /**
     * A vehicle waiting left of the map neither lands nor hits: with the road's first cell gone
     * once the test runs, the head at its start lies in column -1, not 0.
     */
    @Test
    public void vehicleLeftOfTheMapDoesNotLand() throws Exception {
        Phone.toMainMenu();
        Phone.startFirstLevel();
        int landings = Game.singlesLost + Game.convoysLost + Game.heavyTrucksLost;
        Phone.startTest();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MovingRow.anyInitialized();
            }
        }, 10000);
        // Vehicles still left of the map lie in column -1. Had they been placed in column 0, these
        // emptied cells would count as landings or losses.
        for (int row = 0; row < Game.roadRows; row++) {
            Game.roadCells[row][0] = null;
        }
        Phone.frames(5);
        assertEquals(landings, Game.singlesLost + Game.convoysLost + Game.heavyTrucksLost);
    }

    /**
     * A joint that breaks releases every part that rests on it, and its neighbours keep the
     * stats of their other links: the hub's links to a and c share one stats array, to b another.
     */
    @Test
    public void brokenJointReleasesItsPartsAndKeepsOtherLinks() throws Exception {
        Phone.toMainMenu();
        Phone.startFirstLevel();
        // The pier on the bed and the strut above it both attach to the joint at column 5, row 8.
        Phone.place(4, 5, 8);
        Phone.place(1, 5, 5);
        PathNode joint = PathNode.grid[5][8];
        assertEquals(2, joint.attachedParts.size());
        joint.removeNode();
        assertEquals(0, joint.attachedParts.size());

        // Index 11 of a stats array becomes the node's bonus. So a keeps 1 from wood and b keeps
        // 10 from steel.
        short[] wood = new short[14];
        short[] steel = new short[14];
        wood[11] = 1;
        steel[11] = 10;
        PathNode hub = PathNode.findOrCreate(null, 10, 1, wood);
        PathNode a = PathNode.findOrCreate(null, 11, 1, wood);
        PathNode b = PathNode.findOrCreate(null, 12, 1, steel);
        PathNode c = PathNode.findOrCreate(null, 13, 1, wood);
        hub.addNeighbour(a, wood);
        hub.addNeighbour(b, steel);
        hub.addNeighbour(c, wood);
        // Removing c first must not clear the wood array that a still shares with the hub.
        c.removeNode();
        hub.removeNode();
        assertEquals(1, a.bonus);
        assertEquals(10, b.bonus);
    }
}
