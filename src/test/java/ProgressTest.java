/*
 * Saves known progress values, checks that record 1 holds 84 bytes, overwrites the fields in
 * memory and runs the start-up loader. The loader's reading of the record must bring back every
 * saved value before menu 11 opens.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {

    /**
     * The progress record written after a level is what the next start reads back.
     */
    @Test
    public void progressSurvivesARestart() throws Exception {
        Game game = Phone.toMainMenu();
        game.levelResults[0] = 1;
        game.levelResults[1] = 4;
        Game.highestLevel = 2;
        Game.clearedLevels = 1L;
        Game.discoveredGroups = 6L;
        game.achievements = 5;
        game.slotLevels[2] = 7;
        game.saveProgress();
        assertEquals(84, HG.recordBytes(1).length);

        // Each field gets a value that differs from the saved one, so the checks below can only
        // pass if the load restored it.
        game.levelResults[0] = 3;
        game.levelResults[1] = 3;
        Game.highestLevel = 0;
        Game.clearedLevels = 0L;
        Game.discoveredGroups = 0L;
        game.achievements = 0;
        game.slotLevels[2] = 0;
        HG.closeMenus();
        game.startLoader(1);
        Phone.waitForMenu(11);

        assertEquals(1, game.levelResults[0]);
        assertEquals(4, game.levelResults[1]);
        assertEquals(3, game.levelResults[2]);
        assertEquals(2, Game.highestLevel);
        assertEquals(1L, Game.clearedLevels);
        assertEquals(6L, Game.discoveredGroups);
        assertEquals(5, game.achievements);
        assertEquals(7, game.slotLevels[2]);
    }
}
