/*
 * Wraps a ResultCallback so that delivering a chosen AppInfo first dismisses the bottom sheet and
 * then forwards the same app to the delegate, if there is one.
 */
package app.install;

import app.ResultCallback;
import app.info.AppInfo;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ResultForwardingCallback implements ResultCallback {
    public final BottomSheetDialog dialog;
    public final ResultCallback delegate;

    public ResultForwardingCallback(BottomSheetDialog dialog, ResultCallback delegate) {
        this.dialog = dialog;
        this.delegate = delegate;
    }

    @Override
    public void onResult(AppInfo app) {
        this.dialog.dismiss();
        if (this.delegate != null) {
            this.delegate.onResult(app);
        }
    }
}
