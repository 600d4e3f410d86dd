package app.install;

import android.view.View;

import b.b.a.a.m.b_2;

/**
 * 对话框关闭点击事件
 */
public class DismissClickListener implements View.OnClickListener {
  public final b_2 dialog;

  public DismissClickListener(b_2 dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }
}
