/*
 * Downloads one file either from a single streamed response or, when the server answers an open
 * ranged probe with 206 and a body of at least 2 MiB, from two parallel ranged requests written
 * into the same file at their offsets. Each stream runs handleDownloadResponse on an OkHttp
 * callback thread. Atomic counters merge the streams, so listeners get one success after every
 * segment succeeds, one cancellation once every segment has ended after a cancel, and at most one
 * failure; progress sums the bytes of all segments.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm;

import android.util.Log;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * description: 多线程断点式下载任务的具体实现
 *
 */

public class MultiDownloadImpl extends DownloadImpl {


    private static final byte[] sLock = new byte[0];

    /**
     * Set after the first failure is reported; other segments stop writing after their next read.
     */
    private AtomicBoolean mFailedState = new AtomicBoolean(false);

    private AtomicInteger mSuccessIndex = new AtomicInteger(0);

    private AtomicInteger mCancelIndex = new AtomicInteger(0);

    /**
     * Number of streams that must report before success or cancellation is passed on; stays 1
     * unless the probe response is split.
     */
    private AtomicInteger mTotalThread = new AtomicInteger(1);

    private AtomicLong mTotalLength = new AtomicLong(0L);

    private AtomicLong mFinishedLength = new AtomicLong(0L);

    MultiDownloadImpl(RequestBuilder requestBuilder) {
        super(requestBuilder);
    }

    @Override
    protected void execRequestImpl() {
        // Starts with the open range bytes=0-, so a 206 status shows the server honours ranges.
        handleDownloadTask(true, 0, -1);
    }

    private void handleDownloadTask(final boolean firstRequest, final long start, final long end) {
        StringBuilder rangeBuilder = new StringBuilder("bytes=");
        rangeBuilder.append(start).append("-");
        if (end >= 0) {
            rangeBuilder.append(end);
        }

        Request.Builder requestBuilder = obtainOKBuilder();
        requestBuilder.addHeader("Range", rangeBuilder.toString());
        OkHttpClient client = generateOkHttpClient();
        Call call = client.newCall(requestBuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callDownloadFailed(Download.Error.REQUEST_FAILED, e != null ? e.getMessage() : "request failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    AppUtils.closeQuietly(response);
                    callDownloadFailed(Download.Error.RESPONSE_EMPTY, "request download failed");
                    return;
                }
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    callDownloadFailed(Download.Error.RESPONSE_EMPTY, "request download null");
                    return;
                }
                // contentLength is -1 when unknown; the first response's value becomes the total
                // used for progress and for splitting.
                long length = responseBody.contentLength();
                if (firstRequest) {
                    mTotalLength.set(length);
                }
                // 服务端支持分段且文件足够大时，拆分为多个分段请求
                if (firstRequest && response.code() == 206 && length >= Download.MULTI_DOWNLOAD_MIN_SIZE) {
                    int threadNum = Download.MULTI_DOWNLOAD_CORE;
                    mTotalThread.set(threadNum);
                    long threadSegment = length / threadNum;
                    for (int i = 0; i < threadNum; i++) {
                        long loopStart = i * threadSegment;
                        long loopEnd = (i == threadNum - 1) ? length : loopStart + threadSegment - 1;
                        handleDownloadTask(false, loopStart, loopEnd);
                    }
                    AppUtils.closeQuietly(response);
                } else {
                    // Otherwise the probe's own body is saved from offset start, which is 0 for
                    // the probe, and mTotalThread stays 1.
                    handleDownloadResponse(responseBody, start);
                }
            }
        });
    }

    /**
     * Writes the stream into the target file from offset start in mode rwd, which writes each
     * update synchronously to storage. Cancellation and another segment's failure are checked only
     * after each read, so a stalled read is not interrupted. Reaching the end of the stream counts
     * as one segment success.
     */
    private void handleDownloadResponse(ResponseBody responseBody, long start) {
        byte[] buf = new byte[4096];
        InputStream inputStream = null;
        RandomAccessFile saveFile = null;
        try {
            File fileDownload = new File(mAbsolutePath);
            saveFile = new RandomAccessFile(fileDownload, "rwd");
            // Cuts off what a longer old file left past the end: one stream writes from zero, split
            // segments end at the total length.
            saveFile.setLength(mTotalThread.get() == 1 ? 0 : mTotalLength.get());
            saveFile.seek(start);
            inputStream = responseBody.byteStream();
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                if (mCancelled.get()) {
                    callDownloadCancelled();
                    return;
                }
                if (mFailedState.get()) {
                    return;
                }
                saveFile.write(buf, 0, len);
                callDownloadProgress(mFinishedLength.addAndGet(len), mTotalLength.get());
            }
            callDownloadSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callDownloadFailed(Download.Error.READ_FAILED, e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "close input error", e);
                }
            }
            if (saveFile != null) {
                try {
                    saveFile.close();
                } catch (IOException e) {
                    Log.d(TAG, "close output error", e);
                }
            }
        }
    }

    /**
     * Counts segment successes; only the segment that ends last reaches the base class, so with two
     * segments the second success reports, or the base reports the cancel of the other segment.
     */
    @Override
    protected void callDownloadSuccess() {
        if (mSuccessIndex.addAndGet(1) + mCancelIndex.get() == mTotalThread.get()) {
            super.callDownloadSuccess();
        }
    }

    /**
     * The first failure wins and later ones are dropped; the base call may report cancellation
     * instead when the task was cancelled.
     */
    @Override
    protected void callDownloadFailed(final int code, final String msg) {
        if (mFailedState.compareAndSet(false, true)) {
            super.callDownloadFailed(code, msg);
        }
    }

    /**
     * Segments call this concurrently; the lock serializes the throttle's read and update of
     * mLastProgressTime.
     */
    @Override
    protected void callDownloadProgress(final long current, final long total) {
        synchronized (sLock) {
            super.callDownloadProgress(current, total);
        }
    }

    /**
     * Like success, cancellation is passed on once, when the segment reports, successes included,
     * reach mTotalThread. The base callDownloadSuccess also lands here, so the sum can pass it.
     */
    @Override
    protected void callDownloadCancelled() {
        if (mCancelIndex.addAndGet(1) + mSuccessIndex.get() >= mTotalThread.get()) {
            super.callDownloadCancelled();
        }
    }


}
