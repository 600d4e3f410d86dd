/*
 * Connects to the engine's debug service and passes work to it. Each instance owns one
 * HandlerThread, on which handler runs requests from the screens and clientMessenger receives the
 * engine's replies, so these never run at the same time. getInstance picks a subclass through
 * VendorConfigs. Binding is guarded by synchronized methods and by wait/notifyAll on this object,
 * because ServiceConnection callbacks run on a different thread. An install goes from startInstall
 * to sendDebugMessage, then to the engine, then to onEngineAnswer and forwardInstallResult, and
 * finally to notifyInstallFinished, which starts any waiting file. Results reach a screen only
 * while callback is set.
 */
package com.dalrevex.hybrid.game.debugger.manager;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.info.EngineCheckInfo;
import app.install.DebugServerUtils;
import app.install.SharedHolder;

import com.dalrevex.hybrid.game.debugger.debug.DebugServerConstants;

import game.debugger.model.UpdateInfo;
import game.debugger.sdk.client.core.rpk.RpkInfo;
import game.debugger.support.app.common.VersionCheckCallback;
import game.debugger.ui.BaseFragment;
import game.vendor.VendorConfigs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to the engine app: binds its debug service, sends it package files over a Messenger and
 * reports its answers to the game screen through callback. Work runs on handlerThread, driven by
 * the messages the screens post: 1001 unbind, 1006 send debug parameters, 1008 check for a newer
 * debugger, 1010 start debugging a package, 1012 check the engine version.
 */
public class AppDebugManager {
    private static final String TAG = "AppDebugManager";
    public static final String ACTION_BIND_DEBUG_SERVICE = "org.hapjs.intent.action.UNION_BIND_DEBUG_SERVICE";
    /**
     * This must match a FileProvider authority declared in the manifest, or getUriForFile in
     * startInstall throws.
     */
    public static final String AUTHORITY = "com.dalrevex.hybrid.game.debugger.file";
    /** What the engine is sent and answers: 1 install a package, 2 start debugging. */
    public static final int MSG_INSTALL = 1;
    public static final int MSG_DEBUG = 2;

    /**
     * Set once by getInstance. It may hold a subclass.
     */
    public static AppDebugManager instance;
    /**
     * Version of the engine that the game screen shows.
     */
    public static int platformVersion;

    public final Context context;
    public final HandlerThread handlerThread;
    public final Handler handler;
    /**
     * The game screen's DebugErrorHandler; null until a screen is shown.
     */
    public volatile BaseFragment.DebugCallback callback;
    /** 0 unbound, 1 binding, 2 bound. */
    public volatile int state;
    /**
     * Non-null only while bound. It is set and cleared under this object's lock.
     */
    public volatile Messenger serverMessenger;
    public final Messenger clientMessenger;
    public int maxVersionCode = Integer.MAX_VALUE;
    public int platformVersionCode;
    /**
     * Only the newest file that arrived during an install is kept, so a later file replaces an
     * earlier one.
     */
    public File pendingInstallFile;
    /**
     * True from a send until the engine's install answer or a failed send. It keeps two installs
     * from overlapping.
     */
    public boolean installing;
    /**
     * Set only by installWithPath, and handed to onInstalled on each later successful install
     * answer.
     */
    public Bundle installExtras;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // ServiceConnection callbacks arrive on the main thread. Taking the lock and calling
            // notifyAll wakes a getMessenger that waits on another thread.
            synchronized (AppDebugManager.this) {
                serverMessenger = new Messenger(service);
                state = 2;
                AppDebugManager.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (AppDebugManager.this) {
                // state 0 lets the next getMessenger bind again.
                serverMessenger = null;
                state = 0;
            }
        }
    };

    public AppDebugManager(Context context) {
        // The application context is kept so that this long-lived object does not hold an
        // activity.
        this.context = context.getApplicationContext();
        handlerThread = new HandlerThread("AppDebugManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                AppDebugManager.this.handleMessage(msg);
            }
        };
        // Replies share the handler thread with requests, so onEngineAnswer never runs during
        // handleMessage.
        clientMessenger = new Messenger(new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                onEngineAnswer(msg);
            }
        });
    }

    /**
     * The manager for the device's brand, made once.
     */
    public static synchronized AppDebugManager getInstance(Context context) {
        // Synchronized so that only one instance is made. The first context passed is used, and
        // later ones are ignored.
        if (instance == null) {
            if (VendorConfigs.isHonorDevice()) {
                instance = new game.debug.AppDebugManager(context);
            } else if (VendorConfigs.isOppoFamily()) {
                instance = new oppo.OppoAppDebugManager(context);
            } else if (VendorConfigs.isVivoDevice()) {
                instance = new vivo.VivoAppDebugManager(context);
            } else if (VendorConfigs.isXiaomiDevice()) {
                instance = new xiaomi.XiaomiAppDebugManager(context);
            } else {
                instance = new AppDebugManager(context);
            }
        }
        return instance;
    }

    /**
     * This runs on handlerThread, so its blocking network and binding calls delay later messages
     * but not the UI.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                disconnectService();
                break;
            case 1006: {
                // obj must be a String array, with the package at index 0 and the server address
                // at index 1.
                String[] args = (String[]) msg.obj;
                // This can block for up to ten seconds while binding. A null result reports error
                // 2.
                Messenger svr = getMessenger();
                if (svr == null) {
                    notifyError(2);
                    break;
                }
                Bundle data = buildMessageBundle(msg, AppUtils.getSerialNumber(), args[0]);
                data.putString("server", args[1]);
                Message debug = Message.obtain(null, MSG_DEBUG);
                // replyTo routes the engine's answer to onEngineAnswer, where a failed debug start
                // is reported.
                debug.replyTo = clientMessenger;
                debug.setData(data);
                try {
                    svr.send(debug);
                } catch (RemoteException e) {
                    Log.e(TAG, "Fail to send debug message", e);
                    notifyError(2);
                }
                break;
            }
            case 1008:
                checkUpdate();
                break;
            case 1012: {
                // If the request throws an IOException or the status is not successful, info stays
                // null and onResult receives null.
                VersionCheckCallback versionCheck = (VersionCheckCallback) msg.obj;
                EngineCheckInfo info = null;
                Request request = new Request.Builder().url(DebugServerConstants.SERVER_PLATFORM_CONFIG_URL).build();
                try (Response response = DebugServerUtils.client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        info = EngineCheckInfo.parse(response.body().string());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "engine check failed", e);
                }
                versionCheck.onResult(info);
                break;
            }
            case 1010:
                if (callback != null) {
                    // 1010 only passes the package to the screen. Nothing is sent to the engine
                    // here.
                    callback.onLaunchDebug((String) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Engine packages on the device that answer the debug bind action.
     */
    public List<String> getPlatformPackages() {
        List<String> packages = new ArrayList<>();
        // MATCH_ALL asks the platform not to filter the results.
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_BIND_DEBUG_SERVICE), PackageManager.MATCH_ALL);
        for (ResolveInfo info : services) {
            // An engine that exposes several matching services is listed once.
            if (!packages.contains(info.serviceInfo.packageName)) {
                packages.add(info.serviceInfo.packageName);
            }
        }
        return packages;
    }

    public boolean isHonorDevice() {
        return VendorConfigs.isHonorDevice();
    }

    /**
     * Binds the debug service of the chosen engine; error 1 when none is chosen.
     */
    public void connectDebugService() {
        String pkgName = AppUtils.getPlatformPackage(context);
        // An empty setting means no engine was chosen.
        if (pkgName.isEmpty()) {
            notifyError(1);
            return;
        }
        platformVersionCode = AppUtils.getPlatformVersion(context, pkgName);
        Intent service = new Intent(ACTION_BIND_DEBUG_SERVICE);
        service.setPackage(pkgName);
        try {
            // A true result only means binding is under way. state 1 makes getMessenger wait for
            // onServiceConnected.
            if (context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE)) {
                state = 1;
            } else {
                disconnectService();
                Log.e(TAG, "Fail to bind debug service");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Fail to bind debug service", e);
        }
    }

    /**
     * Unbinds only when a bind was made or is pending. Unbinding a connection that the platform
     * does not know throws IllegalArgumentException, which is logged and ignored.
     */
    public synchronized void disconnectService() {
        if (state != 0) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "service was not bound");
            }
        }
        state = 0;
        serverMessenger = null;
    }

    /**
     * The engine's messenger, binding first when needed; null when the engine can't be reached
     * within ten seconds.
     */
    public synchronized Messenger getMessenger() {
        if (serverMessenger == null && state == 0) {
            connectDebugService();
        }
        long end = System.currentTimeMillis() + 10000;
        // wait releases the lock so onServiceConnected can enter and call notifyAll. Polling every
        // 100 ms also ends the loop once state leaves 1.
        while (serverMessenger == null && state == 1 && System.currentTimeMillis() < end) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                // On an interrupt, the wait stops and the method returns whatever messenger
                // exists, which may be null.
                break;
            }
        }
        return serverMessenger;
    }

    public void notifyError(int code) {
        if (callback != null) {
            callback.onError(code);
        }
    }

    /**
     * Installs a package file that lies on this device.
     */
    public void installLocally(String rpkPath) {
        installWithPath(new File(rpkPath));
    }

    /**
     * Installs a package file, keeping its path in the extras of the launch that follows.
     */
    public void installWithPath(File file) {
        // A new Bundle on each call keeps an earlier install's path from being reused.
        installExtras = new Bundle();
        installExtras.putString("path", file.getPath());
        installPackage(file);
    }

    public void installPackage(File packageFile) {
        startInstall(packageFile);
    }

    /**
     * Sends a package file to the engine; one that comes while another is being installed waits
     * in pendingInstallFile.
     */
    public void startInstall(File file) {
        // The waiting file starts after the current install's answer, from notifyInstallFinished.
        if (installing) {
            pendingInstallFile = file;
            return;
        }
        pendingInstallFile = null;
        // A file that cannot be read as a package reports error 2 and leaves installing false.
        RpkInfo info = AppUtils.getRpkInfo(file.getPath());
        if (info == null) {
            notifyError(2);
            return;
        }
        installing = true;
        // The engine reads the file through this content URI, not through its path. Read access is
        // granted in sendDebugMessage.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        // Only the type "game" sets subMode. No sub-package URIs are passed.
        sendDebugMessage(info.packageName, uri, "game".equals(info.type), null);
    }

    public void sendDebugMessage(String pkgName, Uri fileUrl, Boolean isSubPackageUtp, ArrayList<Uri> subFileUris) {
        Messenger svr = getMessenger();
        if (svr != null) {
            Message msg = Message.obtain(null, MSG_INSTALL);
            msg.replyTo = clientMessenger;
            Bundle data = new Bundle();
            data.putString("package", pkgName);
            data.putParcelable("file", fileUrl);
            if (isSubPackageUtp) {
                data.putInt("subMode", 1);
            }
            msg.setData(data);
            // Read access goes to the chosen engine package so that it can open the URI.
            context.grantUriPermission(AppUtils.getPlatformPackage(context), fileUrl, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                svr.send(msg);
                // A send returns early here. Every other way through clears installing and reports
                // error 2, so waiting files are not blocked.
                return;
            } catch (RemoteException e) {
                Log.e(TAG, "Fail to send package", e);
            }
        }
        installing = false;
        notifyError(2);
    }

    /**
     * The engine's answer: data holds "package", "result" and "code".
     */
    public void onEngineAnswer(Message msg) {
        Bundle data = msg.getData();
        if (msg.what == MSG_INSTALL) {
            // The extras passed are installExtras as they stand when the answer arrives.
            forwardInstallResult(data.getString("package"), data.getBoolean("result"), data.getInt("code"), installExtras);
        } else if (msg.what == MSG_DEBUG && !data.getBoolean("result")) {
            // A debug answer matters only when it fails. A missing code counts as 2.
            notifyError(data.getInt("code", 2));
        }
    }

    /**
     * A successful install becomes the package being debugged; a failed one reports softCode.
     */
    public void forwardInstallResult(String pkg, boolean success, int softCode, Bundle extras) {
        // installing is cleared first so that a waiting file can start from notifyInstallFinished.
        installing = false;
        if (success) {
            // The package is saved under "debug_package" in the default preferences before the
            // screen hears of it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("debug_package", pkg).apply();
            if (callback != null) {
                callback.onInstalled(pkg, extras == null ? new Bundle() : extras);
            }
        } else {
            notifyError(softCode);
        }
        notifyInstallFinished(pkg, success);
    }

    public void notifyInstallFinished(String targetPackage, boolean success) {
        if (callback != null) {
            callback.onFinished(success);
        }
        if (pendingInstallFile != null) {
            final File next = pendingInstallFile;
            // The next install is posted rather than called, so the current answer finishes first.
            // startInstall then runs on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startInstall(next);
                }
            });
        }
    }

    /**
     * This is the base payload for a debug start: the package and the device serial number.
     */
    public Bundle buildMessageBundle(Message msg, String serialNumber, String targetPackage) {
        Bundle bundle = new Bundle();
        bundle.putString("package", targetPackage);
        bundle.putString("serialNumber", serialNumber);
        return bundle;
    }

    /**
     * A new file in the cache folder for a package copied from elsewhere; null when it can't be
     * made.
     */
    public File createTempFile() {
        try {
            // The platform puts a generated part between "install" and ".rpk", so the names do not
            // collide.
            return File.createTempFile("install", ".rpk", context.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, "Fail to create temp file", e);
            return null;
        }
    }

    /**
     * Asks the vendor's server for the newest debugger and hands what it says to the screen.
     */
    public void checkUpdate() {
        Request request = new Request.Builder().url(DebugServerConstants.GAME_DEBUGGER_UPDATE).build();
        try (Response response = DebugServerUtils.client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "update check: " + response.code());
                return;
            }
            // A body that does not parse throws a RuntimeException, which is caught below along
            // with I/O errors.
            UpdateInfo info = SharedHolder.shared.fromJson(response.body().string(), UpdateInfo.class);
            // A null result, or no screen to tell, drops the answer.
            if (info != null && callback != null) {
                callback.onUpdateInfo(info);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "update check failed", e);
        }
    }
}
