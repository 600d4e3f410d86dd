/*
 * Carries the settings a DownloadTask constructor copies: id, URL, target path, mode, headers,
 * entries marked as resumable, and the waiter.
 */
package app.download.core;

import app.install.DownloadWaiter;

import java.util.ArrayList;
import java.util.List;

public class TaskConfig {
    public String taskId;
    public boolean replaceExisting;
    public String url;
    public String path;
    public int mode;
    public List<String> headers;
    public List<String> resumeUrls;
    public boolean keepFile;
    public DownloadWaiter waiter;

    public TaskConfig(String id) {
        this.replaceExisting = false;
        // Mode 2 makes StreamDownloadTask probe an unknown host for range support.
        this.mode = 2;
        this.headers = new ArrayList<>();
        this.resumeUrls = new ArrayList<>();
        this.keepFile = false;
        this.taskId = id;
    }
}
