/*
 * Downloads one URL to mAbsolutePath with OkHttp, resuming from the local file's length when the
 * host is known to support Range requests. When mMode is 2 and the host is not yet in the shared
 * sResumeSupportMap, a probe with Range bytes=0- is sent first and its status is recorded before
 * execRequest() is called again. Otherwise the file is requested directly and its body is streamed
 * to disk, with results reported through the callDownload* callbacks.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm;

import android.util.Log;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SingleDownloadImpl extends DownloadImpl {

    SingleDownloadImpl(RequestBuilder builder) {
        super(builder);
    }

    @Override
    protected void execRequestImpl() {
        Request.Builder builder = obtainOKBuilder();
        boolean downloadInfoRequest = (mMode == 2); // 第一次请求
        boolean resumeSupport = false;
        if (sResumeSupportMap.containsKey(mHost)) { //已知 host 的负载的断点续传支持状况
            downloadInfoRequest = false;
            resumeSupport = sResumeSupportMap.get(mHost);
        }
        long currentSize = 0;
        // Copied into finals because the anonymous Callback may only capture effectively final
        // locals.
        final boolean executeRequestHeader = downloadInfoRequest; // 第一次请求要执行
        final boolean finalResumeSupport = resumeSupport;
        if (downloadInfoRequest) { //是第一次请求
            builder.addHeader("Range", "bytes=" + 0 + "-");
        } else {
            // Without resume support an existing file is deleted; with it, only the missing tail
            // is requested, e.g. a 1000-byte file sends bytes=1000-.
            File file = new File(mAbsolutePath);
            if (file.exists()) {
                currentSize = file.length();
                if (!resumeSupport) {
                    // 该 url 不支持断点续传
                    file.delete();
                    currentSize = 0;
                } else if (currentSize > 0) {
                    // 支持续传，看本地文件已存在多少
                    builder.addHeader("Range", "bytes=" + currentSize + "-");
                }
            }
        }
        final long initialSize = currentSize;
        final Call call = generateOkHttpClient().newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callDownloadFailed(4, e != null ? e.getMessage() : "request failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (executeRequestHeader) {
                    handleHeaderResponse(response);
                } else {
                    handleDownloadResponse(response, initialSize, finalResumeSupport);
                }
                // Closed after either branch so the connection is released even when the handler
                // returned early.
                AppUtils.closeQuietly(response);
            }
        });
    }

    private void handleHeaderResponse(Response response) {
        if (response.isSuccessful()) {
            // A 206 means the server served the requested range, so later requests to this host
            // may resume; any other 2xx stores false, and the next run for this host skips the
            // probe.
            sResumeSupportMap.put(mHost, response.code() == 206);
            execRequest();
        } else {
            callDownloadFailed(5, "request header failed");
        }
    }


    private void handleDownloadResponse(Response response, long initialSize, boolean resumeSupport) {
        if (!response.isSuccessful()) {
            callDownloadFailed(5, "request download failed");
            return;
        }
        ResponseBody body = response.body();
        if (body == null) {
            callDownloadFailed(5, "request download null");
            return;
        }
        // A full 200 answer to a Range request starts the file over.
        if (response.code() != 206) {
            initialSize = 0;
        }
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        byte[] buf = new byte[2048];
        int len = 0;
        boolean downloadResult = false;
        File fileDownload = new File(mAbsolutePath);

        try {
            if (!fileDownload.exists()) {
                boolean result = fileDownload.createNewFile();
                if (!result) {
                    throw new Exception("create file failed");
                }
            }
            is = body.byteStream();
            // Appends when bytes are already on disk. With 1000 local bytes and a 500-byte body,
            // totalSize is 1500 and progress runs up from 1000; an unknown length (contentLength
            // -1) gives initialSize - 1.
            fileOutputStream = new FileOutputStream(fileDownload, initialSize > 0);
            long finishSize = initialSize;
            long totalSize = body.contentLength() + initialSize;
            while ((len = is.read(buf)) != -1) {
                // Checked once per buffer of up to 2048 bytes; returning skips the success
                // callback, while finally still closes both streams.
                if (mCancelled.get()) {
                    callDownloadCancelled();
                    return;
                }
                fileOutputStream.write(buf, 0, len);
                finishSize += len;
                callDownloadProgress(finishSize, totalSize);
            }
            fileOutputStream.flush();
            callDownloadSuccess();
            downloadResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            callDownloadFailed(6, e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d("DownloadImpl", "close input error", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.d("DownloadImpl", "close output error", e);
                }
            }
            // The partial file is kept only when the host supports resume, so a later attempt can
            // continue from its length.
            if (!resumeSupport && !downloadResult) {
                fileDownload.delete();
            }
        }
    }
}
