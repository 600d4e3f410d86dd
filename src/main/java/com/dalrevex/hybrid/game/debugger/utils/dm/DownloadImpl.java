/*
 * Base of one download task. It copies a RequestBuilder's settings, validates the URL and target
 * path, and asks DownloadManager whether to start, queue or reject the task before handing off to
 * the subclass's execRequestImpl. Subclasses report outcomes through the callDownload* methods,
 * which store the state in DownloadInfo, release the task's slot in DownloadManager and post
 * listener callbacks to the main thread. Cancellation is only a flag, checked at start and at each
 * outcome, so a cancelled task reports onDownloadCancelled instead of success or failure.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadInfo;
import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadListener;
import com.dalrevex.hybrid.game.debugger.utils.dm.utils.RetryIntercepter;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

/**
 * description: 下载任务的具体实现
 *
 */

public abstract class DownloadImpl {

    private static OkHttpClient sDownloadClient;
    private static OkHttpClient sInpsectorDownloadClient;

    protected static final String TAG = "DownloadImpl";

    protected String mTaskKey;

    protected String mUrl;

    protected String mAbsolutePath;

    protected DownloadListener mDownloadListener;

    protected boolean mShouldFirst = false;

    protected int mMode;

    /**
     * Header names and values in one flat list, alternating name, value, as filled by
     * RequestBuilder.addHeader.
     */
    protected List<String> mHeaders = new ArrayList<>();

    protected String mExtraPkg;

    protected DownloadInfo mDownloadInfo = new DownloadInfo();

    /**
     * Set by cancel() from any thread and read before a request starts and before every outcome is
     * reported.
     */
    protected AtomicBoolean mCancelled = new AtomicBoolean(false);

    protected long mLastProgressTime = 0;

    protected boolean mOpenDiskCache = false;

    protected String mHost;

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * OkHttp thread produced it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Static and shared by all tasks; every constructor adds its builder's resume hosts with value
     * true, so entries accumulate across tasks.
     */
    static protected HashMap<String, Boolean> sResumeSupportMap = new HashMap<>();

    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    public static final String IDENTITY_CODING = "identity";

    DownloadImpl(RequestBuilder requestBuilder) {
        mTaskKey = requestBuilder.getTaskKey();
        mUrl = requestBuilder.getUrl();
        mAbsolutePath = requestBuilder.getAbsolutePath();
        mDownloadListener = requestBuilder.getDownloadListener();
        mShouldFirst = requestBuilder.isShouldFirst();
        mMode = requestBuilder.getMode();
        mHeaders.addAll(requestBuilder.getHeaders());
        mExtraPkg = requestBuilder.getExtraPkg();
        mDownloadInfo.setTaskKey(requestBuilder.getTaskKey());
        mDownloadInfo.setUrl(requestBuilder.getUrl());
        mDownloadInfo.setAbsolutePath(requestBuilder.getAbsolutePath());
        mDownloadInfo.setDownloadMode(requestBuilder.getMode());
        mDownloadInfo.setExtraPkg(requestBuilder.getExtraPkg());
        mOpenDiskCache = requestBuilder.isOpenDiskCache();
        for (String host : requestBuilder.getHosts()) {
            sResumeSupportMap.put(host, true);
        }
    }

    protected abstract void execRequestImpl();



    public String getTaskKey() {
        return mTaskKey;
    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }


    /**
     * Builds the shared client on the first call and returns that same instance afterwards; it
     * speaks HTTP/1.1 only, uses 30000 ms timeouts and adds a RetryIntercepter constructed with a
     * try count of 3.
     */
    public static OkHttpClient generateOkHttpClient() {
        if (sDownloadClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(Download.OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
            builder.writeTimeout(Download.OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
            builder.readTimeout(Download.OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            builder.addInterceptor(new RetryIntercepter(Download.DEFAULT_TRY_NUM));
            sDownloadClient = builder.build();
        }
        return sDownloadClient;
    }


    /**
     * Invalid parameters fail at once without registering the task. Otherwise DownloadManager
     * registers it and its answer decides: run now, fail with DUPLICATE, or only mark PENDING and
     * wait until a finishing task's removeTaskCache calls execRequest.
     */
    public void download() {
        if (!checkParams()) {
            return;
        }
        int preState = DownloadManager.handleDownloadTask(this);
        switch (preState) {
            case Download.PRE_STATE_DOWNLOAD_NOW:
                execRequest();
                break;
            case Download.PRE_STATE_DUPLICATE:
                callDownloadFailed(Download.Error.DUPLICATE, "duplicate task");
                break;
            case Download.PRE_STATE_PENDING:
                mDownloadInfo.setDownloadState(Download.State.PENDING);
                break;
        }
    }


    void cancel() {
        mCancelled.set(true);
    }

    boolean isShouldFirst() {
        return mShouldFirst;
    }

    /**
     * Returns false after reporting a failure when the URL or path is empty (LACK_PARAMS), the URL
     * has no host (URL_NOT_FORMAT), the path names an existing directory, or its parent directory
     * cannot be created (PATH_NOT_FORMAT). URI parse errors are swallowed, leaving mHost null, so
     * they end up as URL_NOT_FORMAT.
     */
    private boolean checkParams() {
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mAbsolutePath)) {
            callDownloadFailed(Download.Error.LACK_PARAMS, "lack of params");
            Log.e(TAG, "url or path can not be null");
            return false;
        }

        Log.d(TAG, "checkParams url:" + mUrl + " path:" + mAbsolutePath);

        try {
            URI uri = new URI(mUrl);
            mHost = uri.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mHost)) {
            callDownloadFailed(Download.Error.URL_NOT_FORMAT, "url not format");
            Log.e(TAG, "url not format");
            return false;
        }

        File file = new File(mAbsolutePath);
        if (file.isDirectory()) {
            callDownloadFailed(Download.Error.PATH_NOT_FORMAT, "should be file");
            Log.e(TAG, "should be file");
            return false;
        }

        try {
            // Finds the parent directory by the last '/', falling back to '\'; for /sdcard/a/b.zip
            // the parent is /sdcard/a. A path with neither separator skips directory creation.
            int separatorIndex = mAbsolutePath.lastIndexOf("/");
            if (separatorIndex == -1) {
                separatorIndex = mAbsolutePath.lastIndexOf("\\");
            }
            if (separatorIndex >= 0) {
                String path = mAbsolutePath.substring(0, separatorIndex);
                File filePath = new File(path);
                if (!filePath.exists()) {
                    boolean mkdirs = filePath.mkdirs();
                    if (!mkdirs) {
                        throw new Exception("create path failed");
                    }
                }
            }
        } catch (Exception e) {
            callDownloadFailed(Download.Error.PATH_NOT_FORMAT, e.getMessage());
            Log.e(TAG, "create path failed", e);
            return false;
        }
        return true;
    }


    /**
     * A cancelled task reports cancellation instead. The state is set before removeTaskCache so
     * the copy it places in the finished list records SUCCESS.
     */
    protected void callDownloadSuccess() {
        if (mCancelled.get()) {
            callDownloadCancelled();
            return;
        }
        Log.d(TAG, "callDownloadSuccess");
        mDownloadInfo.setDownloadState(Download.State.SUCCESS);
        DownloadManager.removeTaskCache(mTaskKey);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadSuccess(mDownloadInfo);
                }
            }
        });
    }

    /**
     * Same order as success: cancellation wins over failure, and FAILED is stored before the task
     * is moved to the finished list. The code is passed to the listener but not logged.
     */
    protected void callDownloadFailed(final int code, final String msg) {
        if (mCancelled.get()) {
            callDownloadCancelled();
            return;
        }
        Log.d(TAG, "callDownloadFailed code: msg:" + msg);
        mDownloadInfo.setDownloadState(Download.State.FAILED);
        DownloadManager.removeTaskCache(mTaskKey);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFailed(mDownloadInfo, code, msg);
                }
            }
        });
    }

    /**
     * Drops updates when the total is unknown (-1, as OkHttp reports a missing content length) or
     * exceeded, and throttles intermediate ones: with the last post at 1000 ms, a call at 1050 ms
     * with current 500 of 1000 is dropped, while a call with current == total is always posted.
     */
    protected void callDownloadProgress(final long current, final long total) {
        if (total == -1 || current > total) {
            return;
        }
        long curTime = SystemClock.elapsedRealtime();
        if (current < total && Math.abs(curTime - mLastProgressTime) <= Download.PROGRESS_DURATION_LIMIT) {
            return;
        }
        mLastProgressTime = curTime;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadProgress(mDownloadInfo, current, total);
                }
            }
        });
    }


    protected void callDownloadCancelled() {
        Log.d(TAG, "callDownloadCancelled");
        mDownloadInfo.setDownloadState(Download.State.CANCEL);
        DownloadManager.removeTaskCache(mTaskKey);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadCancelled(mDownloadInfo);
                }
            }
        });
    }

    /**
     * Adds headers pair by pair; the bound size - 1 ignores a trailing name without value. Unless
     * the exact, case-sensitive string Accept-Encoding appears anywhere in the list, identity is
     * requested, meaning the server should send the body uncompressed.
     */
    protected Request.Builder obtainOKBuilder() {
        Request.Builder requestBuilder = new Request.Builder().url(mUrl);
        for (int i = 0; i < mHeaders.size() - 1; i += 2) {
            requestBuilder.addHeader(mHeaders.get(i), mHeaders.get(i + 1));
        }
        // 强制设置Accept-Encoding，默认识别开发者header中带的值
        if (!mHeaders.contains(HEADER_ACCEPT_ENCODING)) {
            requestBuilder.addHeader(HEADER_ACCEPT_ENCODING, IDENTITY_CODING);
        }
        return requestBuilder;
    }

    /**
     * Called both from download() and from DownloadManager.removeTaskCache for queued tasks, so a
     * task cancelled while pending reports cancellation here without making a request; ING is set
     * before the subclass starts.
     */
    final void execRequest() {
        if (mCancelled.get()) {
            callDownloadCancelled();
            return;
        }
        mDownloadInfo.setDownloadState(Download.State.ING);
        execRequestImpl();
    }
}
