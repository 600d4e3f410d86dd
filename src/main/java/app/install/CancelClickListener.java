/*
 * Click listener that only dismisses the bottom-sheet dialog it was built with; no callback runs.
 */
package app.install;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class CancelClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;

    public CancelClickListener(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
