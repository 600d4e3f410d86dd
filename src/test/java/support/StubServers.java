package support;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts, once for the test JVM, the host's pieces that the app expects around it: the vendor
 * server stand-in (stubs/VendorServer.java) serving target/vendor-www, and a device process named
 * as the app's package, whose pid ShadowDeviceProcess hands to the app as its own.
 */
public class StubServers extends RunListener {
    public static final String PACKAGE = "com.dalrevex.hybrid.game.debugger";

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty("vendor.www") != null) {
            return;
        }
        File www = new File("target/vendor-www").getAbsoluteFile();
        www.mkdirs();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        final Process server = new ProcessBuilder(java, "stubs/VendorServer.java", www.getPath(),
                System.getProperty("javax.net.ssl.trustStore")).redirectErrorStream(true).start();
        final Process device = new ProcessBuilder("bash", "-c", "exec -a " + PACKAGE + " sleep 7200").start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            device.destroy();
        }));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("ready")) {
            throw new IllegalStateException("vendor server stand-in did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the stand-in logs each request
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        System.setProperty("device.pid", String.valueOf(device.pid()));
        System.setProperty("vendor.www", www.getPath());
    }
}
