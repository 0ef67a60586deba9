/**
 * Starts the MIDlet the way MicroEmulator does, headless with a 240x320 screen in this JVM, and
 * presses keys through Game's own key callbacks.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
        RIGHT_SOFT = -7;

    /**
     * The emulator starts once per JVM; later tests reuse the running MIDlet.
     */
    static boolean started;

    public static synchronized Game start() throws Exception {
        if (!started) {
            started = true;
            // The system class loader keeps the MIDlet's classes shared with the tests, so both
            // see the same static fields.
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "HG" });
        }
        // getInstance stays null until the MIDlet has built its Game.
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
        // Polls every 5 ms. On timeout it reports state, layout and menu, with -1 for none, to
        // show where it stuck.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Game game = Game.getInstance();
                throw new AssertionError("timed out in state " + Game.screenState + ", layout "
                    + (game == null ? -1 : game.layoutState) + ", menu " + (HG.menuOpen ? HG.menuId : -1));
            }
            Thread.sleep(5);
        }
    }

    public static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return Game.screenState == state;
            }
        }, 60000);
    }

    /**
     * Sleeps n times 60 ms; nothing synchronises with the game's actual frames.
     */
    public static void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    /**
     * One press and release, with frames in between as a player's thumb would give.
     */
    public static void press(int keyCode) throws Exception {
        Game game = Game.getInstance();
        game.keyPressed(keyCode);
        // The pause lets the game loop see the key held before it is released.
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
     * Starts the phone and goes from the start-up menu to the main menu, sound off.
     */
    public static Game toMainMenu() throws Exception {
        // Later calls skip the start-up menu. Loader mode 5 goes straight to the main menu once
        // the previous test's menus and pause are cleared.
        if (started) {
            HG.closeMenus();
            Game.paused = false;
            start().startLoader(5);
            waitForMenu(0);
            return Game.getInstance();
        }
        start();
        waitForState(2);
        // DOWN twice and FIRE picks the third start-up item, sound off.
        press(DOWN, 2);
        press(FIRE);
        waitForState(5);
        waitForMenu(0);
        return Game.getInstance();
    }

    public static void waitForAnyMenu(long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return HG.menuOpen;
            }
        }, millis);
    }

    public static void waitForMenu(final int id) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return HG.menuOpen && HG.menuId == id;
            }
        }, 60000);
    }

    /**
     * From the main menu: Play, the first level, and its start script's box closed.
     */
    public static Game startFirstLevel() throws Exception {
        press(FIRE);
        waitForMenu(2);
        press(FIRE);
        waitForState(101);
        // Lets the level settle before its script boxes are closed.
        frames(10);
        Game game = Game.getInstance();
        closeScript();
        return game;
    }

    /**
     * In the build cursor state: opens the parts bar, browses to the card of the given type (or
     * -2 demolish, -3 bomb) and takes it.
     */
    public static void takeCard(int type) throws Exception {
        Game game = Game.getInstance();
        closeHints();
        press(FIRE);
        // State 1 is the open bar and 3 a held card; anything else fails at once.
        if (game.layoutState != 1) {
            throw new AssertionError("bar not open: " + game.layoutState);
        }
        // Rewinds to card 0 so the search scans every card from the left.
        while (game.selectedCard > 0) {
            press(LEFT);
        }
        while (game.cardTypes[game.selectedCard] != type) {
            // Fails at the last card instead of pressing RIGHT for ever.
            if (game.selectedCard == game.cardCount - 1) {
                throw new AssertionError("no card for type " + type);
            }
            press(RIGHT);
        }
        press(FIRE);
        if (game.layoutState != 3) {
            throw new AssertionError("card not taken: " + game.layoutState);
        }
    }

    /**
     * Moves the cursor to the grid point col, row of the level, one tap at a time.
     */
    public static void moveTo(int col, int row) throws Exception {
        Game game = Game.getInstance();
        // At most 80 taps. x and y are the cursor's level position, y measured from barTop minus
        // gridRows tiles; a cursor on barTop with no scroll gives row gridRows.
        for (int taps = 0; taps < 80; taps++) {
            int x = game.cursorX + Game.scrollX;
            int y = game.cursorY - Game.scrollY - (Game.barTop - Game.gridRows * Game.TILE_SIZE);
            if (x == col * Game.TILE_SIZE && y == row * Game.TILE_SIZE) {
                return;
            }
            // Moves horizontally first, then vertically, one cell per tap.
            press(x < col * Game.TILE_SIZE ? RIGHT : x > col * Game.TILE_SIZE ? LEFT : y < row * Game.TILE_SIZE ? DOWN : UP);
            frames(2);
        }
        throw new AssertionError("cursor did not reach " + col + "," + row);
    }

    /**
     * Takes the part's card, moves it to col, row and places it with FIRE.
     */
    public static void place(int type, int col, int row) throws Exception {
        takeCard(type);
        moveTo(col, row);
        press(FIRE);
        frames(2);
        closeHints();
        // A placement can leave the bar open (state 1); UP returns to the cursor.
        if (Game.getInstance().layoutState == 1) {
            press(UP);
        }
    }

    /**
     * GO with '#', confirmed with FIRE; closes the first-test hint if it shows.
     */
    public static void startTest() throws Exception {
        press('#');
        press(FIRE);
        frames(2);
        closeHints();
    }

    /**
     * Closes the boxes of the level's start script until it has ended.
     */
    public static void closeScript() throws Exception {
        Game game = Game.getInstance();
        long end = System.currentTimeMillis() + 20000;
        // Layout 4 is a script box waiting for FIRE. Between boxes it waits while the script runs,
        // for up to 20 seconds.
        while ((game.isRunning() || game.layoutState == 4) && System.currentTimeMillis() < end) {
            if (game.layoutState == 4) {
                press(FIRE);
            } else {
                frames(2);
            }
        }
    }

    /**
     * A hint shows once, over the game; FIRE closes it.
     */
    public static void closeHints() throws Exception {
        // Menu ids from 100 up are hints; closes them one after another.
        while (HG.menuOpen && HG.menuId >= 100) {
            press(FIRE);
        }
    }

    /**
     * Waits until the results screen has counted up the money and the time.
     */
    public static void waitForCountUp() throws Exception {
        final Game game = Game.getInstance();
        waitFor(new Condition() {
            public boolean holds() {
                // queryValue(0) is the time that shownTime counts up to.
                return game.shownCoins == game.coinTotal && game.shownTime == game.queryValue(0);
            }
        }, 20000);
    }
}
