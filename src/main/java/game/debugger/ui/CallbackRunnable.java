/*
 * Posted by ServerListener to the main-thread handler; when run, it calls onServerEvent on that
 * listener's target.
 */
package game.debugger.ui;

public class CallbackRunnable implements Runnable {
    public final ServerListener owner;

    public CallbackRunnable(ServerListener listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        this.owner.target.onServerEvent();
    }
}
