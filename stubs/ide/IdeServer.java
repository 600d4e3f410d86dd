/*
 * Stand-in for the IDE's debug server, the address entered in Settings: it is not the IDE, only
 * a small HTTP server on 127.0.0.1 that serves the package files of a folder.
 */
package ide;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class IdeServer {
    public final HttpServer server;

    private IdeServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Serves folder on a free port of 127.0.0.1.
     */
    public static IdeServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return new IdeServer(server);
    }

    /**
     * The address as it is entered in Settings.
     */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
