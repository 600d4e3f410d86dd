/*
 * Works out which debug core package fits the installed platform app and, when the config lists a
 * newer core build, downloads that APK and starts the install. A single instance owns a dedicated
 * HandlerThread, and work arrives as messages to WorkHandler: what 1 refreshes the remote config,
 * and what 2 runs the full check and reports through Callback. Config is read and written under
 * lock, and each write stamps lastLoadTime, which findConfigInRange uses to allow at most one
 * remote refetch per five minutes. context is a plain field read by the message-2 path, so it must
 * be set before such a message is handled.
 */
package app.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.config.DebugCoreConfig;
import app.config.DebugCoreItem;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 更新Debug Core管理器
 */
public class DebugCoreManager {
  /**
   * Guards config and lastLoadTime, which the handler thread writes while getConfig may be called
   * from other threads.
   */
  public final Object lock = new Object();
  public Context context;
  public DebugCoreConfig config;
  /**
   * Wall-clock milliseconds of the last setConfig call, whether that config came from the network,
   * a local file or assets.
   */
  public long lastLoadTime;
  public Handler handler;
  public HandlerThread thread;

  /**
   * The worker thread is started here and is not stopped anywhere in this class.
   */
  private DebugCoreManager() {
    thread = new HandlerThread("DebugCoreManager");
    thread.start();
    handler = new WorkHandler(thread.getLooper());
  }

  /**
   * Holder idiom: INSTANCE is built on first access to this nested class, and JVM class
   * initialization makes that happen once.
   */
  public static class InstanceHolder {
    public static final DebugCoreManager INSTANCE = new DebugCoreManager();
  }

  // 寻找指定范围的版本
  public final DebugCoreItem findConfigInRange(Context context, List<DebugCoreItem> config, int version) {
    // An item whose version equals the requested one is returned at once. Otherwise the last item
    // whose range version..maxVersion contains it is kept. Example: items 10..19 and 15..25 with
    // version 17 return the second item.
    DebugCoreItem ret = null;
    for (DebugCoreItem item : config) {
      if (item.version == version) {
        return item;
      } else if (item.version <= version && version <= item.maxVersion) {
        ret = item;
      }
    }
    // With no match, the remote config is refetched only if more than 300000 ms (five minutes)
    // have passed since the last load. setConfig resets lastLoadTime, so the recursive retry
    // cannot fetch again and stops after one pass.
    if (ret == null) {
      long now = System.currentTimeMillis();
      if (now - lastLoadTime > 300000) {
        setConfig(AppUtils.fetchDebugCoreConfig());
        return findConfigInRange(context, getConfig().items, version);
      }
    }
    return ret;
  }

  /**
   * Returns the first item whose version equals the requested version exactly, or null; maxVersion
   * ranges are ignored.
   */
  public final DebugCoreItem findExactVersion(List<DebugCoreItem> items, int version) {
    for (DebugCoreItem item : items) {
      if (item.version == version) {
        return item;
      }
    }
    return null;
  }

  public final DebugCoreConfig getConfig() {
    synchronized (lock) {
      return this.config;
    }
  }

  /**
   * Config and timestamp change together in one locked step.
   */
  public final void setConfig(DebugCoreConfig config) {
    synchronized (lock) {
      this.config = config;
      this.lastLoadTime = System.currentTimeMillis();
    }
  }


  /**
   * Runs on the manager's HandlerThread, so the network fetches, file reads and APK download below
   * happen off the sender's thread.
   */
  public class WorkHandler extends Handler {
    public WorkHandler(@NonNull Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      switch (msg.what) {
        case 1: {
          DebugCoreManager.this.setConfig(AppUtils.fetchDebugCoreConfig());
          break;
        }
        // obj must be a Callback. The check runs in stages: make sure some config is loaded, pick
        // the platform version, match a config item, then compare it with the installed core and
        // download a newer one.
        case 2: {
          DebugCoreManager.Callback callback = (DebugCoreManager.Callback) msg.obj;
          DebugCoreManager manager = DebugCoreManager.this;
          List<DebugCoreItem> config = manager.getConfig().items;
          // An empty item list triggers one remote fetch before the local fallbacks are tried.
          if (config.size() == 0) {
            manager.setConfig(AppUtils.fetchDebugCoreConfig());
            config = manager.getConfig().items;
          }
          // do-while(false) acts as a breakable sequence. A readable local config file wins;
          // otherwise the bundled assets/debug_core.json is parsed; if that cannot be read, an
          // empty DebugCoreConfig is stored.
          if (config.size() == 0) {
            Context context = manager.context;
            do {
              File file = AppUtils.getDebugCoreConfigFile();
              if (file.exists()) {
                try {
                  String content = AppUtils.readFileAsString(file.getAbsolutePath());
                  manager.setConfig(DebugCoreConfig.parse(content));
                  break;
                } catch (IOException e) {
                  Log.e("DebugCoreUtils", "fail to get local config file", e);
                }
              }
              StringBuilder sb = new StringBuilder();
              // Lines are concatenated without newline characters before parsing.
              try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("debug_core.json"), "utf-8"))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                  sb.append(line);
                }
              } catch (IOException e) {
                Log.e("DebugCoreUtils", "fail to get local config", e);
                manager.setConfig(new DebugCoreConfig());
                break;
              }
              manager.setConfig(DebugCoreConfig.parse(sb.toString()));
            } while (false);
            config = manager.getConfig().items;
          }
          // 尝试从Debug App获取版本
          String pkg = AppUtils.getPlatformPackage(manager.context);
          // -1 means unresolved. The value comes from the platform app's debuggerVersion
          // meta-data, and a missing package leaves it at -1.
          int version = -1;
          Context context = manager.context;
          try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
              version = info.metaData.getInt("debuggerVersion");
            }
          } catch (PackageManager.NameNotFoundException e) {
          }
          DebugCoreItem item = null;
          // Only a positive meta-data value counts. 0, which Bundle.getInt returns for an absent
          // key, and negative values reset it to -1.
          if (version > 0) {
            item = manager.findExactVersion(config, version);
          } else {
            version = -1;
          }
          int localVersion = AppUtils.getPlatformVersion(manager.context, pkg);
          // 仍然不可用，根据版本匹配
          if (version == -1) {
            item = manager.findExactVersion(config, localVersion);
            if (item == null) {
              // 当前版本存在
              if (AppUtils.hasInstalled(manager.context, AppUtils.getDebugCorePackageName(localVersion))) {
                version = localVersion;
              }
            } else {
                version = localVersion;
            }
          }
          // 版本匹配
          if (version == -1) {
            item = manager.findConfigInRange(context, config, localVersion);
            if (item != null) {
              version = item.version;
            }
          }
          // Result 5 means no platform version could be resolved.
          if (version == -1) {
            callback.onSuccess(5);
          } else {
            int debugCoreVersion = -1;
            // debugCoreVersion stays -1 when no core package for this version is installed, so any
            // listed coreVersion of 0 or more counts as newer.
            if (AppUtils.hasInstalled(manager.context, AppUtils.getDebugCorePackageName(version))) {
              debugCoreVersion = AppUtils.getVersionCode(manager.context, AppUtils.getDebugCorePackageName(version));
            }
            // A download is tried only when an item was resolved and its coreVersion is higher. A
            // version taken from an installed package in fallback one has a null item and skips
            // this.
            if (item != null && item.coreVersion > debugCoreVersion) {
              File file = null;
              String baseUrl = manager.getConfig().baseUrl;
              // An empty baseUrl, a failed temp-file creation or a failed download each leave file
              // null.
              do {
                if (TextUtils.isEmpty(baseUrl)) {
                  break;
                }
                // The APK goes to the public Downloads directory, which is created first if
                // missing; createTempFile inserts a unique part between the prefix and the .apk
                // suffix.
                File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (saveDir != null && !saveDir.exists()) {
                  saveDir.mkdirs();
                }
                File downloadApk;
                try {
                  downloadApk = File.createTempFile("debug-core", ".apk", saveDir);
                } catch (IOException e) {
                  Log.e("DebugCoreUtils", "download: ", e);
                  break;
                }
                // baseUrl is used as given, so it needs its own trailing separator. For version 12
                // and coreVersion 3, the part after baseUrl is 12/debug_core_3.apk.
                String url = baseUrl + version + "/debug_core_" + item.coreVersion + ".apk";
                if (!DebugServerUtils.download(url, downloadApk)) {
                  Log.e("DebugCoreUtils", "download: fail");
                  break;
                }
                file = downloadApk;
              } while (false);
              // 4 means the file was handed to AppUtils.installApk; 3 means an update was due but
              // no file was obtained.
              if (file != null) {
                AppUtils.installApk(manager.context, file.getAbsolutePath());
                callback.onSuccess(4);
              } else {
                callback.onSuccess(3);
              }
            } else if (debugCoreVersion != -1) {
              callback.onError(version);
            } else {
              callback.onSuccess(5);
            }
          }
          break;
        }
      }
    }
  }


  /**
   * Both methods are called on the manager's handler thread, not on the thread that sent the
   * message.
   */
  public interface Callback {
    void onSuccess(int result);
    void onError(int version);
  }
}
