/*
 * Click listener whose only effect is dismissing the bottom-sheet dialog it holds; there is no
 * callback.
 */
package app.install;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * 对话框关闭点击事件
 */
public class DismissClickListener implements View.OnClickListener {
  public final BottomSheetDialog dialog;

  public DismissClickListener(BottomSheetDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }
}
