import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menus at the ends of the campaign and at the next start.
 */
public class EndMenusTest {

    /**
     * Clearing the last uncleared level opens menu 29, which leads to the special level; passing
     * the special level opens menu 7, which leads to the final level.
     */
    @Test
    public void lastLevelLeadsToSpecialThenFinalLevel() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        // Result 0 counts as cleared, so level 0 is the only uncleared level left.
        for (int level = 1; level < 30; level++) {
            game.levelResults[level] = 0;
        }
        Game.levelPassed = true;
        // State 110 is the results screen; levelPassed makes it a pass.
        game.setState(110);
        Phone.waitForCountUp();
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(29);
        assertEquals("Special level", HG.itemText(0));
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        // Level 30 is the special level, 31 the final one.
        assertEquals(30, game.currentLevel);

        Phone.closeScript();
        Game.levelPassed = true;
        // Ending the special level as passed must open menu 7.
        game.setState(103);
        Phone.waitForMenu(7);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(31, game.currentLevel);
    }

    /**
     * At the next start an autosave from before is offered over the main menu: Back keeps the main
     * menu, Continue reopens the saved bridge.
     */
    @Test
    public void nextStartOffersTheAutosave() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        // Runs the test so a bridge exists to be offered later; any menu marks its end.
        Phone.startTest();
        Phone.waitForAnyMenu(60000);
        int parts = Npc.sortedItems.size();

        HG.closeMenus();
        // Loader mode 1 replays the start: menu 11, then menu 1 offering the autosave.
        game.startLoader(1);
        Phone.waitForMenu(11);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(1);
        // Back declines the offer and leaves the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0);

        HG.closeMenus();
        game.startLoader(1);
        Phone.waitForMenu(11);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(1);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(0, game.currentLevel);
        assertTrue(Npc.sortedItems.size() >= parts);
    }
}
