package tool.debug.client.app.core;

import androidx.lifecycle.Observer;

import com.dalrevex.hybrid.game.debugger.AppLaunchTestActivity;

/**
 * Enables the start button while the page shown has what a launch needs.
 */
public class OnLaunchListener implements Observer<Boolean> {
    public final AppLaunchTestActivity activity;

    public OnLaunchListener(AppLaunchTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Boolean valid) {
        activity.startButton.setEnabled(Boolean.TRUE.equals(valid));
    }
}
