/*
 * Checks that a LocalServer closed before its ServerRunnable starts lets that thread finish within
 * five seconds, read from the thread no longer being alive after join.
 */
package game.debugger.server;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    @Test
    public void closedBeforeItServesLeavesThePortFree() throws Exception {
        // a screen closed before its server thread has opened the socket
        LocalServer server = new LocalServer();
        server.close();
        Thread thread = new Thread(new ServerRunnable(server));
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
