import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that building and the results rest on, on the first level (a gap between two cliffs).
 */
public class RulesTest {

    /**
     * These are tile units. Column GAP lies inside the gap and ROAD is the road row.
     */
    static final int STRUT = 1, PIER = 4, GAP = 5, ROAD = 5;

    /**
     * Foundations stand only on the river bed row of a gap; free parts only inside the level and
     * not under the terrain.
     */
    @Test
    public void placementChecks() throws Exception {
        Phone.toMainMenu();
        Phone.startFirstLevel();
        // The river bed is two rows above the bottom, so it is row 8 when the grid has 10 rows.
        int bed = Game.gridRows - 2;
        // canPlace takes pixels, so tile numbers are multiplied by TILE_SIZE.
        assertTrue(Npc.canPlace(PIER, GAP * Game.TILE_SIZE, bed * Game.TILE_SIZE));
        assertFalse(Npc.canPlace(PIER, GAP * Game.TILE_SIZE, (bed - 1) * Game.TILE_SIZE));
        // The same bed row at column 1 lies outside the gap, so a foundation is refused there.
        assertFalse(Npc.canPlace(PIER, 1 * Game.TILE_SIZE, bed * Game.TILE_SIZE));
        assertTrue(Npc.canPlace(STRUT, GAP * Game.TILE_SIZE, ROAD * Game.TILE_SIZE));
        // One column past the terrain's width is outside the level.
        assertFalse(Npc.canPlace(STRUT, (Game.terrainLayer.length + 1) * Game.TILE_SIZE, ROAD * Game.TILE_SIZE));
        // Column 1, one row below the road, lies under the terrain.
        assertFalse(Npc.canPlace(STRUT, 1 * Game.TILE_SIZE, (ROAD + 1) * Game.TILE_SIZE));
    }

    /**
     * Each action is paid from the budget; a card the money no longer covers is disabled and
     * cannot be taken, so the budget never goes below zero.
     */
    @Test
    public void priceAndBudget() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        // The strut's price is column 0 of the attribute row that column 8 of its item data points
        // to.
        int price = Npc.attrTable[Npc.itemData[STRUT][8]][0];
        // Each pass must cost exactly 35 coins, and the loop stops once fewer than 35 remain.
        while (game.coinTotal >= 35) {
            int coins = game.coinTotal;
            Phone.takeCard(-3);
            Phone.moveTo(GAP, 1);
            Phone.press(Phone.FIRE);
            Phone.frames(2);
            assertEquals(coins - 35, game.coinTotal);
        }
        // With too little money left, card 1 is disabled and FIRE leaves the layout in state 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.layoutState);
        assertEquals(0, game.cardKinds[1]);
        while (game.cardTypes[game.selectedCard] != STRUT) {
            Phone.press(Phone.RIGHT);
        }
        // The strut card is enabled (-1) only while the coins cover its price.
        assertEquals(game.coinTotal >= price ? -1 : 0, game.cardKinds[game.selectedCard]);
        // This moves back onto the disabled card 1. FIRE must not take it, so state stays 1 and
        // the budget stays at zero or above.
        Phone.press(Phone.LEFT, game.selectedCard - 1);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.layoutState);
        assertTrue(game.coinTotal >= 0);
    }

    /**
     * The medal is 2 less one for each target met (money spent, build time), and a better medal
     * already won is kept.
     */
    @Test
    public void medalRuleKeepsTheBest() throws Exception {
        Game game = Phone.toMainMenu();
        // Lower is better, and a difference of 0 counts as met. For example, case 2 meets both
        // targets: 2 - 1 - 1 = 0. Case 3 keeps its earlier 0 although it meets neither target.
        int[][] cases = {
            // earlier medal, spent minus goal, seconds minus limit, medal after
            { 3, 10, 5, 2 }, { 3, 0, 5, 1 }, { 3, 0, 0, 0 }, { 0, 10, 5, 0 } };
        for (int i = 0; i < cases.length; i++) {
            Phone.startFirstLevel();
            game.levelResults[0] = (byte) cases[i][0];
            // The amount spent is start minus total, so this spends goal plus the difference.
            game.coinTotal = game.startCoins - (game.coinGoal + cases[i][1]);
            // elapsed counts milliseconds.
            game.elapsed = (game.timeTarget + cases[i][2]) * 1000;
            Game.levelPassed = true;
            game.setState(110);
            Phone.waitForCountUp();
            Phone.press(Phone.FIRE);
            Phone.waitForAnyMenu(5000);
            assertEquals("case " + i, cases[i][3], game.levelResults[0]);
            Phone.toMainMenu();
        }
    }

    /**
     * The cleared-levels achievements count the level just cleared once: replaying the first of
     * four cleared levels gives the first achievement but not the one for five.
     */
    @Test
    public void replayedLevelCountsOnceForClearedLevels() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        // Level 0, the one being cleared again, is among these four, so the count must stay at
        // four rather than five.
        for (int level = 0; level < 4; level++) {
            game.levelResults[level] = 1;
        }
        game.achievements = 0;
        Game.levelPassed = true;
        game.setState(110);
        // Only the lowest achievement bit may be set.
        assertEquals(1, game.achievements & 3);
    }
}
