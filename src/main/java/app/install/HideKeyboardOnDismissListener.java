/*
 * Dismiss listener that hides the soft keyboard when a dialog closes. It takes the window token
 * from the activity's focused view or, when nothing has focus, from its decor view.
 */
package app.install;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
   * 当对话框关闭的时候隐藏键盘
   */
  public class HideKeyboardOnDismissListener implements DialogInterface.OnDismissListener {
    public final Activity activity;

    public HideKeyboardOnDismissListener(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
      if (this.activity != null) {
        View focus = this.activity.getCurrentFocus();
        View view = this.activity.getWindow().getDecorView();
        HideKeyboardTask task = new HideKeyboardTask(activity, focus, view);
        task.run();
        // The same task runs now and once more 100 ms later, posted to the decor view's queue.
        view.postDelayed(task, 100);
      }
    }
  }
