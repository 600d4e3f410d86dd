/*
 * Click listener that dismisses its bottom sheet and then calls onConfirm if a callback was
 * supplied. It does the same steps as ConfirmClickListener.
 */
package app.install;

import android.view.View;

import app.ConfirmCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
   * 对话框点击事件
   */
  public class OkClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final ConfirmCallback callback;

    public OkClickListener(BottomSheetDialog dialog, ConfirmCallback callback) {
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
