/**
 * The loader behind Game.startLoader: shows the loading screen, prepares the resources of the
 * given mode and then enters it as the game's state.
 */
public class LoadProgress extends Thread {

    /**
     * The loading bar, 0 to 100.
     */
    public static int percent = 0;

    private Game game;
    private int mode;

    public LoadProgress(Game game, int mode) {
        this.game = game;
        this.mode = mode;
    }

    /**
     * Shows state -2 while prepareResources runs; if it returns false, the given mode is never
     * entered.
     */
    public void run() {
        // Reset so a second load starts the bar from zero.
        percent = 0;
        game.setState(-2);
        HG.loadingStarted = true;
        if (game.prepareResources(mode)) {
            percent = 100;
            game.setState(mode);
        }
    }
}
