/*
 * Runnable that asks InputMethodManager to hide the soft keyboard for a view's window, falling
 * back to the second view when the first is null. Any Exception, including one from a null
 * activity or null target, is caught and logged under the DialogUtil tag instead of propagating.
 */
package app.install;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 隐藏键盘
 */
public class HideKeyboardTask implements Runnable {
  public final Activity activity;
  public final View view;
  public final View fallbackView;

  public HideKeyboardTask(Activity activity, View view, View fallback) {
    this.activity = activity;
    this.view = view;
    this.fallbackView = fallback;
  }

  @Override
  public void run() {
    try {
      InputMethodManager mgr = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (mgr == null) {
        return;
      }
      View target = (view != null) ? view : fallbackView;
      // Flags 0 puts no condition on how the keyboard was shown.
      mgr.hideSoftInputFromWindow(target.getWindowToken(), 0);
    } catch (Exception e) {
      Log.e("DialogUtil", "hideKeyboard failed", e);
    }
  }
}
