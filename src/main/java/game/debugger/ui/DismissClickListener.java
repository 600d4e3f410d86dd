/*
 * Closes the update dialog when clicked; the isShowing check makes a click on an already hidden
 * dialog do nothing.
 */
package game.debugger.ui;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {

    public final UpdateDialog dialog;

    public DismissClickListener(UpdateDialog parent) {
        this.dialog = parent;
    }

    @Override
    public void onClick(View v) {
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
