/*
 * Fluent collector of settings for one download, created by DownloadManager.get with a task key.
 * Setters return this so calls chain. build picks the implementation from mMode, and that
 * implementation's constructor copies the values through the getters; the task runs only when its
 * download() is called.
 */
package com.dalrevex.hybrid.game.debugger.utils.dm;

import android.text.TextUtils;

import com.dalrevex.hybrid.game.debugger.utils.dm.utils.DownloadListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * description: 请求构建器
 *
 */

public class RequestBuilder {

    private String mTaskKey;

    private String mUrl;

    private String mAbsolutePath;

    private DownloadListener mDownloadListener;

    private boolean mShouldFirst = false;

    /**
     * Defaults to RESUME (2), which build maps to SingleDownloadImpl; multi-segment downloads need
     * mode(Download.Mode.MULTI) set explicitly.
     */
    private int mMode = Download.Mode.RESUME;

    /**
     * Flat list of alternating trimmed names and values; getHeaders hands out this same list.
     */
    private List<String> mHeaders = new ArrayList<>();

    /**
     * Hosts written into the shared resume-support map when a task is built from this builder.
     */
    private List<String> mHosts = new ArrayList<>();

    private String mExtraPkg;

    private boolean mOpenDiskCache = false;

    RequestBuilder(String taskKey) {
        mTaskKey = taskKey;
    }

    /**
     * description: 设置下载地址
     *
     * @param url 下载地址
     */
    public RequestBuilder url(String url) {
        mUrl = url;
        return this;
    }

    /**
     * description: 设置文件存储的绝对路径
     *
     * @param absolutePath 绝对路径
     */
    public RequestBuilder path(String absolutePath) {
        mAbsolutePath = absolutePath;
        return this;
    }

    /**
     * description: 设置是否优先执行该任务
     *
     * @param shouldFirst 是否需要所有资源请求均收这个任务影响（其它正在进行的任务会被
     *                    取消，等待队列会被清空，队列中的任务不会有任何回调）
     */
    public RequestBuilder shouldFirst(boolean shouldFirst) {
        mShouldFirst = shouldFirst;
        return this;
    }

    /**
     * description: 设置请求模式
     *
     * @param downloadMode {@link Download.Mode}
     */
    public RequestBuilder mode(int downloadMode) {
        this.mMode = downloadMode;
        return this;
    }

    /**
     * Adds each key of the JSON object; a JSONArray value becomes one header pair per element, so
     * {"Cookie":["a","b"]} adds Cookie: a and Cookie: b. Other values use toString, and empty
     * names or values are skipped. An exception stops at that key and keeps the pairs already
     * added.
     */
    public RequestBuilder addHeader(JSONObject header) {
        if (header == null) {
            return this;
        }
        try {
            Iterator<String> it = header.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = header.get(key);
                if (value instanceof JSONArray) {
                    JSONArray arrayHeader = (JSONArray) value;
                    for (int i = 0; i < arrayHeader.length(); i++) {
                        addHeader(key, arrayHeader.optString(i));
                    }
                } else {
                    addHeader(key, value.toString());

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * description: 添加请求Header字段
     *
     * @param key   key
     * @param value value
     */
    public RequestBuilder addHeader(String key, String value) {
        // Both parts must be non-empty; they are appended as two entries so obtainOKBuilder reads
        // them back at indexes i and i + 1.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            mHeaders.add(key.trim());
            mHeaders.add(value.trim());
        }
        return this;
    }

    /**
     * description: 添加断点续传host
     *
     * @param host host
     */
    public RequestBuilder addResumeHost(String host) {
        // Empty hosts are ignored; duplicates are kept.
        if (!TextUtils.isEmpty(host)) {
            mHosts.add(host);
        }
        return this;
    }

    /**
     * description: 监听器
     *
     * @param listener 回调监听器
     */
    public RequestBuilder setListener(DownloadListener listener) {
        mDownloadListener = listener;
        return this;
    }

    /**
     * description: 设置Extra包名
     *
     * @param pkg 包名
     */
    public RequestBuilder setExtraPkg(String pkg) {
        mExtraPkg = pkg;
        return this;
    }

    /**
     * description: 是否开启本地缓存
     *
     * @param openDiskCache 是否开启本地缓存
     */
    public RequestBuilder openDiskCache(boolean openDiskCache) {
        mOpenDiskCache = openDiskCache;
        return this;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public DownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public boolean isShouldFirst() {
        return mShouldFirst;
    }

    public int getMode() {
        return mMode;
    }

    public List<String> getHeaders() {
        return mHeaders;
    }

    public List<String> getHosts() {
        return mHosts;
    }

    public String getExtraPkg() {
        return mExtraPkg;
    }

    public boolean isOpenDiskCache() {
        return mOpenDiskCache;
    }

    /**
     * Matches exact values: NORMAL (1) and RESUME (2) give SingleDownloadImpl, MULTI (3) gives
     * MultiDownloadImpl, and NORMAL_INSPECTOR (4) or any other value falls back to
     * SingleDownloadImpl. Each call creates a new instance.
     */
    public DownloadImpl build() {
        switch (mMode) {
            case Download.Mode.NORMAL:
            case Download.Mode.RESUME:
                return new SingleDownloadImpl(this);
            case Download.Mode.MULTI:
                return new MultiDownloadImpl(this);
            case Download.Mode.NORMAL_INSPECTOR:
            default:
                return new SingleDownloadImpl(this);
        }
    }
}
