/*
 * Extends the base debug manager so that it binds the platform's debug service, unpacks split
 * packages and sends a package file to that service over a Messenger. installPackage is the entry
 * point. It decides between a plain package and a zip of .rpk subpackages, reads the package info
 * and checks versionCode against maxVersionCode. It then turns the files into FileProvider URIs
 * and passes them to sendDebugMessage, which grants read access and sends MSG_INSTALL. When
 * getMessenger() returns null, sendDebugMessage reports an error instead of sending, and the
 * subpackage JSON travels separately through the inherited installExtras bundle.
 */
package game.debug;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dalrevex.hybrid.game.debugger.GameDebuggerApplication;

import game.debugger.sdk.client.core.rpk.RpkInfo;
import game.debugger.ui.BaseFragment;
import model.SubpackageBundle;
import model.SubpackageInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class AppDebugManager extends com.dalrevex.hybrid.game.debugger.manager.AppDebugManager {

    private static final String TAG = "AppDebugManager";

    public AppDebugManager(Context context) {
        super(context);
    }

    @Override
    public void connectDebugService() {
        // Without a platform package there is nothing to bind, so error code 1 goes to the
        // callback, which is cast to BaseFragment.DebugErrorHandler.
        String pkgName = AppUtils.getPlatformPackage(context);
        if (TextUtils.isEmpty(pkgName) && callback != null) {
            ((BaseFragment.DebugErrorHandler) callback).notifyError(1);
            return;
        }
        Intent service = new Intent("org.hapjs.intent.action.UNION_BIND_DEBUG_SERVICE");
        service.setPackage(pkgName);
        try {
            // state becomes 1 only when bindService accepts the request; a false result calls
            // disconnectService(), and a SecurityException is only logged, leaving state
            // unchanged.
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


    @Override
    public void sendDebugMessage(String pkgName, Uri fileUrl, Boolean isSubPackageUtp, ArrayList<Uri> subFileUris) {

        // The platform package is looked up again because it receives the read permissions granted
        // below; an empty name means error code 1 and nothing is sent.
        String currentPackage = AppUtils.getPlatformPackage(context);
        if (TextUtils.isEmpty(currentPackage)) {
            notifyError(1);
            return;
        }
        Messenger svr = getMessenger();
        Log.d(TAG, "current server:" + svr);
        if (svr != null) {

            Message msg = Message.obtain();
            msg.what = MSG_INSTALL;
            msg.replyTo = clientMessenger;
            Bundle data = new Bundle();
            data.putString("package", pkgName);
            data.putParcelable("file", fileUrl);
            // subMode is added only when the flag is true; installPackage passes whether the
            // package type is "game" here.
            if (isSubPackageUtp) {
                data.putInt("subMode", 1);
            }
            if (subFileUris != null) {
                data.putParcelableArrayList("subpackage_file_uris", subFileUris);
            }
            msg.setData(data);

            // Read access is granted on the main file and on each subpackage URI before the send,
            // so the receiving process can open them when it handles the message.
            context.grantUriPermission(currentPackage, fileUrl, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (subFileUris != null && !subFileUris.isEmpty()) {
                for (Uri subFileUri : subFileUris) {
                    context.grantUriPermission(currentPackage, subFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            try {
                // A successful send returns at once; a RemoteException or a null messenger falls
                // through to the error report below.
                svr.send(msg);
                return;
            } catch (RemoteException e) {
                Log.e(TAG, "Fail to update online", e);
            }
        }
        // One fixed package name reports error code 5, and every other name reports error code 2.
        notifyError("com.vivominigame.sdkdemo.debugall".equals(pkgName) ? 5 : 2);
    }


    @Override
    public void installPackage(File packageFile) {
        // A missing file is ignored without any error report.
        if(!packageFile.exists()){
            return;
        }
        File installFile = packageFile;
        ArrayList<Uri> subFileUris = new ArrayList<Uri>();
        RpkInfo rpkInfo = null;
        SubpackageBundle subpackageBundle = null;
        //subpackage
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(packageFile);
            // Archives with at most one entry, or with a top-level manifest.json entry, count as a
            // single package and leave subpackageBundle null.
            if (zipFile.size() <= 1) {
                Log.d(TAG, "SubPackage installation fail: is not SubPackage");
            } else if (zipFile.getEntry("manifest.json") != null) {
                Log.d(TAG, "SubPackage installation fail\uff1a is not SubPackage");
            } else {
                Log.d(TAG, "SubPackage installation start");
                // Otherwise the archive is taken as a container of .rpk files and unpacked to a
                // cache folder.
                File unZipFile = unzipSubpackage(packageFile);
                if (unZipFile == null || !unZipFile.exists()) {
                    Log.d(TAG, "SubPackage installation fail: unZip failed");
                } else {
                    File[] files = unZipFile.listFiles();
                    if (files == null || files.length == 0){
                        Log.d(TAG, "SubPackage installation fail: main file and sub file is not exist");
                    }else{
                        subpackageBundle = new SubpackageBundle();
                        subpackageBundle.files = new ArrayList<>();
                        // The canonical folder path becomes the bundle name, which checkSubpackage
                        // uses as the base for each expected subpackage file.
                        subpackageBundle.name = unZipFile.getCanonicalPath();
                        for (File subFile : files) {
                            if (subFile.isDirectory()) {
                                continue;
                            }
                            ZipFile subZipFile = null;
                            try {
                                // Opening each file as a ZipFile confirms it is an archive; a file
                                // that is not throws an IOException, and the outer catch turns
                                // that into a null bundle and the plain-package path.
                                subZipFile = new ZipFile(subFile);
                                // main.rpk supplies the source path and package info; every other
                                // plain file in the folder is added as a sub file.
                                if ("main.rpk".equals(subFile.getName())) {
                                    subpackageBundle.src = subFile.getPath();
                                    subpackageBundle.detail = AppUtils.getRpkInfo(subFile.getPath());
                                } else {
                                    subpackageBundle.files.add(subFile);
                                }
                            } finally {
                                AppUtils.closeQuietly(subZipFile);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "SubPackage installation fail:" + e.getMessage());
            // Any read failure drops the partly built bundle, so the original file is installed as
            // one package.
            subpackageBundle = null;
        } finally {
            AppUtils.closeQuietly(zipFile);
        }


        // Only a bundle that passes checkSubpackage switches the install file to main.rpk;
        // otherwise the whole original file is read as one package.
        if (subpackageBundle != null && checkSubpackage(subpackageBundle)) {
            Log.d(TAG, "installPackageInPlatform subpackage ");
            installFile = new File(subpackageBundle.src);
            subFileUris = new ArrayList<>();
            if (!subpackageBundle.getFiles().isEmpty()) {
                for (File subFile : subpackageBundle.getFiles()) {
                    subFileUris.add(FileProvider.getUriForFile(context, "com.dalrevex.hybrid.game.debugger.file", subFile));
                }
            }
            rpkInfo = subpackageBundle.detail;
            // detail and its subpackages list are non-null here because checkSubpackage returned
            // true.
            installExtras.putString("subpackages_json", rpkInfo.subpackages.toString());
        } else {//package
            Log.d(TAG, "installPackageInPlatform package ");
            rpkInfo = AppUtils.getRpkInfo(packageFile.getPath());
        }

        // Package info that cannot be read, on either path, ends with error code 2.
        if (rpkInfo == null) {
            notifyError(2);
            return;
        }

        // versionCode above maxVersionCode goes to forwardInstallResult with code 4 and nothing is
        // sent.
        if (rpkInfo.versionCode > maxVersionCode) {
            forwardInstallResult(rpkInfo.packageName, false, 4, null);
            return;
        }
        // The versionCode is saved as a string under debug_mini_platform in the default shared
        // preferences before anything is sent.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("debug_mini_platform", String.valueOf(rpkInfo.versionCode)).apply();
        final String packageName = rpkInfo.packageName;
        // isGame is passed to sendDebugMessage as its subpackage flag, so subMode is set only for
        // packages whose type is "game".
        final boolean isGame = rpkInfo.type.equals("game");
        Uri fileUri = FileProvider.getUriForFile(context, "com.dalrevex.hybrid.game.debugger.file", installFile);
        // When AppUtils.isInCacheDir(installFile) is false, a signature exists and the device is not Honor, the file
        // from AppUtils.copyToCache(installFile, packageName) is sent; if it doesn't exist the method returns
        // without reporting an error.
        if (!AppUtils.isInCacheDir(installFile) && !TextUtils.isEmpty(rpkInfo.signature) && !isHonorDevice()) {
            File cachedFile = AppUtils.copyToCache(installFile, packageName);
            if (!cachedFile.exists()) {
                return;
            }
            fileUri = FileProvider.getUriForFile(context, "com.dalrevex.hybrid.game.debugger.file", cachedFile);
        }
        // For a plain package subFileUris is still an empty list, so sendDebugMessage adds an
        // empty list and grants nothing extra.
        sendDebugMessage(packageName, fileUri, isGame, subFileUris);
    }

    /**
     * A subpackage bundle is usable when it lists sub files, its main package exists
     * and every subpackage declared by the main package has an unzipped ".rpk" file.
     */
    private boolean checkSubpackage(SubpackageBundle bundle) {
        if (bundle.getFiles() == null || bundle.getFiles().isEmpty()) {
            Log.d(TAG, "checkSubpackage return false: is not subPackage");
            return false;
        }
        RpkInfo detail = bundle.detail;
        if (detail == null) {
            Log.d(TAG, "checkSubpackage return false: is not subPackage");
            return false;
        }
        List<SubpackageInfo> subpackages = detail.subpackages;
        if (subpackages == null || subpackages.isEmpty()) {
            Log.d(TAG, "checkSubpackage return false: is not subPackage");
            return false;
        }
        if (bundle.src == null || !new File(bundle.src).exists()) {
            Log.e(TAG, "checkSubpackage return false: MainPackageFile is not exist");
            return false;
        }
        for (SubpackageInfo subpackage : bundle.detail.subpackages) {
            // Example: bundle name /data/cache/game and subpackage sub1 give
            // /data/cache/game/sub1.rpk. The first missing file fails the whole check, and extra
            // files in the folder are not checked.
            String subPath = bundle.name + "/" + subpackage.name + ".rpk";
            if (!new File(subPath).exists()) {
                Log.d(TAG, "checkSubpackage return false:" + subPath + " is not exists");
                return false;
            }
        }
        Log.d(TAG, "checkSubpackage return ture : is subPackage");
        return true;
    }

    /**
     * Unpacks packageFile into a cache-directory folder named after the file without its last
     * suffix, and returns that folder, or null when unzipping fails.
     */
    public final File unzipSubpackage(File packageFile) {
        String path = "";
        try {
            String subpackagePath = GameDebuggerApplication.getInstance().getCacheDir().getCanonicalPath() + "/";
            // file name without its suffix
            String fileName;
            if (packageFile == null) {
                Log.d("FileUtils", "getFileNameWithoutSuffix Fail file is null");
                fileName = "";
            } else {
                fileName = packageFile.getName();
                if (fileName.lastIndexOf(".") == -1) {
                    Log.d("FileUtils", "getFileNameWithoutSuffix Fail file without Suffix");
                } else {
                    // Only the text after the last dot is cut, so game.v2.rpk becomes game.v2, and
                    // a name with no dot is kept whole.
                    fileName = fileName.substring(0, fileName.lastIndexOf("."));
                }
            }
            // For game.rpk the target is the cache dir plus /game/, so two packages with the same
            // base name share one folder.
            path = subpackagePath + fileName + "/";
        } catch (IOException e) {
            Log.e(TAG, "getUnzipFilePath fail:" + e.getMessage());
        }
        File unZipFile = new File(path);
        // listFiles() returns null when the path is not a directory, and the check below treats
        // that as needing a fresh unzip.
        File[] files = unZipFile.listFiles();
        // An existing folder holding at least two entries, and newer than the package file, is
        // reused without unzipping again; otherwise a false result from AppUtils.unzip(packageFile, unZipFile)
        // returns null.
        if (!unZipFile.exists() || !unZipFile.isDirectory() || files == null || files.length <= 1
                || unZipFile.lastModified() <= packageFile.lastModified()) {
            boolean success = AppUtils.unzip(packageFile, unZipFile);
            if(!success){
                Log.d(TAG, "unzipSubpackage fail: success is false");
                return null;
            }
        } else {
            Log.d(TAG, "unzipSubpackage success: unZip exists");
        }
        return unZipFile;
    }

    /**
     * Adds one fixed engine package to the inherited list when the package manager resolves a
     * service for the debug bind action in that package.
     */
    @Override
    public List<String> getPlatformPackages() {
        List<String> packages = super.getPlatformPackages();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("org.hapjs.intent.action.UNION_BIND_DEBUG_SERVICE");
        intent.setPackage("com.hihonor.quickgame");
        ResolveInfo resolveInfo = pm.resolveService(intent, 0);
        if(resolveInfo != null){
            packages.add("com.hihonor.quickgame");
        }
        return packages;
    }
}
