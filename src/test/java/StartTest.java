/*
 * A watcher thread polls the shared Game.screenState every millisecond and records each change
 * until state 2 shows an open menu. The test then checks that -2 came before 2 and that menu 11 is
 * open with loading at 100. It also checks that the third entry leads to state 5 with menu 0 and
 * sound mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

    /**
     * The MIDlet starts as the phone starts it, shows the loading screen and reaches the
     * start-up menu, then the main menu.
     */
    @Test
    public void startShowsLoaderThenStartUpMenuThenMainMenu() throws Exception {
        final Vector states = new Vector();
        Thread watcher = new Thread() {
            public void run() {
                int last = Integer.MIN_VALUE;
                while (!(Game.screenState == 2 && HG.menuOpen)) {
                    if (Game.screenState != last) {
                        last = Game.screenState;
                        states.addElement(new Integer(last));
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The state is added once more after the loop, so the final state 2 is in the list
                // even if the poll missed the change.
                states.addElement(new Integer(Game.screenState));
            }
        };
        watcher.start();
        Phone.start();
        watcher.join(20000);
        assertTrue(states.toString(), states.contains(new Integer(-2)));
        assertTrue(states.toString(), states.indexOf(new Integer(-2)) < states.indexOf(new Integer(2)));
        assertEquals(11, HG.menuId);
        assertEquals(100, LoadProgress.percent);

        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        assertEquals(0, HG.menuId);
        assertTrue(HG.menuOpen);
        assertTrue(HG.isSoundMode(0));
    }
}
