/*
 * Base for one download. start checks the URL and target path, creates the parent folder and asks
 * TaskRegistry whether the task runs now, waits in the queue or is a duplicate; subclasses then
 * fetch the data in download() over one shared OkHttp client. An outcome reported through
 * notifySuccess, notifyFailed or notifyCancelled sets info.status and unregisters the task, which
 * lets the registry start the next queued one. It then posts to the main thread, where the
 * waiter's succeeded flag is set and its latch counted down. notifySuccess, notifyFailed and
 * startDownload check the cancelled flag first, so a cancel set on it turns any later outcome into
 * a cancel.
 */
package app.download.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.common.lang.text.StringBuilderUtils;
import app.install.DownloadWaiter;
import net.jalvovia.DownloadEntry;
import net.jalvovia.RetryInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DownloadTask {
    /**
     * Built lazily by createClient and shared by every task of every subclass.
     */
    public static OkHttpClient httpClient;

    public DownloadWaiter waiter;
    public String path;
    public int mode;
    public String url;
    public String host;
    public String taskId;
    public List<String> headers = new ArrayList<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static map from host to whether byte ranges can be resumed; constructors add each resumeUrls
     * entry as true, and StreamDownloadTask looks it up by the parsed host and stores probe
     * results in it.
     */
    public static HashMap<String, Boolean> resumeSupport = new HashMap<>();
    public boolean replaceExisting = false;
    public AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Status values set in this class: 1 queued, 2 downloading, 3 succeeded, 4 failed, 5
     * cancelled.
     */
    public DownloadEntry info = new DownloadEntry();
    /**
     * Elapsed-realtime of the last progress post, read by the 100 ms throttle in notifyProgress.
     */
    public long lastProgressTime = 0L;

    public DownloadTask(TaskConfig config) {
        super();
        // info.url receives the task id, not the URL; TaskRegistry keys its map by info.url, which
        // is why unregister(taskId) finds the entry. info.name holds the URL and info.size the
        // mode.
        this.info.url = config.taskId;
        this.info.name = config.url;
        this.info.path = config.path;
        this.info.size = config.mode;
        this.info.etag = null;

        String id = config.taskId;
        String url = config.url;
        String path = config.path;
        // mode is read back from info.size, which was just set from config.mode.
        int mode = this.info.size;

        this.taskId = id;
        this.url = url;
        this.path = path;
        this.waiter = config.waiter;
        this.replaceExisting = config.replaceExisting;
        this.mode = mode;

        this.headers.addAll(config.headers);
        // The map is static, so these entries also affect later tasks for the same key.
        for (String resume : config.resumeUrls) {
            resumeSupport.put(resume, true);
        }
    }

    /**
     * Builds the client on the first call and returns the same one while the field stays set. The
     * protocol list holds only HTTP/1.1, so each validation branch passes and requests do not
     * negotiate HTTP/2; timeouts are 30 s for connect, write and read, and a RetryInterceptor
     * built with 3 is added.
     */
    public static OkHttpClient createClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
            builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
            builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
            List<Protocol> protocols = Collections.singletonList(Protocol.HTTP_1_1);
            List<Protocol> protocolList = new ArrayList<Protocol>(protocols);
            if (!protocolList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && !protocolList.contains(Protocol.HTTP_1_1)) {
                throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocolList);
            } else if (protocolList.contains(Protocol.H2_PRIOR_KNOWLEDGE) && protocolList.size() > 1) {
                throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + protocolList);
            } else if (protocolList.contains(Protocol.HTTP_1_0)) {
                throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocolList);
            } else if (protocolList.contains(null)) {
                throw new IllegalArgumentException("protocols must not contain null");
            } else {
                protocolList.remove(Protocol.SPDY_3);
                builder.protocols(Collections.unmodifiableList(protocolList));
                RetryInterceptor interceptor = new RetryInterceptor(3);
                builder.addInterceptor(interceptor);
                httpClient = builder.build();
            }
        }
        return httpClient;
    }

    /**
     * Called from worker threads; the waiter's flag and latch are touched only inside the posted
     * runnable, on the main looper.
     */
    public void notifyCancelled() {
        Log.d("DownloadImpl", "callDownloadCancelled");
        TaskRegistry.unregister(taskId);
        info.status = 5;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadWaiter waiter = DownloadTask.this.waiter;
                if (waiter != null) {
                    DownloadEntry info = DownloadTask.this.info;
                    waiter.succeeded = false;
                    waiter.latch.countDown();
                }
            }
        });
    }

    /**
     * Status is set before unregister, so the history snapshot taken there records the success.
     */
    public void notifySuccess() {
        if (cancelled.get()) {
            notifyCancelled();
        } else {
            Log.d("DownloadImpl", "callDownloadSuccess");
            info.status = 3;
            TaskRegistry.unregister(taskId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadWaiter waiter = DownloadTask.this.waiter;
                    if (waiter != null) {
                        DownloadEntry info = DownloadTask.this.info;
                        Log.i("GameDownloadListener", StringBuilderUtils.newBuilder("onDownloadSucceed, pkgName = ").append(waiter.title).toString());
                        waiter.succeeded = true;
                        String savedPath = info.path;
                        waiter.latch.countDown();
                    }
                }
            });
        }
    }

    /**
     * Failure codes from here: 1 for an empty url or path, 2 when no host can be parsed, 3 when
     * path is a directory or its folder cannot be made, 7 for a duplicate; the first three end the
     * task before it is registered.
     */
    public void start() {
        boolean canStart = !TextUtils.isEmpty(url) && !TextUtils.isEmpty(path);
        if (!canStart) {
            this.notifyFailed(1, "lack of params");
            Log.e("DownloadImpl", "url or path can not be null");
        } else {
            Log.d("DownloadImpl", StringBuilderUtils.newBuilder("checkParams url:").append(url).append(" path:").append(path).toString());
            try {
                URI uri = new URI(url);
                // A parse exception is only printed; host then stays null and the empty-host check
                // below fails the task with code 2.
                host = uri.getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(host)) {
                this.notifyFailed(2, "url not format");
                canStart = false;
                Log.e("DownloadImpl", "url not format");
            } else if (new File(path).isDirectory()) {
                this.notifyFailed(3, "should be file");
                canStart = false;
                Log.e("DownloadImpl", "should be file");
            } else {
                try {
                    // Example: "/sdcard/dl/game.apk" gives "/sdcard/dl", created with mkdirs when
                    // absent; a path with no separator skips folder creation.
                    int index = path.lastIndexOf("/");
                    if (index == -1) {
                        index = path.lastIndexOf("\\");
                    }

                    if (index >= 0) {
                        String dirPath = path.substring(0, index);
                        File dir = new File(dirPath);
                        // The folder is made only when it does not exist; a false mkdirs then
                        // fails the task with code 3 and the exception message.
                        if (!dir.exists() && !dir.mkdirs()) {
                            throw new Exception("create path failed");
                        }
                    }
                } catch (Exception e) {
                    canStart = false;
                    this.notifyFailed(3, e.getMessage());
                    Log.e("DownloadImpl", "create path failed", e);
                }
            }
        }

        if (canStart) {
            int registerResult = TaskRegistry.register(this);
            // 0: started now, 1: same task already registered, 2: queued
            switch (registerResult) {
                case 0:
                    startDownload();
                    break;
                case 2:
                    // A queued task is started later by TaskRegistry.unregister when a registered
                    // task ends.
                    info.status = 1;
                    break;
                case 1:
                    // notifyFailed also calls unregister(taskId), which returns early when no
                    // entry has that key.
                    this.notifyFailed(7, "duplicate task");
            }
        }

    }

    /**
     * Also called by TaskRegistry for queued tasks and by StreamDownloadTask after its probe, so
     * the cancel check here stops a task cancelled while it waited.
     */
    public final void startDownload() {
        if (cancelled.get()) {
            notifyCancelled();
        } else {
            this.info.status = 2;
            download();
        }
    }

    public abstract void download();

    /**
     * code reaches only the waiter's log line; the debug log omits it.
     */
    public void notifyFailed(final int code, String msg) {
        if (cancelled.get()) {
            notifyCancelled();
        } else {
            Log.d("DownloadImpl", "callDownloadFailed code: msg:" + msg);
            info.status = 4;
            TaskRegistry.unregister(taskId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadWaiter waiter = DownloadTask.this.waiter;
                    if (waiter != null) {
                        DownloadEntry info = DownloadTask.this.info;
                        int errorCode = code;
                        Log.i("GameDownloadListener", StringBuilderUtils.newBuilder("onDownloadFailed, pkgName = ").append(waiter.title).append(" , code = ").append(errorCode).toString());
                        waiter.succeeded = false;
                        waiter.latch.countDown();
                    }
                }
            });
        }
    }

    /**
     * Updates with an unknown total (-1) or a count above the total are dropped; for example 300
     * of 1000 bytes passes, 1200 of 1000 does not.
     */
    public void notifyProgress(final long downloadSize, final long totalSize) {
        if (totalSize != -1L && downloadSize <= totalSize) {
            long now = SystemClock.elapsedRealtime();
            // Throttle updates to one per 100 ms, but always report completion.
            if (downloadSize >= totalSize || Math.abs(now - this.lastProgressTime) > 100L) {
                this.lastProgressTime = now;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadWaiter waiter = DownloadTask.this.waiter;
                        if (waiter != null) {
                            // The waiter receives no progress callback.
                            DownloadEntry info = DownloadTask.this.info;
                        }
                    }
                });
            }
        }
    }

    /**
     * headers is a flat list of name, value pairs; the loop stops before size-1, so an odd
     * trailing name is skipped, e.g. ["A","1","B"] adds only A: 1.
     */
    public Request.Builder buildRequest() {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        for (int i = 0; i < this.headers.size() - 1; i += 2) {
            builder.addHeader(headers.get(i), headers.get(i + 1));
        }
        // contains compares whole list elements case-sensitively, so only an element exactly equal
        // to "Accept-Encoding" suppresses the default. Identity asks for unencoded bytes so the
        // content length and Range offsets match what is written to the file.
        if (!headers.contains("Accept-Encoding")) {
            builder.addHeader("Accept-Encoding", "identity");
        }
        return builder;
    }
}
