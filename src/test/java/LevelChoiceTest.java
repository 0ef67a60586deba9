import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelChoiceTest {

    /**
     * The level choice shows each level's medal and lock; a locked level does not start,
     * the first one does, as a fresh campaign level.
     */
    @Test
    public void onlyUnlockedLevelsStart() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);
        assertEquals("Level 1: Not tried", HG.itemText(0));
        Phone.press(Phone.RIGHT);
        assertEquals("Level 2: Locked", HG.itemText(0));
        // FIRE on a locked level keeps state 5 with menu 2 open.
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals(5, Game.screenState);
        assertEquals(2, HG.menuId);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(0, game.currentLevel);
        assertEquals(0, Game.gameMode);
        // loadSlot -1 and coinTotal equal to startCoins mark a fresh level, not a saved one.
        assertEquals(-1, game.loadSlot);
        assertEquals(game.startCoins, game.coinTotal);
        assertTrue(Npc.sortedItems.size() > 0);
    }
}
