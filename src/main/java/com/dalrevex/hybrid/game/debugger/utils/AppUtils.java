/*
 * Gathers the app's static helpers, which share no state beyond the Application singleton and the
 * default preferences. Stream helpers funnel through one private copy loop; getRpkInfo, unzip and
 * copyToCache build on it to read or place package files, and fetchDebugCoreConfig caches the
 * server's config JSON in the cache folder before parsing it. Settings are plain keys in the
 * default SharedPreferences, and package checks ask PackageManager, with -1 meaning not installed
 * or unreadable. The dialog builders return sheets unshown, so the caller must call show() and
 * later dismiss().
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.config.DebugCoreConfig;
import app.install.CancelClickListener;
import app.install.ConfirmClickListener;
import app.install.DebugServerUtils;

import com.dalrevex.hybrid.game.debugger.GameDebuggerApplication;
import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.debug.DebugServerConstants;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import game.debugger.sdk.client.core.rpk.RpkInfo;
import model.SubpackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.ConfirmCallback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's static helpers: files, packages, preferences, toasts and bottom sheets.
 */
public class AppUtils {
    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "AppUtils";

    /**
     * Name of this process, read once at start by GameDebuggerApplication.
     */
    public static String processName;

    /**
     * Closes c, ignoring null and any error.
     */
    public static void closeQuietly(Closeable c) {
        // A null check lets callers pass a stream or zip that was never opened because its
        // constructor threw.
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The whole text of the file at path.
     */
    public static String readFileAsString(String path) throws IOException {
        // Reads the whole file into memory before decoding, so the size of the file bounds the
        // memory used.
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Bytes are decoded as UTF-8 whatever the file's real encoding.
            return out.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Neither stream is closed here, so the caller that opened them must close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream, and a count of 0 simply loops again; only the
        // first count bytes of the buffer are valid on each pass.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Copies in to file; false when anything fails.
     */
    public static boolean saveToFile(InputStream in, File file) {
        // A null stream returns false before any file is created or truncated.
        if (in == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // Creating the stream truncates any existing file, so if copying fails partway, a
            // partly written file stays on disk for the caller to handle.
            out = new FileOutputStream(file);
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy failed: " + file, e);
            return false;
        } finally {
            // Only the output is closed here; the input stream still belongs to the caller.
            closeQuietly(out);
        }
    }

    public static Toast makeToast(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static void showToast(String text, int duration) {
        // Uses the application context, so a caller needs no Activity, though Toast.show is still
        // expected on the main thread.
        Toast.makeText(GameDebuggerApplication.getInstance(), text, duration).show();
    }

    /**
     * Puts text on the clipboard.
     */
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) GameDebuggerApplication.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" is only a description attached to the clip; readers of the clipboard
        // get the text itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * The cache file of the debug-core config.
     */
    public static File getDebugCoreConfigFile() {
        // Lives in the cache folder, so the system may delete it and readers must handle its
        // absence.
        return new File(GameDebuggerApplication.getInstance().getCacheDir(), "debug_core.json");
    }

    /**
     * Fetches the debug-core config from the server and caches it; an empty config on failure.
     */
    public static DebugCoreConfig fetchDebugCoreConfig() {
        Request request = new Request.Builder().url(DebugServerConstants.SERVER_DEBUG_CORE_CONFIG_URL).build();
        Response response = null;
        try {
            // execute() blocks, so this method must not run on the main thread.
            response = DebugServerUtils.client.newCall(request).execute();
            // Only status 200 is cached and parsed; any other code is logged and falls through to
            // the empty config below.
            if (response.code() == 200) {
                String json = response.body().string();
                // The raw JSON is saved before parsing, so the cache file is overwritten even if
                // parse later rejects the text.
                FileOutputStream out = new FileOutputStream(getDebugCoreConfigFile());
                try {
                    out.write(json.getBytes("UTF-8"));
                } finally {
                    closeQuietly(out);
                }
                return DebugCoreConfig.parse(json);
            }
            Log.w(TAG, "debug core config: " + response.code());
        } catch (IOException e) {
            Log.e(TAG, "fetch debug core config failed", e);
        } finally {
            // Closing the Response releases its connection on every path, including early return
            // and error.
            closeQuietly(response);
        }
        return new DebugCoreConfig();
    }

    /**
     * Package name of the debug core for an engine version.
     */
    public static String getDebugCorePackageName(int version) {
        // Version 5, for example, yields the fixed prefix followed by "v5".
        return "org.hapjs.debug.core.v" + version;
    }

    /**
     * Every getter and setter below works on this one default preferences file, keyed by literal
     * strings.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The chosen engine package.
     */
    public static String getPlatformPackage(Context context) {
        // An unset key yields "", so callers must treat "" as no choice made.
        return prefs(context).getString("platform_package", "");
    }

    /**
     * The package being debugged.
     */
    public static String getDebugPackage(Context context) {
        return prefs(context).getString("debug_package", "");
    }

    /**
     * The IDE's server address from the settings.
     */
    public static String getServer(Context context) {
        return prefs(context).getString("server", "");
    }

    public static void setServer(Context context, String server) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // later read in this process already sees the new server.
        prefs(context).edit().putString("server", server).apply();
    }

    public static boolean isAdTest(Context context) {
        // Each boolean flag defaults to false when the key has never been written.
        return prefs(context).getBoolean("ad_test", false);
    }

    public static boolean isAuditTest(Context context) {
        return prefs(context).getBoolean("audit_test", false);
    }

    public static boolean isCloudTest(Context context) {
        return prefs(context).getBoolean("cloud_test", false);
    }

    public static boolean isDebugMode(Context context) {
        return prefs(context).getBoolean("debug_mode", false);
    }

    public static boolean isUpdateMode(Context context) {
        return prefs(context).getBoolean("update_mode", false);
    }

    public static boolean isUseADB(Context context) {
        return prefs(context).getBoolean("use_adb", false);
    }

    public static boolean isWaitDevTools(Context context) {
        return prefs(context).getBoolean("wait_devtools", false);
    }

    public static boolean shouldReloadPackage(Context context) {
        return prefs(context).getBoolean("reload_package", false);
    }

    public static void setCloudTest(Context context, boolean cloudTest) {
        prefs(context).edit().putBoolean("cloud_test", cloudTest).apply();
    }

    public static void setDebugMode(Context context, boolean debugMode) {
        prefs(context).edit().putBoolean("debug_mode", debugMode).apply();
    }

    public static void setWaitDevTools(Context context, boolean waitDevtools) {
        prefs(context).edit().putBoolean("wait_devtools", waitDevtools).apply();
    }

    /**
     * The device serial number, or "" when it may not be read.
     */
    public static String getSerialNumber() {
        try {
            // Throws SecurityException when the app lacks the needed phone-state permission; that
            // is mapped to "".
            return Build.getSerial();
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the serial number");
            return "";
        }
    }

    /**
     * The platformVersion meta-data of an engine package, -1 when it is not installed.
     */
    public static int getPlatformVersion(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // An installed package with no meta-data block gives 0, and getInt also gives 0 when
            // the key is missing, so 0 means installed but not declared, while -1 means not found.
            return info.metaData == null ? 0 : info.metaData.getInt("platformVersion");
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return -1;
        }
    }

    public static boolean hasInstalled(Context context, String packageName) {
        // Relies on getVersionCode's -1 sentinel; a real versionCode of -1 would read as not
        // installed.
        return getVersionCode(context, packageName) != -1;
    }

    /**
     * The installed versionCode of a package, -1 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details, which is enough to read versionCode.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * The versionCode of an apk file, -1 when it can't be read.
     */
    public static int getVersionCodeByApk(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        // getPackageArchiveInfo returns null for a missing or unparsable apk, which maps to -1.
        return info == null ? -1 : info.versionCode;
    }

    /**
     * Opens the system installer for an apk file.
     */
    public static void installApk(Context context, String apkPath) {
        // The authority string must equal the FileProvider authority declared in the manifest, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.dalrevex.hybrid.game.debugger.file", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK allows starting from a
        // non-Activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A sheet asking to confirm an action; confirm reaches callback.onConfirm().
     */
    public static BottomSheetDialog createConfirmDialog(String title, String subTitle, String button, Activity activity, ConfirmCallback callback) {
        // Styled with the app's bottom sheet theme; the sheet is returned unshown.
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        // Inflating with a null parent drops the layout's root layout params, and setContentView
        // supplies the container instead.
        View root = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_confirm_layout, null);
        ((TextView) root.findViewById(R.id.title)).setText(title);
        ((TextView) root.findViewById(R.id.sub_title)).setText(subTitle);
        TextView confirm = root.findViewById(R.id.btn_confirm);
        confirm.setText(button);
        // The dialog is handed over so the confirm and cancel listeners can close the sheet they
        // belong to.
        confirm.setOnClickListener(new ConfirmClickListener(dialog, callback));
        root.findViewById(R.id.btn_cancel).setOnClickListener(new CancelClickListener(dialog));
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * A sheet that shows title beside a progress bar and can't be dismissed by the user.
     */
    public static BottomSheetDialog createLoadingDialog(String title, Activity activity) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
        View root = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_loading_layout, null);
        ((TextView) root.findViewById(R.id.title)).setText(title);
        // Turning off cancelling stops both the back key and outside taps from closing the sheet,
        // so the caller must dismiss it when the work ends.
        dialog.setCancelable(false);
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * The RpkInfo from the manifest.json of a package file, null when it can't be read.
     */
    public static RpkInfo getRpkInfo(String path) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
            // A zip without manifest.json is not a package here and returns null without logging.
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = zip.getInputStream(entry);
            try {
                copy(in, out);
            } finally {
                closeQuietly(in);
            }
            JSONObject manifest = new JSONObject(out.toString("UTF-8"));
            RpkInfo info = new RpkInfo();
            // getString throws when "package" is missing; the catch below turns that into null,
            // while versionCode defaults to 0 and type to "".
            info.packageName = manifest.getString("package");
            info.versionCode = manifest.optInt("versionCode");
            info.type = manifest.optString("type");
            JSONArray subpackages = manifest.optJSONArray("subpackages");
            // subpackages stays null when the manifest has no such array, so callers must tell
            // null apart from an empty list.
            if (subpackages != null) {
                info.subpackages = new ArrayList<>();
                for (int i = 0; i < subpackages.length(); i++) {
                    JSONObject sub = subpackages.getJSONObject(i);
                    // src and resource default to null rather than "" when absent, while name
                    // defaults to "".
                    info.subpackages.add(new SubpackageInfo(sub.optString("name"),
                            sub.optString("src", null), sub.optString("resource", null)));
                }
            }
            // With no certificate entry, signature stays null and the rest of the info is still
            // returned.
            ZipEntry cert = zip.getEntry("META-INF/CERT");
            if (cert != null) {
                InputStream certIn = zip.getInputStream(cert);
                try {
                    ByteArrayOutputStream certOut = new ByteArrayOutputStream();
                    copy(certIn, certOut);
                    StringBuilder hex = new StringBuilder();
                    for (byte x : MessageDigest.getInstance("SHA-256").digest(certOut.toByteArray())) {
                        // Each byte prints as two lowercase hex digits, with negative bytes as
                        // their unsigned value (-1 gives "ff"), so the 32-byte digest becomes 64
                        // characters.
                        hex.append(String.format("%02x", x));
                    }
                    info.signature = hex.toString();
                } finally {
                    closeQuietly(certIn);
                }
            }
            return info;
        } catch (Exception e) {
            Log.e(TAG, "fail to read package: " + path, e);
            return null;
        } finally {
            closeQuietly(zip);
        }
    }

    /**
     * Unzips zip into dir; false when anything fails.
     */
    public static boolean unzip(File zip, File dir) {
        ZipFile file = null;
        try {
            file = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry's relative name is resolved under dir, keeping the archive's folder
                // layout.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created for every file, since a zip may hold file entries without
                // separate directory entries.
                target.getParentFile().mkdirs();
                InputStream in = file.getInputStream(entry);
                try {
                    // The first entry that fails to copy stops the loop; files already written are
                    // left in place.
                    if (!saveToFile(in, target)) {
                        return false;
                    }
                } finally {
                    closeQuietly(in);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + zip, e);
            return false;
        } finally {
            closeQuietly(file);
        }
    }

    /**
     * True when the package file already lies in this app's cache folder.
     */
    public static boolean isInCacheDir(File file) {
        try {
            File cache = GameDebuggerApplication.getInstance().getCacheDir();
            // Canonical paths resolve links and ".." first; the trailing separator keeps a sibling
            // folder whose name merely starts with the cache folder's name, and the cache folder
            // itself, from counting as inside it.
            return file.getCanonicalPath().startsWith(cache.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies a package file into the cache folder as packageName.rpk; the copy is missing when
     * that fails.
     */
    public static File copyToCache(File file, String packageName) {
        // A file of the same package already in the cache is overwritten.
        File target = new File(GameDebuggerApplication.getInstance().getCacheDir(), packageName + ".rpk");
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // A failed copy deletes the partial target, but the target is still returned, so
            // callers must check that it exists.
            if (!saveToFile(in, target)) {
                target.delete();
            }
        } catch (IOException e) {
            // A missing source file lands here before the target is touched, so the File returned
            // names the path without creating it.
            Log.e(TAG, "copy package failed: " + file, e);
        } finally {
            closeQuietly(in);
        }
        return target;
    }
}
