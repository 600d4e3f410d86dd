/*
 * Exercises DownloadManager against a MockWebServer whose dispatcher serves a 3 MB patterned byte
 * array. Paths under /busy answer 503 once. Requests without a Range header, or under /norange,
 * get the whole body, and other ranged requests go to Ranges.answer together with the
 * secondSegment latch. download builds a task with a mode and a listener that records one outcome
 * word per callback, and each test waits for that outcome. The three tests cover cancelling a
 * split download partway, a resume answered with the whole file, and a retry after a busy answer.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadInfo;
import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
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

import support.Ranges;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    // Large enough to be split into two segments.
    private final byte[] content = new byte[3 * 1024 * 1024];
    // The second segment is answered only once this is released.
    private final CountDownLatch secondSegment = new CountDownLatch(1);
    /**
     * Counts requests under /busy; because the check is a post-increment, only the first such
     * request, seen while the count is still 0, gets the 503.
     */
    private int busyAnswers;
    /**
     * Set by listener callbacks on download threads and read by the test's waitFor conditions; it
     * stays null until a callback fires.
     */
    private String outcome;

    @Before
    public void setUp() throws Exception {
        // Byte i is (i * 31 + 1) cut to 8 bits, so byte 1 is 32 and byte 9 is 280 & 0xff = 24.
        // Neighbouring offsets differ, so a byte written at the wrong place fails the comparisons.
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31 + 1);
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().startsWith("/busy") && busyAnswers++ == 0) {
                    return new MockResponse().setResponseCode(503).setBody("busy");
                }
                String range = request.getHeader("Range");
                if (range == null || request.getPath().startsWith("/norange")) {
                    return new MockResponse().setBody(new Buffer().write(content));
                }
                return Ranges.answer(content, range, secondSegment);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The latch is released before shutdown so that no dispatcher call is left waiting on it
        // while the server stops.
        secondSegment.countDown();
        server.shutdown();
    }

    private DownloadImpl download(String path, File file, int mode) {
        // The builder gets the mock server URL, the target path, the mode and the server's own
        // host as resume host, and download() is called before returning, so every test starts
        // with its task already running.
        DownloadImpl impl = DownloadManager.get().url(server.url(path).toString()).path(file.getAbsolutePath())
                .mode(mode).addResumeHost(server.url("/").host()).setListener(new DownloadListener() {
                    @Override
                    public void onDownloadProgress(DownloadInfo downloadInfo, long finishedSize, long totalSize) {
                    }

                    @Override
                    public void onDownloadSuccess(DownloadInfo downloadInfo) {
                        outcome = "success";
                    }

                    @Override
                    public void onDownloadFailed(DownloadInfo downloadInfo, int errorCode, String errorMsg) {
                        outcome = "failed";
                    }

                    @Override
                    public void onDownloadCancelled(DownloadInfo downloadInfo) {
                        outcome = "cancelled";
                    }
                }).build();
        impl.download();
        return impl;
    }

    @Test
    public void splitDownloadCancelledAfterOneSegmentFinished() throws Exception {
        final File file = new File(tmp.getRoot(), "game.rpk");
        // Index of the last byte of the first half: 3,145,728 / 2 - 1 = 1,572,863. Once the saved
        // file holds the right value there, the first segment has been written through its end.
        final int lastOfFirst = content.length / 2 - 1;
        DownloadImpl impl = download("/game.rpk", file, Download.Mode.MULTI);
        Screens.waitFor(() -> {
            // A missing file or any read error counts as not done yet, and read() returns -1 past
            // the end, which never equals a value from 0 to 255.
            try (RandomAccessFile saved = new RandomAccessFile(file, "r")) {
                saved.seek(lastOfFirst);
                return saved.read() == (content[lastOfFirst] & 0xff);
            } catch (Exception e) {
                return false;
            }
        });
        // The cancel goes in while the second segment is still held back; releasing the latch
        // afterwards lets that request end so the task can report its outcome.
        DownloadManager.cancel(impl.getTaskKey());
        secondSegment.countDown();
        Screens.waitFor(() -> outcome != null);
        assertEquals("cancelled", outcome);
        // After the cancel the task can still be queried by its key, and its state reads CANCEL.
        assertEquals(Download.State.CANCEL, DownloadManager.query(impl.getTaskKey()).getDownloadState());
    }

    @Test
    public void resumeAnsweredWithWholeFileStartsOver() throws Exception {
        File file = tmp.newFile("norange.rpk");
        // The 4000 bytes already on disk make this a resume of a partial file, but /norange sends
        // the full body anyway. The final comparison checks that the full body replaced the
        // partial bytes rather than being appended after them.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content, 0, 4000);
        }
        download("/norange.rpk", file, Download.Mode.RESUME);
        Screens.waitFor(() -> outcome != null);
        assertEquals("success", outcome);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void retryAfterBusyAnswerReusesConnection() throws Exception {
        File file = new File(tmp.getRoot(), "busy.rpk");
        download("/busy.rpk", file, Download.Mode.NORMAL);
        Screens.waitFor(() -> outcome != null);
        assertEquals("success", outcome);
        // The first request taken is the 503. MockWebServer numbers requests on each connection
        // from 0, so 1 for the next request places it on the first request's connection.
        server.takeRequest();
        // the busy answer was closed, so the retry goes out on the same connection
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }
}
