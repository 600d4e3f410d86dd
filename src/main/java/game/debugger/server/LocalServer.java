package game.debugger.server;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A server on this device's loopback port 39517 that the IDE reaches (through adb forward) to
 * tell the screen that the package changed; each request is one event for serverListener.
 */
public class LocalServer {
    public static final int PORT = 39517;

    public interface Listener {
        void onRequest();
    }

    public Listener serverListener;
    public Thread serverThread;
    public volatile ServerSocket serverSocket;
    public volatile boolean closed;

    /**
     * Serves until the socket closes; runs on serverThread. close() ends it from outside, also
     * when it comes before the socket is open.
     */
    public void serve() {
        try (ServerSocket socket = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"))) {
            serverSocket = socket;
            while (!closed && !socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK"
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                if (serverListener != null) {
                    serverListener.onRequest();
                }
            }
        } catch (IOException e) {
            Log.w("LocalServer", "server stopped: " + e.getMessage());
        }
    }

    /**
     * Closes the socket, so that the port is free for the next server.
     */
    public void close() {
        closed = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.w("LocalServer", "close: " + e.getMessage());
        }
    }
}
