/*
 * Tests RangeDownloadTask against a MockWebServer whose dispatcher answers Range requests from a
 * fixed byte array through Ranges.answer, with the secondPart latch passed in to hold one answer
 * back. One test checks that a finished split download replaces a longer existing file byte for
 * byte; the other cancels between the two parts and checks that the waiter is released without
 * success and the task registry is left empty.
 */
package app.download.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.install.DownloadWaiter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Ranges;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class RangeDownloadTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    // Large enough to be split into two parts.
    private final byte[] content = new byte[3 * 1024 * 1024];
    // The second part is answered only once this is released.
    private final CountDownLatch secondPart = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
            // A position-dependent pattern rather than zeros makes a file of zeros, or one with
            // the zero padding, fail the comparison.
            content[i] = (byte) (i * 31 + 1);
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return Ranges.answer(content, request.getHeader("Range"), secondPart);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Releasing the latch here lets any held-back answer go out before the server shuts down.
        secondPart.countDown();
        server.shutdown();
    }

    private RangeDownloadTask start(File file, DownloadWaiter waiter) {
        TaskConfig config = TaskRegistry.createConfig();
        config.url = server.url("/game.rpk").toString();
        config.path = file.getAbsolutePath();
        config.waiter = waiter;
        RangeDownloadTask task = new RangeDownloadTask(config);
        task.start();
        return task;
    }

    @Test
    public void splitDownloadReplacesLongerFile() throws Exception {
        // Released at once, so both parts are served and the download can finish.
        secondPart.countDown();
        File file = tmp.newFile("game.rpk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
            // The 1000 extra bytes make the existing file longer than content, so the test passes
            // only if the task cuts the file to the exact length.
            out.write(new byte[1000]);
        }
        final CountDownLatch latch = new CountDownLatch(1);
        DownloadWaiter waiter = new DownloadWaiter("t", latch);
        start(file, waiter);
        Screens.waitFor(() -> latch.getCount() == 0);
        assertTrue(waiter.succeeded);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelAfterOnePartFinishedReleasesWaiter() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        DownloadWaiter waiter = new DownloadWaiter("t", latch);
        final RangeDownloadTask task = start(new File(tmp.getRoot(), "game.rpk"), waiter);
        // Waiting for exactly one finished part while the other is still held back puts the cancel
        // between the two parts.
        Screens.waitFor(() -> task.finishedThreads.get() == 1);
        task.cancelled.set(true);
        // The second part is released only after cancelled is set, so it completes on a task
        // already cancelled.
        secondPart.countDown();
        Screens.waitFor(() -> latch.getCount() == 0);
        assertFalse(waiter.succeeded);
        assertTrue(TaskRegistry.tasks.isEmpty());
    }
}
