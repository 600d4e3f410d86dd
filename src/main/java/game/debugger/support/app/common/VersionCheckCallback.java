/*
 * Delivers an engine check result to MainActivity on the UI thread, whatever thread calls
 * onResult. A result that arrives after the activity is destroyed is dropped. A non-null result
 * goes to MainActivity.onVersionInfoReceived; a null one only dismisses the loading dialog, if
 * there is one.
 */
package game.debugger.support.app.common;

import app.info.EngineCheckInfo;

import com.dalrevex.hybrid.game.debugger.MainActivity;

/**
 * Takes the engine check's answer to the main screen; null when the check failed.
 */
public class VersionCheckCallback {
    public final MainActivity activity;

    public VersionCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onResult(final EngineCheckInfo info) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    return;
                }
                if (info != null) {
                    MainActivity.onVersionInfoReceived(activity, info);
                } else if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
            }
        });
    }
}
