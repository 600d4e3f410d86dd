package game.debugger.ui;

/**
 * What the local server asks of the screen.
 */
public interface UiCallback {
    /**
     * The IDE asked for the package to be fetched again.
     */
    void onServerEvent();
}
