/*
 * Creates and shows a loading dialog and keeps it in the host's progressDialog field, or dismisses
 * that stored dialog and clears the field, so a run with show true and a later run with show false
 * open and close the same dialog.
 */
package game.debugger.ui;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

/**
 * Shows, or closes, the progress sheet of an online update.
 */
public class ShowDialogRunnable implements Runnable {
    public final GameFragment host;
    public final boolean show;

    public ShowDialogRunnable(GameFragment host, boolean show) {
        this.host = host;
        this.show = show;
    }

    @Override
    public void run() {
        // With show true but no activity attached, neither branch runs and no dialog is created.
        if (show && host.getActivity() != null) {
            host.progressDialog = AppUtils.createLoadingDialog(host.getString(R.string.text_updating), host.getActivity());
            host.progressDialog.show();
        } else if (!show && host.progressDialog != null) {
            host.progressDialog.dismiss();
            // Clearing the field makes a second closing run do nothing rather than dismiss again.
            host.progressDialog = null;
        }
    }
}
