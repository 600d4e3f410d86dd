/*
 * Downloads with one streaming GET and resumes from an existing file when the host is known to
 * answer ranges. In mode 2 an unknown host first gets a probe request; whether it answers 206 is
 * stored in resumeSupport, and startDownload then runs download again with the answer known. The
 * real request asks for bytes from the current file length when resuming, and writeStream appends
 * or rewrites the file, reports progress and deletes an unfinished file unless it is kept for
 * resuming.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDownloadTask extends DownloadTask {

    public StreamDownloadTask(TaskConfig config) {
        super(config);
    }

    @Override
    public void download() {
        Request.Builder builder = this.buildRequest();
        // Mode 2 first probes whether the host supports ranges.
        boolean probe = this.mode == 2;
        boolean keepFile = false;
        long startOffset = 0L;
        // A known host skips the probe and decides from the stored flag whether the existing file
        // is kept.
        if (resumeSupport.containsKey(this.host)) {
            probe = false;
            keepFile = resumeSupport.get(this.host);
        }

        // Without a probe and without a stored true flag, e.g. a mode other than 2 for a new host,
        // an existing file is deleted and the download starts from zero.
        if (!probe) {
            File exists = new File(this.path);
            if (exists.exists()) {
                startOffset = exists.length();
                if (!keepFile) {
                    exists.delete();
                    startOffset = 0L;
                } else if (startOffset > 0L) {
                    // Example: a kept 1,000-byte file sends "bytes=1000-".
                    builder.addHeader("Range", "bytes=" + startOffset + "-");
                }
            }
        } else {
            builder.addHeader("Range", "bytes=0-");
        }

        // Final copies for the anonymous callback.
        final boolean probeType = probe;
        final boolean fileKept = keepFile;
        final long offset = startOffset;
        Call call = createClient().newCall(builder.build());
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (probeType) {
                    if (!response.isSuccessful()) {
                        StreamDownloadTask.this.notifyFailed(5, "request header failed");
                    } else {
                        // Only a 206 counts as range support; the probe body is not read and is
                        // closed below.
                        resumeSupport.put(StreamDownloadTask.this.host, response.code() == 206);
                        // Re-enters download through startDownload, which also honours a cancel
                        // set during the probe.
                        StreamDownloadTask.this.startDownload();
                    }
                } else {
                    // Runs on the OkHttp callback thread and reads the whole body before
                    // closeQuietly.
                    StreamDownloadTask.this.writeStream(response, offset, fileKept);
                }
                AppUtils.closeQuietly(response);

            }

            @Override
            public void onFailure(Call call, IOException e) {
                StreamDownloadTask.this.notifyFailed(4, e != null ? e.getMessage() : "request failed");
            }
        };
        call.enqueue(callback);
    }

    private void writeStream(Response response, long offset, boolean keepFile) {
        // A full 200 answer to a Range request starts the file over.
        if (response.code() != 206) {
            offset = 0L;
        }
        byte[] buffer = new byte[1024 * 2];
        InputStream iStream = null;
        FileOutputStream oStream = null;
        if (!response.isSuccessful()) {
            this.notifyFailed(5, "request download failed");
        } else {
            ResponseBody body = response.body();
            if (body == null) {
                this.notifyFailed(5, "request download null");
            } else {
                File file = new File(this.path);
                // A finished file is kept; a cancelled or failed one is removed unless it can be resumed.
                boolean completed = false;

                int count;
                try {
                    if (!file.exists() && !file.createNewFile()) {
                        throw new Exception("create file failed");
                    }

                    iStream = body.byteStream();
                    // append false truncates the file, so a 200 reply overwrites what was there.
                    boolean append = offset > 0L;
                    oStream = new FileOutputStream(file, append);
                    // Example: offset 1,000 and content length 4,000 give 5,000. With an unknown
                    // length (-1) the total becomes offset-1, below downloadedSize, so
                    // notifyProgress drops every update.
                    long totalSize = body.contentLength() + offset;
                    long downloadedSize = offset;

                    while((count = iStream.read(buffer)) != -1) {
                        if (this.cancelled.get()) {
                            // The return still runs finally, which deletes the partial file unless
                            // keepFile is true.
                            this.notifyCancelled();
                            return;
                        }

                        oStream.write(buffer, 0, count);
                        downloadedSize += (long)count;
                        this.notifyProgress(downloadedSize, totalSize);
                    }

                    oStream.flush();
                    this.notifySuccess();
                    completed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.notifyFailed(6, e.getMessage());
                } finally {
                    if (iStream != null) {
                        try {
                            iStream.close();
                        } catch (IOException e) {
                            Log.d("DownloadImpl", "close input error", e);
                        }
                    }

                    if (oStream != null) {
                        try {
                            oStream.close();
                        } catch (IOException e) {
                            Log.d("DownloadImpl", "close output error", e);
                        }
                    }

                    // keepFile is the host's stored range flag, so a partial file for a resumable
                    // host stays for the next attempt to continue from its length.
                    if (!completed && !keepFile) {
                        file.delete();
                    }

                }

            }
        }
    }
}
