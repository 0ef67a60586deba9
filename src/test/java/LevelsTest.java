/*
 * Drives the level loader and its script reader directly. The first test loads each of the 32
 * levels as a fresh campaign level through startLoader(101) and checks the fields the load fills
 * in. The second calls the private readScripts by reflection on a stream that returns at most one
 * byte per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class LevelsTest {

    /**
     * Every level of /data loads through the game's own loader with its layers, parts, road,
     * vehicles, named part cards and, for the campaign, its start script's first text box.
     */
    @Test
    public void all32LevelsLoad() throws Exception {
        Game game = Phone.toMainMenu();
        HG.menuOpen = false;
        boolean[] worlds = new boolean[3];
        for (int level = 0; level < 32; level++) {
            game.currentLevel = level;
            Game.gameMode = 0;
            game.loadSlot = -1;
            // Resets the 101 left by the previous level, so waitForState below waits for this load
            // instead of returning at once.
            Game.screenState = 0;
            game.startLoader(101);
            Phone.waitForState(101);
            String at = "level " + level;
            assertEquals(at, level, game.currentLevel);
            assertNotNull(at, Game.backdrop);
            assertNotNull(at, Game.wallLayer);
            assertNotNull(at, Game.objectLayer);
            assertNotNull(at, Game.terrainLayer);
            assertTrue(at, Game.roadRows >= 1);
            for (int row = 0; row < Game.roadRows; row++) {
                assertTrue(at, Npc.roadTypes[row] >= 0);
            }
            assertTrue(at, Npc.sortedItems.size() > 0);
            assertTrue(at, MovingRow.rows.size() > 0);
            assertTrue(at, game.cardCount > 2);
            // Only levels below 30 are campaign levels with a start script, which holds the game
            // in layout 4.
            if (level < 30) {
                assertNotNull(at, game.levelScripts);
                assertEquals(at, 4, game.layoutState);
                assertTrue(at, ((int[]) game.bottomLabels[0])[9] > 0);
            }
            // Cards 0 and 1 are demolish and bomb, so named part cards start at 2; a negative
            // attribute index falls back to text 207 instead of a name.
            for (int card = 2; card < game.cardCount; card++) {
                short attr = Npc.itemData[game.cardTypes[card]][8];
                assertNotNull(at, attr < 0 ? HG.getText(207) : HG.getText(Npc.attrNameIds[attr]));
            }
            worlds[Game.theme] = true;
        }
        // Each of the three themes must appear in at least one level.
        assertTrue(worlds[0] && worlds[1] && worlds[2]);
    }

    /**
     * A level's script chunks are read whole from a stream that hands out one byte a read.
     */
    @Test
    public void chunksAreReadWholeFromAShortReadingStream() throws Exception {
        Game game = Phone.toMainMenu();
        ByteArrayInputStream bytes = new ByteArrayInputStream(new byte[] { 1, 0, 3, 7, 8, 9 }) {
            // Caps every read at one byte, so a reader that trusts a single read would get only
            // the 7; readScripts must loop until the chunk is full.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Method readScripts = Game.class.getDeclaredMethod("readScripts", DataInputStream.class);
        readScripts.setAccessible(true);
        readScripts.invoke(game, new DataInputStream(bytes));
        assertArrayEquals(new byte[] { 7, 8, 9 }, game.levelScripts[0]);
    }
}
