/*
 * Stand-in for the vendor's servers at the fixed https://*.example addresses that the app
 * fetches from (debug-core config, platform list, debugger update, engine check). It is not the
 * vendor's server: it serves the files of a folder, <folder>/<host>/<path>, over HTTPS on
 * 127.0.0.1:443, with a self-signed certificate for those hosts that it makes with keytool at
 * start and writes into a trust store for the JVM that runs the app.
 *
 * Run: java stubs/VendorServer.java <folder> <trust-store.p12> [port]
 * The app's JVM then needs -Djdk.net.hosts.file (the hosts mapped to 127.0.0.1) and
 * -Djavax.net.ssl.trustStore=<trust-store.p12> -Djavax.net.ssl.trustStorePassword=changeit.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    static final String[] HOSTS = {"static.example", "statres.example", "api.example"};
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File root = new File(args[0]).getCanonicalFile();
        File trustStore = new File(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;

        File dir = Files.createTempDirectory("vendor-server").toFile();
        File keyStore = new File(dir, "server.p12");
        File cert = new File(dir, "server.cer");
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + HOSTS[0], "-ext", san.toString(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", "changeit",
                "-file", cert.getPath());
        trustStore.getAbsoluteFile().getParentFile().mkdirs();
        trustStore.delete();
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            File file = new File(new File(root, host), exchange.getRequestURI().getPath()).getCanonicalFile();
            byte[] body = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)
                    ? Files.readAllBytes(file.toPath()) : null;
            System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI()
                    + " " + (body == null ? 404 : 200));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("ready https://127.0.0.1:" + port + " serving " + root);
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(output));
        }
    }
}
