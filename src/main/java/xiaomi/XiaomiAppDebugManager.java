/*
 * Adjusts the shared debug manager for this platform: installs go ahead only for files AppUtils
 * can parse as an RPK, message bundles gain the platform version code, and finished installs
 * re-post any pendingInstallFile. On Android 10 and later, local installs reach the package
 * through MediaStore instead of by path: the path is looked up in the external files table,
 * scanned into it when absent, and the resolved content Uri is copied to a temp file that is then
 * installed. Older releases use the base installLocally.
 */
package xiaomi;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;

import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import game.debugger.ui.BaseFragment;
import app.install.DebugLog;

import game.debugger.sdk.client.core.rpk.RpkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class XiaomiAppDebugManager extends AppDebugManager {

    public XiaomiAppDebugManager(Context applicationContext) {
        super(applicationContext);
    }

    //能从文件路径解析出包名时才安装
    @Override
    public void installPackage(File destination) {
        // A null RpkInfo means the path did not parse as a package, so the install is dropped
        // without any callback.
        RpkInfo rpkInfo = AppUtils.getRpkInfo(destination.getPath());
        if (rpkInfo == null) {
            return;
        }
        startInstall(destination);
    }

    //拼装消息数据包
    @Override
    public Bundle buildMessageBundle(Message msg, String serialNumber, String targetPackage) {
        Bundle bundle;
        // Without message data the base bundle is returned and no version code is added; otherwise
        // the message's own Bundle is changed in place and returned.
        if(msg == null || msg.getData() == null){
            return super.buildMessageBundle(msg, serialNumber, targetPackage);
        }else {
            bundle = msg.getData();
        }
        bundle.putInt("platformVersionCode", this.platformVersionCode);//小米平台版本号
        return bundle;
    }

    //安装完成，通知回调，并重新安装待安装文件
    @Override
    public void notifyInstallFinished(String targetPackage, boolean success) {
        if (null != callback) {
            ((BaseFragment.DebugCallback) callback).onFinished(success);
        }

        // The retry is queued on handler instead of being run inline inside this notification.
        if (pendingInstallFile != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startInstall(pendingInstallFile);
                }
            });
        }
    }

    //本地安装adb
    @Override
    public void installLocally(String rpkPath) {
        DebugLog.logInfo("AppDebugManagerXiaomi", "onInstallLocallyByAdb rpkPath:" + rpkPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final InstallCallback callback = new InstallCallback() {
                public void onFileResolved(String rpkPath, Uri rpkUri) {
                    // A null Uri, as from a failed scan, ends the install without reporting an
                    // error.
                    if (rpkUri == null) {
                        return;
                    }

                    // The content is copied to a temp file. On success that file becomes
                    // pendingInstallFile before the install, so notifyInstallFinished can post it
                    // again. A failed open or copy deletes the file and reports error 2.
                    File file = createTempFile();
                    // A null from createTempFile also stops without reporting an error.
                    if (file == null) {
                        return;
                    }

                    ContentResolver contentResolver = context.getContentResolver();
                    InputStream inputStream = null;
                    try {
                        inputStream = contentResolver.openInputStream(rpkUri);
                        if (AppUtils.saveToFile(inputStream, file)) {
                            pendingInstallFile = file;
                            installPackage(file);
                        } else {
                            file.delete();
                            if (XiaomiAppDebugManager.this.callback != null) {
                                ((BaseFragment.DebugCallback) XiaomiAppDebugManager.this.callback).onError(2);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        DebugLog.logException("AppDebugManagerXiaomi", "Fail to open " + rpkUri, e);
                        file.delete();
                        if (XiaomiAppDebugManager.this.callback != null) {
                            ((BaseFragment.DebugCallback) XiaomiAppDebugManager.this.callback).onError(2);
                        }
                    } finally {
                        AppUtils.closeQuietly(inputStream);
                    }
                }
            };
            ContentResolver contentResolver = context.getContentResolver();
            // Matches the DATA column against the exact path in the external files table and reads
            // only the first row's _ID; the Images column constants used here carry the same base
            // column names as the files table.
            Uri contentUri = MediaStore.Files.getContentUri("external");
            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
            String selection = MediaStore.Images.Media.DATA + " = ?";
            String[] selectionArgs = new String[]{rpkPath};

            Uri rpkUri = null;
            // try-with-resources closes the cursor; any query error is logged and treated as no
            // match, which sends the path to the media scanner.
            try (Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    rpkUri = ContentUris.withAppendedId(contentUri, id);
                }
            } catch (Exception e) {
                DebugLog.logException("AppDebugManagerXiaomi", "Fail to get content uri from path", e);
            }

            if (rpkUri != null) {
                callback.onFileResolved(rpkPath, rpkUri);
            } else {
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{rpkPath},
                        null,
                        new ScanCompletionListener(this, callback)
                );
            }
        } else {
            super.installLocally(rpkPath);
        }
    }

    /**
     * Only delegates to the base behavior.
     */
    @Override
    public void forwardInstallResult(String pkg, boolean success, int softCode, Bundle extras) {
        super.forwardInstallResult(pkg, success, softCode, extras);
    }

    /**
     * Receives a package path with the content Uri it resolved to, from either the direct query or
     * the media scanner.
     */
    public interface InstallCallback {
        void onFileResolved(String filePath, Uri fileUri);
    }
}
