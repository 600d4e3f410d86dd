/*
 * Static registry and scheduler for download tasks, all guarded by one lock. Tasks enter through
 * handleDownloadTask, which rejects duplicates and queues work beyond the concurrency limit. They
 * leave through removeTaskCache, which archives a copy of their DownloadInfo and starts the oldest
 * queued task. query looks among registered tasks first, then in the archive.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm;

import android.text.TextUtils;

import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DownloadManager {

    private static final byte[] sLock = new byte[0];

    /**
     * Every registered task by key, running and queued alike, so its size counts both.
     */
    private static HashMap<String, DownloadImpl> sImplMap = new HashMap<>();

    /**
     * Cloned DownloadInfo of finished tasks, oldest first, capped at 100 entries.
     */
    private static List<DownloadInfo> sFinishList = new ArrayList<>();

    private static List<DownloadImpl> sPendingList = new ArrayList<>();

    /**
     * description: 获取请求构建器
     */
    public static RequestBuilder get() {
        return get(null);
    }

    /**
     * description: 根据key获取请求构建器
     *
     * @param taskKey 任务key
     */
    public static RequestBuilder get(String taskKey) {
        if (TextUtils.isEmpty(taskKey)) {
            taskKey = generateUUID();
        }
        return new RequestBuilder(taskKey);
    }

    /**
     * description: 取消任务，根据key
     *
     * @param taskKey 任务key
     */
    public static void cancel(String taskKey) {
        // Unknown keys are ignored; the task is only flagged and leaves the map when it reports an
        // outcome.
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        synchronized (sLock) {
            if (sImplMap.containsKey(taskKey)) {
                sImplMap.get(taskKey).cancel();
            }
        }
    }

    /**
     * description: 根据key查询下载信息
     *
     * @param taskKey 任务key
     */
    public static DownloadInfo query(String taskKey) {
        // A registered task returns its live DownloadInfo, which keeps changing; a finished one
        // returns its archived copy, and with several copies under one key the oldest is found
        // first.
        synchronized (sLock) {
            if (sImplMap.containsKey(taskKey)) {
                return sImplMap.get(taskKey).getDownloadInfo();
            }
            for (DownloadInfo info : sFinishList) {
                if (info.getTaskKey().equals(taskKey)) {
                    return info;
                }
            }
            return null;
        }
    }

    /**
     * The annotation has source retention only. A shouldFirst task flags every registered task as
     * cancelled and forgets them along with the queue before it is added. With the limit of 3, the
     * fourth registered task makes the size 4 > 3 and is queued as PENDING.
     */
    @Download.DownloadMode
    static int handleDownloadTask(DownloadImpl impl) {
        synchronized (sLock) {
            DownloadInfo downloadInfo = impl.getDownloadInfo();
            for (DownloadImpl item : sImplMap.values()) {
                if (downloadInfo.equals(item.getDownloadInfo())) {
                    return Download.PRE_STATE_DUPLICATE;
                }
            }
            if (impl.isShouldFirst()) {
                for (DownloadImpl item : sImplMap.values()) {
                    item.cancel();
                }
                sPendingList.clear();
                sImplMap.clear();
            }
            sImplMap.put(downloadInfo.getTaskKey(), impl);
            if (sImplMap.size() > Download.REQUEST_NUM_LIMIT) {
                sPendingList.add(impl);
                return Download.PRE_STATE_PENDING;
            } else {
                return Download.PRE_STATE_DOWNLOAD_NOW;
            }
        }
    }

    /**
     * Runs on the reporting task's thread while holding the lock; the oldest queued task's
     * execRequest is called synchronously here, and one finished task starts at most one queued
     * task.
     */
    static void removeTaskCache(String taskKey) {
        synchronized (sLock) {
            if (!sImplMap.containsKey(taskKey)) {
                return;
            }
            DownloadImpl implRemove = sImplMap.remove(taskKey);
            if (implRemove != null) {
                DownloadInfo info = implRemove.getDownloadInfo().clone();
                sFinishList.add(info);
                if (sFinishList.size() > Download.FINISH_LIST_MAX_SIZE) {
                    sFinishList.remove(0);
                }
            }
            if (sPendingList.size() > 0) {
                DownloadImpl implToStart = sPendingList.remove(0);
                implToStart.execRequest();
            }
        }
    }

    private static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
