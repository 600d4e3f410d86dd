/*
 * Show listener that, 100 ms after the dialog appears, makes the EditText focusable, focuses it
 * and asks InputMethodManager to show the soft keyboard for it.
 */
package app.install;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 当对话框显示时弹出输入框的键盘
 */
public class ShowKeyboardListener implements DialogInterface.OnShowListener {
    public final EditText input;
    public final Activity activity;

    public ShowKeyboardListener(EditText input, Activity activity) {
      this.input = input;
      this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialog) {
      if (this.input != null) {
        // The work is posted to the input's own message queue, so it runs on the UI thread after
        // onShow returns; with a null input nothing is scheduled.
        this.input.postDelayed(new Runnable() {
          @Override
          public void run() {
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            // Focus is requested before showSoftInput because the keyboard is shown for the
            // focused view.
            input.requestFocus();
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(input, 0);
          }
        }, 100);
      }
    }
  }
