import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PassTest {

    static final int STRUT = 1, PIER = 4;

    /**
     * A bridge that holds passes the test; the results screen counts up the money spent
     * and the time, and the second FIRE stores the medal, the unlocks and the progress record and
     * announces the new achievement before the level menu.
     */
    @Test
    public void passingStoresMedalUnlocksAndProgress() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.place(PIER, 5, 8);
        Phone.place(STRUT, 5, 5);
        Phone.startTest();
        Phone.waitForState(110);
        assertTrue(Game.levelPassed);
        // On the results screen coinTotal holds the money spent, and shownCoins counts up to it.
        int spent = game.coinTotal;
        assertEquals(20 + Npc.attrTable[Npc.itemData[STRUT][8]][0], spent);
        Phone.waitForCountUp();

        Phone.press(Phone.FIRE);
        Phone.waitForMenu(32);
        // Medal 0 is best. Meeting coinGoal removes one step and meeting timeTarget another: both
        // met gives 0, neither gives 2.
        int medal = 2 - (spent <= game.coinGoal ? 1 : 0) - (game.queryValue(0) <= game.timeTarget ? 1 : 0);
        assertEquals(medal, game.levelResults[0]);
        // Passing level 0 raises highestLevel to 2 and sets bit 0 of clearedLevels.
        assertEquals(2, Game.highestLevel);
        assertEquals(1L, Game.clearedLevels & 1L);
        assertEquals(1, game.newAchievements & 1);
        HG.openRecord(1);
        // In record 1 the level results start at byte 48, level 0 first.
        HG.dataIn.skipBytes(48);
        assertEquals(medal, HG.dataIn.readByte());

        Phone.press(Phone.FIRE);
        Phone.waitForMenu(28);
        // Announcing the achievement clears newAchievements before menu 28 opens.
        assertEquals(0, game.newAchievements);
        assertEquals("Next level", HG.itemText(1));
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);
        assertEquals("Level 1: " + HG.getText(436 + medal), HG.itemText(0));
        // Two steps right is level 3, unlocked now.
        Phone.press(Phone.RIGHT, 2);
        assertEquals("Level 3: Not tried", HG.itemText(0));
    }
}
