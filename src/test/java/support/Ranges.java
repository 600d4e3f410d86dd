/*
 * Builds a MockWebServer 206 reply for a Range header, clamping its end to the content; a part
 * that does not start at byte zero blocks until the latch opens, so a test decides when later
 * parts arrive.
 */
package support;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** A server's 206 answer to a Range header; a part that starts past zero waits for later. */
public final class Ranges {
    private Ranges() {
    }

    public static MockResponse answer(byte[] content, String range, CountDownLatch later) throws InterruptedException {
        String[] bounds = range.substring("bytes=".length()).split("-");
        int from = Integer.parseInt(bounds[0]);
        // split drops the trailing empty piece, so "bytes=100-" ends at length - 1; "bytes=0-999"
        // on 500 bytes becomes 0-499.
        int to = bounds.length > 1 ? Math.min(Integer.parseInt(bounds[1]), content.length - 1) : content.length - 1;
        if (from > 0) {
            later.await();
        }
        // copyOfRange's end is exclusive, hence to + 1.
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + content.length)
                .setBody(new Buffer().write(Arrays.copyOfRange(content, from, to + 1)));
    }
}
