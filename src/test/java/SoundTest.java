/*
 * Checks sound by its effects. After the start choice, menu music (sound 0) plays in mode 1.
 * Choosing mode 0 in the Sound menu stops it and leaves the cursor on that entry. In the first
 * level, none of sounds 0 to 9 plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    /**
     * The sound mode chosen at the start and in the Sound menu decides the menu music and
     * the level music.
     */
    @Test
    public void soundModeDecidesMenuAndLevelMusic() throws Exception {
        Phone.start();
        Phone.waitForState(2);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
        // The music can start some frames after the menu opens, so the test waits up to a minute
        // before the asserts.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return HG.isSoundPlaying(0);
            }
        }, 60000);
        assertTrue(HG.isSoundMode(1));
        assertTrue(HG.isSoundPlaying(0));

        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(4);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0);
        assertTrue(HG.isSoundMode(0));
        assertFalse(HG.isSoundPlaying(0));
        assertEquals(3, HG.menuCursor);

        Phone.press(Phone.UP, 3);
        Phone.startFirstLevel();
        for (int id = 0; id < 10; id++) {
            assertFalse("sound " + id, HG.isSoundPlaying(id));
        }
    }
}
