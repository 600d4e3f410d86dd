/*
 * Chooses, downloads and checks the debug core APK that matches the platform app, doing all work
 * on one private HandlerThread. initialize stores the Context and queues a remote config fetch,
 * and ensureDebugCore queues a selection pass that answers a Callback on that worker thread.
 * Messages run in the order sent, so calling initialize first ensures the Context and config are
 * set before a pass reads them. The config and its fetch time are shared state guarded by mLock.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalrevex.hybrid.game.debugger.pm.DebugCore;
import com.dalrevex.hybrid.game.debugger.pm.DebugCoreConfig;

import java.io.File;
import java.util.List;

public class DebugCoreManager {
    /**
     * Codes for Callback.onError. NEED_UPDATE means a newer core was downloaded and its install
     * was started, not that a usable core was found.
     */
    public static final int ERROR_CODE_GENERIC_ERROR = 0x01;
    public static final int ERROR_CODE_NO_REMOTE_CONFIG = 0x02;
    public static final int ERROR_CODE_DOWNLOAD = 0x03;
    public static final int ERROR_CODE_NEED_UPDATE = 0x04;
    public static final int ERROR_CODE_NO_COMPATIBLE_CORE = 0x05;

    private static final String TAG = "DebugCoreManager";
    private static final int MSG_INITIALIZE = 1;
    private static final int MSG_ENSURE_DEBUG_CORE = 2;
    // 5分钟过期
    private static final long CONFIG_EXPIRED_TIME = 1000 * 60 * 5;

    private Handler mHandler;
    private HandlerThread mThread;
    private Context mContext;
    private final Object mLock = new Object();
    private DebugCoreConfig mDebugCoreConfig;
    /**
     * Records when the config was last set. findLatestCompatibleDebugCore refetches only once this
     * is more than five minutes old.
     */
    private long mConfigUpdateTime;
    /**
     * Platform version from the last successful pass. It stays 0 until a pass succeeds.
     */
    private int mUsedPlatformVersionCode;

    private static class DebugCoreManagerHolder {
        private static final DebugCoreManager INSTANCE = new DebugCoreManager();
    }

    public static DebugCoreManager getInstance(){
        return DebugCoreManagerHolder.INSTANCE;
    }

    /**
     * The thread must be started before getLooper, which returns null for a thread that isn't
     * alive. Every message then runs in order, off the caller's thread.
     */
    private DebugCoreManager() {
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new MyHandler(mThread.getLooper());
    }

    public void initialize(Context context) {
        mContext = context;
        mHandler.obtainMessage(MSG_INITIALIZE).sendToTarget();
    }

    public void ensureDebugCore(Callback callback) {
        mHandler.obtainMessage(MSG_ENSURE_DEBUG_CORE, callback).sendToTarget();
    }

    /**
     * Runs three steps, each only while usedPlatformVersion is still -1: a specified version, then
     * the exact platform version, then a range-compatible core. The chosen core's config
     * versionCode is then compared with the installed one, and exactly one callback fires.
     */
    private void onEnsureDebugCore(Callback callback) {
        // 0. get latest debug core
        List<DebugCore> debugCores = getLatestDebugCores();

        DebugCore core = null;
        int usedPlatformVersion = -1;
        String platformPackage = PreferenceUtils.getPlatformPackage(mContext);

        // 1. find specified platform version
        int specifiedPlatformVersion = AppUtils.findSpecifiedDebugCoreVersion(mContext, platformPackage);
        // A specified version is used even when no core in the list matches it. The core then
        // stays null, and the pass succeeds only if that package is already installed.
        if (specifiedPlatformVersion > 0) {
            usedPlatformVersion = specifiedPlatformVersion;
            core = findSpecifiedDebugCore(debugCores, specifiedPlatformVersion);
        }

        int platformVersionCode = AppUtils.getPlatformVersion(mContext, platformPackage);

        // 2. find the core matching the platform version, or an installed one
        if (usedPlatformVersion == -1) {
            core = findSpecifiedDebugCore(debugCores, platformVersionCode);
            // An installed package alone is enough. For example, platform 1040 with
            // org.hapjs.debug.core.v1040 installed but missing from the list still selects 1040.
            if (core != null || AppUtils.hasInstalled(mContext, DebugCoreUtils.getPackageName(platformVersionCode))) {
                usedPlatformVersion = platformVersionCode;
            }
        }

        // 3. find the latest core that compatible with current platform version
        if (usedPlatformVersion == -1) {
            core = findLatestCompatibleDebugCore(mContext, debugCores, platformVersionCode);
            if (core != null) {
                usedPlatformVersion = core.getPlatformVersionCode();
            }
        }


        int installedVersion;

        // An installedVersion of -1 means not installed, so any config entry then forces a
        // download. For example, config 7 against installed 5 downloads, while 5 against 5
        // succeeds.
        if (usedPlatformVersion != -1) {
            if (!AppUtils.hasInstalled(mContext, DebugCoreUtils.getPackageName(usedPlatformVersion))) {
                installedVersion = -1;
            } else {
                installedVersion = AppUtils.getVersionCode(mContext, DebugCoreUtils.getPackageName(usedPlatformVersion));
            }
            // remote version > installed version
            if (core != null && core.getVersionCode() > installedVersion) {
                File file = DebugCoreUtils.download(usedPlatformVersion, core.getVersionCode(), getDebugCoreConfig().getServer());
                if (file == null) {
                    callback.onError(ERROR_CODE_DOWNLOAD);
                } else {
                    AppUtils.installApk(mContext, file.getAbsolutePath());
                    callback.onError(ERROR_CODE_NEED_UPDATE);
                }
                return;
            } else if (installedVersion != -1) {
                mUsedPlatformVersionCode = usedPlatformVersion;
                callback.onSuccess(usedPlatformVersion);
                return;
            }
        }

        callback.onError(ERROR_CODE_NO_COMPATIBLE_CORE);
    }

    /**
     * Tries the held config, then a remote fetch, then the cache or bundled asset, stopping at the
     * first non-empty list. An empty result leaves only already-installed cores usable.
     */
    private List<DebugCore> getLatestDebugCores() {
        // remote server
        List<DebugCore> cores = getDebugCoreConfig().getCores();
        if (cores.size() == 0) {
            setDebugCoreConfig(DebugCoreUtils.fetchConfig());
            cores = getDebugCoreConfig().getCores();
        }

        // local cache
        if (cores.size() == 0) {
            setDebugCoreConfig(DebugCoreUtils.getLocalConfig(mContext));
            cores = getDebugCoreConfig().getCores();
        }
        return cores;
    }

    public int getUsedPlatformVersionCode() {
        return mUsedPlatformVersionCode;
    }

    public interface Callback {
        void onError(int errorCode);
        void onSuccess(int platformVersionCode);
    }

    private DebugCore findSpecifiedDebugCore(List<DebugCore> cores, int platformVersionCode) {
        DebugCore result = null;
        for (DebugCore core : cores) {
            if (core.getPlatformVersionCode() == platformVersionCode) {
                result = core;
                break;
            }
        }
        return result;
    }

    /**
     * An exact platform match returns at once. Otherwise the last core in list order whose
     * platformVersionCode..maxPlatformVersionCode range holds the version wins. For 1050, with
     * ranges 1030..1060 then 1040..1070 listed, that is the 1040 core.
     */
    private DebugCore findLatestCompatibleDebugCore(Context context, List<DebugCore> cores, int platformVersionCode) {
        DebugCore result = null;
        for (DebugCore core : cores) {
            if (core.getPlatformVersionCode() == platformVersionCode) {
                result = core;
                break;
            }
            if (core.getPlatformVersionCode() <= platformVersionCode &&
                    platformVersionCode <= core.getMaxPlatformVersionCode()) {
                result = core;
            }
        }

        if (result == null) {
            long now = System.currentTimeMillis();
            // no compatible debug core: refresh an expired config and retry
            if (now - mConfigUpdateTime > CONFIG_EXPIRED_TIME) {
                // update config
                setDebugCoreConfig(DebugCoreUtils.fetchConfig());
                // The refetch sets mConfigUpdateTime to now, so the recursive call can't refetch
                // again. A failed fetch leaves an empty config in place.
                return findLatestCompatibleDebugCore(context, getDebugCoreConfig().getCores(), platformVersionCode);
            }
        }
        return result;
    }

    /**
     * The config and its fetch time change together under the lock.
     */
    private void setDebugCoreConfig(DebugCoreConfig config) {
        synchronized (mLock) {
            mDebugCoreConfig = config;
            mConfigUpdateTime = System.currentTimeMillis();
        }
    }

    private DebugCoreConfig getDebugCoreConfig() {
        synchronized (mLock) {
            return mDebugCoreConfig;
        }
    }

    private class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INITIALIZE : {
                    // fetch remote config
                    setDebugCoreConfig(DebugCoreUtils.fetchConfig());
                }
                break;

                case MSG_ENSURE_DEBUG_CORE : {
                    Callback callback = (Callback) msg.obj;
                    onEnsureDebugCore(callback);
                }
                break;

                default:
                    break;
            }
        }
    }
}
