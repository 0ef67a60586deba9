import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialLevelsTest {

    /**
     * Ten '*' in the main menu open the hidden menu of the special levels; level 31 ends
     * with the four pages of its ending, then the main menu. Once the campaign is cleared the
     * level choice offers level 30, whose failed test returns to the main menu and leaves no
     * autosave to resume.
     */
    @Test
    public void specialLevelsAndTheirEndings() throws Exception {
        Game game = Phone.toMainMenu();
        // Ten '*' presses open hidden menu 15, whose second item starts level 31.
        Phone.press('*', 10);
        Phone.waitForMenu(15);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(31, game.currentLevel);
        Phone.closeScript();
        Phone.startTest();
        Phone.waitForState(120);
        // The ending pages are states 120 to 123, and each FIRE moves one page on.
        for (int page = 121; page <= 123; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page, Game.screenState);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.waitForMenu(0);

        // Level 30 is offered only once levels 0 to 29 are cleared.
        for (int level = 0; level < 30; level++) {
            game.levelResults[level] = 1;
        }
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);
        Phone.press(Phone.RIGHT);
        assertEquals("Special level: Not tried", HG.itemText(0));
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(30, game.currentLevel);
        Phone.closeScript();
        Phone.startTest();
        // The autosave exists while the test runs and is deleted when it fails, so nothing is left
        // to resume.
        assertTrue(HG.hasRecord(Game.autosaveRecord));
        Phone.waitForState(5);
        Phone.waitForMenu(0);
        assertFalse(HG.hasRecord(Game.autosaveRecord));
    }
}
