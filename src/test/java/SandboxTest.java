/*
 * Checks the sandbox end to end: only the strut group is marked as discovered, the sandbox is
 * entered through the main menu, and each part type is then checked for being offered as a card
 * and for having no limit. Last, a placement goes through even when the money cannot cover it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SandboxTest {

    static final int STRUT = 1, STRUT_GROUP = 1;

    /**
     * The sandbox offers every part group the player has discovered, without limits and
     * without the start script, and money does not stop building.
     */
    @Test
    public void sandboxOffersDiscoveredPartsAndIgnoresMoney() throws Exception {
        Game game = Phone.toMainMenu();
        Game.discoveredGroups = 1L << STRUT_GROUP;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(101);
        Phone.frames(10);
        assertEquals(1, Game.gameMode);
        assertEquals(2, game.layoutState);
        for (int type = 0; type < Npc.itemData.length; type++) {
            // A type is a card only when both bits of 0xc00 are set, and discovered only when it
            // is in group 1 with 0x800 set; the two must agree for every type.
            boolean card = (Npc.itemData[type][0] & 0xc00) == 0xc00;
            boolean discovered = Npc.itemData[type][9] == STRUT_GROUP && (Npc.itemData[type][0] & 0x800) != 0;
            assertEquals("type " + type, discovered, card);
            if (card) {
                assertEquals(-1, Npc.itemData[type][10]);
            }
        }

        // With only 5 coins the strut is still placed, so the total has to fall below zero.
        game.coinTotal = 5;
        Phone.place(STRUT, 5, 5);
        assertTrue(game.coinTotal < 0);
    }
}
