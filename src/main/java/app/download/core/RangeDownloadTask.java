/*
 * Downloads into a file with Range requests and splits a large file into two parts fetched in
 * parallel. download sends bytes=0- and records the reply's length; a 206 reply of at least 2 MiB
 * is closed and replaced by two half requests, any other successful reply is written directly.
 * Each part writes into the same file at its own offset through writeStream, adding to
 * downloadedBytes for progress. The counters finishedThreads and cancelCount and the failed flag
 * decide which part reports the single final outcome.
 */
package app.download.core;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RangeDownloadTask extends DownloadTask {
    /**
     * Set by the first failure only; parts still writing see it and stop without reporting.
     */
    public AtomicBoolean failed = new AtomicBoolean(false);
    public AtomicInteger finishedThreads = new AtomicInteger(0);
    public AtomicInteger cancelCount = new AtomicInteger(0);
    /**
     * 1 until the first reply triggers the split, then 2; read by writeStream and the outcome
     * overrides.
     */
    public AtomicInteger threadCount = new AtomicInteger(1);
    /**
     * Content length of the first reply, -1 when the server sends none.
     */
    public AtomicLong totalLength = new AtomicLong(0L);
    public AtomicLong downloadedBytes = new AtomicLong(0L);
    /**
     * Static, so progress from all RangeDownloadTask instances is serialized on one lock.
     */
    public static final byte[] PROGRESS_LOCK = new byte[0];

    public RangeDownloadTask(TaskConfig config) {
        super(config);
    }

    @Override
    public void notifySuccess() {
        // Counts a finished part and passes the success on only when the count equals threadCount.
        if (this.finishedThreads.addAndGet(1) == this.threadCount.get()) {
            super.notifySuccess();
        }
    }

    @Override
    public void notifyCancelled() {
        // Each part reports its own cancel, and only the last part to end reaches the base class.
        // Parts that already finished count too. The base notifySuccess also lands here, so the
        // sum can pass threadCount.
        if (this.cancelCount.addAndGet(1) + this.finishedThreads.get() >= this.threadCount.get()) {
            super.notifyCancelled();
        }
    }

    @Override
    public void notifyFailed(int code, String msg) {
        // compareAndSet lets only the first failing part report, so the waiter is counted down
        // once even when both parts fail.
        if (this.failed.compareAndSet(false, true)) {
            super.notifyFailed(code, msg);
        }
    }

    @Override
    public void notifyProgress(long downloadSize, long totalSize) {
        // The two parts call from separate OkHttp threads; the lock keeps the base class's
        // throttle time consistent.
        synchronized (PROGRESS_LOCK) {
            super.notifyProgress(downloadSize, totalSize);
        }
    }

    @Override
    public void download() {
        this.requestRange(true, 0L, -1L);
    }

    /**
     * Example: start 0, end -1 gives "bytes=0-"; start 100, end 199 gives "bytes=100-199".
     */
    public final void requestRange(final boolean head, final long start, final long end) {
        StringBuilder builder = new StringBuilder("bytes=");
        builder.append(start);
        builder.append("-");
        if (end >= 0L) {
            builder.append(end);
        }

        Request.Builder request = this.buildRequest();
        request.addHeader("Range", builder.toString());
        final Call call = createClient().newCall(request.build());
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    AppUtils.closeQuietly(response);
                    RangeDownloadTask.this.notifyFailed(5, "request download failed");
                } else {
                    ResponseBody body = response.body();
                    if (body == null) {
                        RangeDownloadTask.this.notifyFailed(5, "request download null");
                    } else {
                        long length = body.contentLength();
                        if (head) {
                            // Only the first request records the total, so the half requests do
                            // not overwrite it with their own part lengths.
                            RangeDownloadTask.this.totalLength.set(length);
                        }

                        // A large file whose server honours ranges is fetched as two parallel halves.
                        if (head && response.code() == 206 && length >= 2097152L) {
                            RangeDownloadTask.this.threadCount.set(2);
                            // Example: length 5,000,000 gives chunk 2,500,000, so part 0 asks for
                            // bytes=0-2499999 and part 1 for bytes=2500000-5000000.
                            long chunk = length / 2L;

                            for(int i = 0; i < 2; ++i) {
                                long rangeStart = (long)i * chunk;
                                // The second part ends at length, one past the last byte index;
                                // servers treat a last position beyond the data as its end, so
                                // this half runs to the end and takes the extra byte when length
                                // is odd.
                                long rangeEnd = i == 1 ? length : rangeStart + chunk - 1L;
                                // head is false here, so these replies are written directly and
                                // never split again.
                                RangeDownloadTask.this.requestRange(false, rangeStart, rangeEnd);
                            }

                            AppUtils.closeQuietly(response);
                        } else {
                            // Reached for a 200 reply, a small file or a half; start is the write
                            // position in the file.
                            RangeDownloadTask.writeStream(RangeDownloadTask.this, body, start);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                RangeDownloadTask.this.notifyFailed(4, e != null ? e.getMessage() : "request failed");
            }
        };
        call.enqueue(callback);
    }

    public static void writeStream(RangeDownloadTask task, ResponseBody body, long offset) {
        RandomAccessFile output = null;
        InputStream input = null;
        byte[] buffer = new byte[4096];

        int count;
        try {
            File file = new File(task.path);
            // "rwd" mode makes each write reach storage synchronously before the call returns.
            output = new RandomAccessFile(file, "rwd");
            // Cuts off what a longer old file left past the end: one part writes from zero, two
            // parts end at the total length.
            output.setLength(task.threadCount.get() == 1 ? 0L : task.totalLength.get());
            output.seek(offset);
            input = body.byteStream();

            while((count = input.read(buffer)) != -1) {
                // Checked after each read and before writing, so a cancelled or failed part stops
                // within one 4 KB buffer.
                if (task.cancelled.get()) {
                    task.notifyCancelled();
                    return;
                }

                if (task.failed.get()) {
                    return;
                }

                output.write(buffer, 0, count);
                // downloadedBytes is shared, so progress covers both halves against the single
                // total.
                task.notifyProgress(task.downloadedBytes.addAndGet((long)count), task.totalLength.get());
            }

            // The last part to end reports success, or the cancel when another part was cancelled.
            // notifyBaseSuccess skips the overridden notifySuccess, so this part is not counted
            // twice.
            if (task.finishedThreads.addAndGet(1) + task.cancelCount.get() == task.threadCount.get()) {
                task.notifyBaseSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Because of the failed flag, only the first exception reaches the waiter.
            task.notifyFailed(6, e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.d("DownloadImpl", "close input error", e);
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.d("DownloadImpl", "close output error", e);
                }
            }

        }

    }

    // Reports success without counting another finished part.
    private void notifyBaseSuccess() {
        super.notifySuccess();
    }
}
