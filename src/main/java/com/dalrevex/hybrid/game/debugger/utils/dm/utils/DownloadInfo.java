/*
 * Mutable description of one download task: its key, url, target path, mode, state and an extra
 * string. Its equality rule matches tasks either by key or by url, path and mode together.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm.utils;

import android.text.TextUtils;

/**
 * 下载信息
 */
public class DownloadInfo implements Cloneable {
    private String taskKey; //标识整个任务的一个key
    private String url; //下载的链接
    private String absolutePath;//下载后的保存路径
    private int downloadMode; //下载模式
    private int downloadState = 0;
    private String extraPkg;   //额外参数

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public int getDownloadMode() {
        return downloadMode;
    }

    public void setDownloadMode(int downloadMode) {
        this.downloadMode = downloadMode;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public String getExtraPkg() {
        return extraPkg;
    }

    public void setExtraPkg(String extraPkg) {
        this.extraPkg = extraPkg;
    }

    @Override
    public boolean equals(Object object) {
        // Two infos are equal when this one has a non-empty taskKey equal to the other's. Failing
        // that, they are equal when this one has non-empty url and absolutePath and both match the
        // other's along with downloadMode. So keys "a" and "b" with the same url, path and mode
        // still compare equal.
        if (!(object instanceof DownloadInfo)) return false;
        DownloadInfo downloadInfo = (DownloadInfo) object;
        if (!TextUtils.isEmpty(taskKey) && this.taskKey.equals(downloadInfo.taskKey)) {
            return true;
        } else if (!TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(absolutePath)
                && this.url.equals(downloadInfo.url)
                && this.absolutePath.equals(downloadInfo.absolutePath)
                && this.downloadMode == downloadInfo.downloadMode) {
            return true;
        }
        return false;
    }

    @Override
    public DownloadInfo clone() {
        // Built through setters rather than super.clone(), so no CloneNotSupportedException can
        // arise; all six fields are copied, and the String fields are shared since strings are
        // immutable.
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setTaskKey(this.taskKey);
        downloadInfo.setUrl(this.url);
        downloadInfo.setAbsolutePath(this.absolutePath);
        downloadInfo.setDownloadMode(this.downloadMode);
        downloadInfo.setDownloadState(this.downloadState);
        downloadInfo.setExtraPkg(this.extraPkg);
        return downloadInfo;
    }
}
