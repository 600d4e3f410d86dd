/*
 * Click listener for an input dialog's confirm button. It dismisses the bottom sheet, reads the
 * EditText's current text and passes it to the callback's onInput, skipping the call if no
 * callback was given.
 */
package app.install;

import android.view.View;
import android.widget.EditText;

import app.ConfirmCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;

 public class InputConfirmClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final EditText input;
    public final ConfirmCallback callback;
    public InputConfirmClickListener(BottomSheetDialog dialog, EditText input, ConfirmCallback callback) {
      this.dialog = dialog;
      this.input = input;
      this.callback = callback;
    }
    @Override
    public void onClick(View view) {
      this.dialog.dismiss();
      // Starts empty, so a null input field gives the callback the same empty string as
      // EmptyInputClickListener.
      String text = "";
      if (this.input != null) {
        text = this.input.getText().toString();
      }
      if (this.callback != null) {
        this.callback.onInput(text);
      }
    }
  }
