import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Building on the first level: cursor, cards, placing, demolishing, bombing, undo and the
 * joint loads.
 */
public class BuildTest {

    /**
     * Part type indexes as they appear in game.cardTypes and index Npc.itemData.
     */
    static final int STRUT = 1, PIER = 4;

    /**
     * A tap moves the cursor one cell; holding it at the screen edge scrolls the view.
     */
    @Test
    public void cursorMovesByCellsAndScrollsTheView() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        int x = game.cursorX;
        Phone.press(Phone.LEFT);
        // Gives the game loop time to apply the tap before cursorX is read.
        Phone.frames(3);
        assertEquals(x - Game.TILE_SIZE, game.cursorX);

        // Final so the anonymous Condition can read it; holding RIGHT must scroll past this start.
        final int view = Game.scrollX;
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Game.scrollX > view;
            }
        }, 10000);
        game.keyReleased(Phone.RIGHT);
        final Game g = game;
        // After release, the cursor's level position must settle on a whole cell, a multiple of
        // TILE_SIZE.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (g.cursorX + Game.scrollX) % Game.TILE_SIZE == 0;
            }
        }, 10000);
    }

    /**
     * The bar's cards browse left and right, '3' switches to the variant of the same
     * group, and each card carries its price.
     */
    @Test
    public void cardsBrowseSwitchVariantsAndShowPrices() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.press(Phone.FIRE);
        assertEquals(1, game.layoutState);
        // On this level the first two cards are demolish (-2, price 20) and bomb (-3, price 35).
        assertEquals(-2, game.cardTypes[0]);
        assertEquals(20, game.cardPrices[0]);
        assertEquals(-3, game.cardTypes[1]);
        assertEquals(35, game.cardPrices[1]);
        int page = game.selectedCard;
        Phone.press(Phone.RIGHT);
        assertEquals(page + 1, game.selectedCard);
        Phone.press(Phone.LEFT);
        int type = game.cardTypes[game.selectedCard];
        // A part card's price is column 0 of the attrTable row named by itemData column 8.
        short[] row = Npc.attrTable[Npc.itemData[type][8]];
        assertEquals(row[0], game.cardPrices[game.selectedCard]);
        Phone.press('3');
        int variant = game.cardTypes[game.selectedCard];
        assertTrue(variant != type);
        // A variant shares itemData column 9, its group, with the card it replaced.
        assertEquals(Npc.itemData[type][9], Npc.itemData[variant][9]);
        final Game g = game;
        // The ticker names the part only after more than 1000 ticks since the last card change, so
        // the test waits and then paints once.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Game.animTicks - g.lastChangeTick > 1000;
            }
        }, 10000);
        game.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        assertEquals(HG.getText(Npc.attrNameIds[Npc.itemData[variant][8]]), game.tickerText);
    }

    /**
     * A part goes only where it may stand; placing it pays its price, shows the
     * material hint the first time, links its joints to the bridge and lowers the load on the road
     * joints above the gap.
     */
    @Test
    public void placingChecksPaysLinksAndRecomputesLoads() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        int coins = game.coinTotal;
        int parts = Npc.sortedItems.size();
        Phone.takeCard(PIER);
        // A pier cannot stand at 5,6. FIRE there keeps the card held (state 3) and charges
        // nothing.
        Phone.moveTo(5, 6);
        Phone.press(Phone.FIRE);
        assertEquals(3, game.layoutState);
        assertFalse(game.placementValid);
        assertEquals(coins, game.coinTotal);

        // At 5,8 the pier stands and costs 20.
        Phone.moveTo(5, 8);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(coins - 20, game.coinTotal);
        assertEquals(parts + 1, Npc.sortedItems.size());
        assertTrue(HG.menuOpen);
        // Menu 115 is the material hint shown after the first placement.
        assertEquals(115, HG.menuId);
        Phone.closeHints();
        // Placing leaves the bar open; UP returns to the cursor.
        Phone.press(Phone.UP);
        PathNode joint = PathNode.grid[5][5];
        // A joint's load is cost + bonus + penalty; the strut above the pier must lower it.
        int before = joint.cost + joint.bonus + joint.penalty;
        Phone.place(STRUT, 5, 5);
        assertEquals(coins - 20 - Npc.attrTable[Npc.itemData[STRUT][8]][0], game.coinTotal);
        // Keeps the last STRUT in sortedItems, with element 0 as the starting pick.
        Npc strut = (Npc) Npc.sortedItems.elementAt(0);
        for (int i = 0; i < Npc.sortedItems.size(); i++) {
            if (((Npc) Npc.sortedItems.elementAt(i)).typeIndex == STRUT) {
                strut = (Npc) Npc.sortedItems.elementAt(i);
            }
        }
        joint = PathNode.grid[5][5];
        assertTrue(strut.linkedNodes.contains(joint));
        assertTrue(joint.cost + joint.bonus + joint.penalty < before);
        assertFalse(joint.isUnreachable());
    }

    /**
     * A pier carried down onto the bar line is refused there, and the cursor goes on into
     * the bar.
     */
    @Test
    public void pierCarriedOntoTheBarLineIsRefused() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.takeCard(PIER);
        // Row gridRows lies on barTop, the bar line below the grid.
        Phone.moveTo(5, Game.gridRows);
        assertFalse(game.placementValid);
        // DOWN from the bar line enters the bar (state 1) instead of placing.
        Phone.press(Phone.DOWN);
        Phone.frames(2);
        assertEquals(1, game.layoutState);
    }

    /**
     * Demolishing a joint costs 20 and drops the part on it, the bomb costs 35, and undo
     * gives back the last one and puts its parts back.
     */
    @Test
    public void demolishBombAndUndo() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.startFirstLevel();
        Phone.place(PIER, 5, 8);
        int coins = game.coinTotal;
        int parts = Npc.sortedItems.size();

        Phone.takeCard(-2);
        Phone.moveTo(5, 8);
        Phone.press(Phone.FIRE);
        // Lets the demolition finish before the hint is closed.
        Phone.frames(5);
        Phone.closeHints();
        assertEquals(coins - 20, game.coinTotal);
        assertEquals(parts - 1, Npc.sortedItems.size());
        // LEFT_SOFT is undo: it refunds the last charge and restores the removed part.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(coins, game.coinTotal);
        assertEquals(parts, Npc.sortedItems.size());

        // The bomb costs 35 and also removes one part.
        Phone.takeCard(-3);
        Phone.moveTo(5, 8);
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        assertEquals(coins - 35, game.coinTotal);
        assertEquals(parts - 1, Npc.sortedItems.size());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(coins, game.coinTotal);
        assertEquals(parts, Npc.sortedItems.size());
    }
}
