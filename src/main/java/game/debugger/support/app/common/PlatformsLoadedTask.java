/*
 * Applies the result of a platform-list load to PlatformDownloadActivity's views; since it touches
 * views, it must run on the UI thread. A null list means the load failed: the hint shows the
 * failure text and the list is hidden. Any non-null list, even an empty one, replaces the
 * adapter's data and shows the list instead of the hint.
 */
package game.debugger.support.app.common;

import android.view.View;

import com.dalrevex.hybrid.game.debugger.PlatformDownloadActivity;
import com.dalrevex.hybrid.game.debugger.R;

import java.util.List;

/**
 * Shows the platforms loaded, or the failure when there are none.
 */
public class PlatformsLoadedTask implements Runnable {
    public final PlatformDownloadActivity activity;
    public final List<PlatformDownloadActivity.PlatformInfo> platforms;

    public PlatformsLoadedTask(PlatformDownloadActivity activity, List<PlatformDownloadActivity.PlatformInfo> platforms) {
        this.activity = activity;
        this.platforms = platforms;
    }

    @Override
    public void run() {
        // The refresh spinner stops in both outcomes, before the branch.
        activity.swipeRefreshLayout.setRefreshing(false);
        if (platforms == null) {
            activity.loadingHint.setText(R.string.hint_load_failed);
            activity.loadingHint.setVisibility(View.VISIBLE);
            activity.listView.setVisibility(View.GONE);
            return;
        }
        activity.adapter.platforms = platforms;
        activity.adapter.notifyDataSetChanged();
        activity.loadingHint.setVisibility(View.GONE);
        activity.listView.setVisibility(View.VISIBLE);
    }
}
