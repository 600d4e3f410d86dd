/*
 * Shows a short toast whose text is chosen by success, using the host fragment's activity as the
 * context.
 */
package game.debugger.ui;

import android.widget.Toast;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

/**
 * Tells how an online update ended.
 */
public class ShowToastRunnable implements Runnable {
    public final GameFragment host;
    public final boolean success;

    public ShowToastRunnable(GameFragment host, boolean success) {
        this.host = host;
        this.success = success;
    }

    @Override
    public void run() {
        // A fragment no longer attached to an activity is skipped, so a late run shows nothing.
        if (host.getActivity() != null) {
            AppUtils.makeToast(host.getActivity(), success ? R.string.text_update_success : R.string.text_update_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
