/*
 * Adapts download callbacks to a CountDownLatch, so a waiting thread can block until the download
 * ends and then read the result fields. Success, failure and cancel each set mDownloadSuccess
 * before counting down, so the value is in place when await returns.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.util.Log;

import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadInfo;
import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadListener;

import java.util.concurrent.CountDownLatch;

public class GameDownloadListener implements DownloadListener {
    private static final String TAG = "GameDownloadListener";

    private CountDownLatch mCountDownLatch;
    public boolean mDownloadSuccess = false;
    /**
     * Holds the last failure's error code. A cancel leaves it unchanged.
     */
    private int mFinalStatus;
    public String mDestFilePath;
    public String mPkgName;

    /**
     * The pkgName is used only in log messages.
     */
    public GameDownloadListener(String pkgName, CountDownLatch countDownLatch) {
        mCountDownLatch = countDownLatch;
        mPkgName = pkgName;
    }

    @Override
    public void onDownloadSuccess(DownloadInfo info) {
        Log.i(TAG, "onDownloadSucceed, pkgName = " + mPkgName);

        mDownloadSuccess = true;
        // Set before countDown, so a waiter sees the final path.
        mDestFilePath = info.getAbsolutePath();
        mCountDownLatch.countDown();
    }

    @Override
    public void onDownloadFailed(DownloadInfo info, int errorCode, String errorMessage) {
        Log.i(TAG, "onDownloadFailed, pkgName = " + mPkgName + " , code = " + errorCode);
        mDownloadSuccess = false;
        mFinalStatus = errorCode;
        mCountDownLatch.countDown();
    }

    @Override
    public void onDownloadProgress(DownloadInfo info, long currentSize, long totalSize) {
        float percent = 0;
        if (totalSize != 0) {
            percent = (float) currentSize / (float) totalSize;
        }
    }

    @Override
    public void onDownloadCancelled(DownloadInfo info) {
        mDownloadSuccess = false;
        mCountDownLatch.countDown();
    }

}
