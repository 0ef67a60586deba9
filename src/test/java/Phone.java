import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet the way MicroEmulator does, headless with a 240x320 screen in this JVM, and
 * presses keys through Game's own key callbacks.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
        RIGHT_SOFT = -7;

    static boolean started;

    public static synchronized Game start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "HG" });
        }
        waitFor(new Condition() {
            public boolean holds() {
                return Game.getInstance() != null;
            }
        }, 10000);
        return Game.getInstance();
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Waits until the condition holds, failing after the given time.
     */
    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    public static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return Game.lastKeyCode == state;
            }
        }, 20000);
    }

    public static void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    /**
     * One press and release, with frames in between as a player's thumb would give.
     */
    public static void press(int keyCode) throws Exception {
        Game game = Game.getInstance();
        game.keyPressed(keyCode);
        frames(2);
        game.keyReleased(keyCode);
        frames(2);
    }

    public static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * From the start-up menu to the main menu, sound off.
     */
    public static void toMainMenu() throws Exception {
        waitForState(2);
        press(DOWN, 2);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return Game.lastKeyCode == 5 && HG.menuOpen && HG.menuId == 0;
            }
        }, 20000);
    }

    static {
        if (Canvas.FIRE != 8) {
            throw new IllegalStateException();
        }
    }
}
