/*
 * Exercises StreamDownloadTask against a MockWebServer whose dispatcher plays a file host. Range
 * requests get 206 and the tail of a fixed 10000-byte body, /norange paths ignore Range and send
 * the whole body, /missing fails with 500, and the first /busy request gets 503. Every test goes
 * through download(), which builds a TaskConfig, starts the task and idles the Robolectric main
 * looper until the DownloadWaiter latch opens. The test then checks the written file and the
 * recorded requests. resumeSupport is a static map shared by all tests, so setUp clears it each
 * time.
 */
package app.download.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.install.DownloadWaiter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamDownloadTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    /**
     * Body that every path serves; setUp fills it with i*31 cut to a byte, a pattern that only
     * repeats every 256 bytes, so a file resumed at the wrong offset fails the content comparison.
     */
    private final byte[] content = new byte[10000];
    /**
     * Counts /busy requests; the post-increment in the dispatcher makes only the first one answer
     * 503, and every later one falls through to the normal answers.
     */
    private int busyAnswers;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        // The task keeps its per-host range verdict in this static map; a verdict left from an
        // earlier test would carry into this one, which resumeAnsweredWithWholeFileStartsOver
        // relies on by presetting an entry.
        DownloadTask.resumeSupport.clear();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/missing")) {
                    return new MockResponse().setResponseCode(500);
                }
                if (request.getPath().startsWith("/busy") && busyAnswers++ == 0) {
                    return new MockResponse().setResponseCode(503).setBody("busy");
                }
                String range = request.getHeader("Range");
                if (range == null || request.getPath().startsWith("/norange")) {
                    return new MockResponse().setBody(new Buffer().write(content));
                }
                // Only the open form "bytes=N-" is handled: the prefix and the trailing dash are
                // cut off, so "bytes=4000-" gives from = 4000 and a 206 reply for bytes
                // 4000-9999/10000 with a 6000-byte body.
                int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length)
                        .setBody(new Buffer().write(Arrays.copyOfRange(content, from, content.length)));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private DownloadWaiter download(String path, File file) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        DownloadWaiter waiter = new DownloadWaiter("t", latch);
        TaskConfig config = TaskRegistry.createConfig();
        config.url = server.url(path).toString();
        config.path = file.getAbsolutePath();
        config.waiter = waiter;
        new StreamDownloadTask(config).start();
        // Polls up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round
        // so any work the task posts to the main thread runs; the assertion after the loop fails
        // the test on timeout.
        for (int i = 0; i < 1000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, latch.getCount());
        return waiter;
    }

    @Test
    public void downloadsWholeFile() throws Exception {
        // The dir folder does not exist yet, so this passes only if the download creates missing
        // parent directories.
        File file = new File(tmp.getRoot(), "dir/game.apk");
        assertTrue(download("/game.apk", file).succeeded);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // the first request probes range support, the second fetches the file
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void resumesPartialFile() throws Exception {
        File file = tmp.newFile("part.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content, 0, 4000);
        }
        assertTrue(download("/part.apk", file).succeeded);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // Skips the first request, which probes range support, so the next one must start where
        // the 4000 bytes on disk end.
        server.takeRequest();
        assertEquals("bytes=4000-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void resumeAnsweredWithWholeFileStartsOver() throws Exception {
        // Marks the host as range-capable in advance, but /norange still answers 200 with the
        // whole body; the file must then equal content exactly, not 4000 old bytes followed by all
        // 10000.
        DownloadTask.resumeSupport.put(server.url("/").host(), true);
        File file = tmp.newFile("norange.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content, 0, 4000);
        }
        assertTrue(download("/norange.apk", file).succeeded);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void retryAfterBusyAnswerReusesConnection() throws Exception {
        File file = new File(tmp.getRoot(), "busy.apk");
        assertTrue(download("/busy.apk", file).succeeded);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // Drops the 503 request, which was sequence number 0 on its connection.
        server.takeRequest();
        // the busy answer was closed, so the retry goes out on the same connection
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void failingStatusReportsFailure() throws Exception {
        File file = new File(tmp.getRoot(), "missing.apk");
        assertFalse(download("/missing.apk", file).succeeded);
        // A failed download must leave no file behind and must drop its entry from
        // TaskRegistry.tasks.
        assertFalse(file.exists());
        assertTrue(TaskRegistry.tasks.isEmpty());
    }
}
