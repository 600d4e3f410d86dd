package game.debugger.ui;

import game.debugger.server.LocalServer;

public class ServerListener implements LocalServer.Listener {
    public final UiCallback target;

    public ServerListener(UiCallback listener) {
        this.target = listener;
    }
}
