package app.install;

import android.view.View;

import app.ConfirmCallback;
import b.b.a.a.m.b_2;

/**
   * 对话框点击事件
   */
  public class OkClickListener implements View.OnClickListener {
    public final b_2 dialog;
    public final ConfirmCallback callback;

    public OkClickListener(b_2 dialog, ConfirmCallback callback) {
      this.dialog = dialog;
      this.callback = callback;
    }
    @Override
    public void onClick(View view) {
      this.dialog.dismiss();
      if (this.callback != null) {
        this.callback.onConfirm();
      }
    }
  }
