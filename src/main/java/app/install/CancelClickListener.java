package app.install;

import android.view.View;

import b.b.a.a.m.b_2;

public class CancelClickListener implements View.OnClickListener {
    public final b_2 dialog;

    public CancelClickListener(b_2 dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
