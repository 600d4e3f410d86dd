/*
 * Handles a click in the app list by reading the clicked row's AppInfo, returning its package name
 * under the packageName extra with RESULT_OK, and closing the activity.
 */
package tool.debug.client.app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dalrevex.hybrid.game.debugger.InstalledAppActivity;

/**
 * Hands the package of the app clicked back to the caller as the screen's result.
 */
public class OnAppItemClickListener implements AdapterView.OnItemClickListener {
    public final InstalledAppActivity activity;

    public OnAppItemClickListener(InstalledAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds only while the adapter's items are AppInfo objects; any other item throws
        // ClassCastException.
        InstalledAppActivity.AppInfo app = (InstalledAppActivity.AppInfo) parent.getItemAtPosition(position);
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("packageName", app.packageInfo.packageName));
        // Finishing right after setResult hands that result back to the activity that started this
        // one.
        activity.finish();
    }
}
