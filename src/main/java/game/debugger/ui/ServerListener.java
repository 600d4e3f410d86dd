/*
 * Adapts LocalServer request notifications to UI callbacks: each onRequest posts a
 * CallbackRunnable to the main-thread handler, which then calls target.onServerEvent.
 */
package game.debugger.ui;

import app.install.MainThread;
import game.debugger.server.LocalServer;

public class ServerListener implements LocalServer.Listener {
    public final UiCallback target;

    public ServerListener(UiCallback listener) {
        this.target = listener;
    }

    @Override
    public void onRequest() {
        MainThread.handler.post(new CallbackRunnable(this));
    }
}
