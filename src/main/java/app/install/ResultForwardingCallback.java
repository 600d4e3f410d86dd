package app.install;

import app.ResultCallback;
import app.info.AppInfo;
import b.b.a.a.m.b_2;

public class ResultForwardingCallback implements ResultCallback {
    public final b_2 dialog;
    public final ResultCallback delegate;

    public ResultForwardingCallback(b_2 dialog, ResultCallback delegate) {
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
