/*
 * Checks that a bridge survives a save and load. A pier is placed on the first level and saved to
 * slot 1 from the game menu. Leaving the level removes the pier, and loading slot 1 from the main
 * menu brings back both the level and the pier.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveSlotTest {

    static final int PIER = 4;

    /**
     * Scans the shared Npc.sortedItems list one entry at a time, so the count always matches the
     * parts the game holds at that moment; it is 0 on an empty list.
     */
    static int count(int type) {
        int n = 0;
        for (int i = 0; i < Npc.sortedItems.size(); i++) {
            if (((Npc) Npc.sortedItems.elementAt(i)).typeIndex == type) {
                n++;
            }
        }
        return n;
    }

    /**
     * The game menu saves the bridge to a slot (record 4 for the first), and the main
     * menu's saved bridges load it back into its level.
     */
    @Test
    public void bridgeSavedToASlotLoadsBack() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.place(PIER, 5, 8);
        assertEquals(1, count(PIER));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(8);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(3);
        assertEquals("Slot 1: Empty", HG.itemText(0));
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(8);
        // Record 4 existing and slotLevels[0] being 0 show the save went to the first slot and
        // recorded the first level.
        assertTrue(HG.hasRecord(4));
        assertEquals(0, game.slotLevels[0]);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
        // The list is empty once the level is left, so the later count of 1 can only come from the
        // load.
        assertEquals(0, count(PIER));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(3);
        assertEquals("Slot 1: Level 1", HG.itemText(0));
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(6);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        assertEquals(0, game.currentLevel);
        assertEquals(1, count(PIER));
    }
}
