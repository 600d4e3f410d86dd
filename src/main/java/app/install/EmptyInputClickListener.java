/*
 * Click listener that dismisses the bottom sheet and, when a callback exists, passes an empty
 * string to onInput. The callback then gets the same value InputConfirmClickListener sends for an
 * empty field.
 */
package app.install;

import android.view.View;

import app.ConfirmCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;

  public class EmptyInputClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final ConfirmCallback callback;
    public EmptyInputClickListener(BottomSheetDialog dialog, ConfirmCallback callback) {
      this.dialog = dialog;
      this.callback = callback;
    }
    @Override
    public void onClick(View view) {
      dialog.dismiss();
      if (callback != null) {
        callback.onInput("");
      }
    }
  }
