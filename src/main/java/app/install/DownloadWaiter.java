/*
 * Carries a download's title, the latch its caller blocks on, and a success flag that is read
 * after the latch is released.
 */
package app.install;

import java.util.concurrent.CountDownLatch;

public class DownloadWaiter {
    public boolean succeeded = false;
    public CountDownLatch latch;
    public String title;

    public DownloadWaiter(String title, CountDownLatch latch) {
        this.latch = latch;
        this.title = title;
    }
}
