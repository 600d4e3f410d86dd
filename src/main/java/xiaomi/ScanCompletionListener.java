/*
 * Forwards media scanner results to an InstallCallback: onScanCompleted passes the scanned path
 * and its content Uri, which is null when the scan failed, while the connection event needs no
 * action.
 */
package xiaomi;

import android.media.MediaScannerConnection;
import android.net.Uri;

public class ScanCompletionListener implements MediaScannerConnection.MediaScannerConnectionClient {
    public final XiaomiAppDebugManager.InstallCallback callback;

    public ScanCompletionListener(XiaomiAppDebugManager outer, XiaomiAppDebugManager.InstallCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMediaScannerConnected() {
    }

    @Override
    public void onScanCompleted(String rpkPath, Uri rpkUri) {
        this.callback.onFileResolved(rpkPath, rpkUri);
    }
}
