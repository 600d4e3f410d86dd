package app.install;

import android.view.View;

import app.ConfirmCallback;
import b.b.a.a.m.b_2;

/**
   * 对话框点击事件
   */
  public class ConfirmClickListener implements View.OnClickListener {
    public final b_2 dialog;
    public final ConfirmCallback callback;
    public ConfirmClickListener(b_2 dialog, ConfirmCallback callback) {
      this.dialog = dialog;
      this.callback = callback;
    }
    @Override
    public void onClick(View view) {
      dialog.dismiss();
      if (callback != null) {
        callback.onConfirm();
      }
    }
  }
