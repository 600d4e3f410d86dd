/*
 * Receives a download's progress as finished and total byte counts, then its outcome: success,
 * failure with a numeric code and message, or cancellation. Each callback carries the DownloadInfo
 * identifying the task.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm.utils;

public interface DownloadListener {

    /**
     * 下载的进度回调
     *
     * @param downloadInfo 下载信息
     * @param finishedSize 已完成的大小
     * @param totalSize    总的大小
     */
    void onDownloadProgress(DownloadInfo downloadInfo, long finishedSize, long totalSize);

    /**
     * 下载成功
     *
     * @param downloadInfo 下载信息
     */
    void onDownloadSuccess(DownloadInfo downloadInfo);

    /**
     * 下载失败
     *
     * @param downloadInfo 下载信息
     * @param errorCode    错误Code
     * @param errorMsg     错误信息
     */
    void onDownloadFailed(DownloadInfo downloadInfo, int errorCode, String errorMsg);

    /**
     * 下载取消
     *
     * @param downloadInfo 下载信息
     */
    void onDownloadCancelled(DownloadInfo downloadInfo);
}
