/*
 * Wraps a LocalServer as a Runnable, so a thread started with it runs server.serve() on that
 * thread.
 */
package game.debugger.server;

public class ServerRunnable implements Runnable {
    public final LocalServer server;

    public ServerRunnable(LocalServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.serve();
    }
}
