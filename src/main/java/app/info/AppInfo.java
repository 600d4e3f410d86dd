/*
 * Pairs a package record with its package manager to resolve and cache the app's display label on
 * demand.
 */
package app.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppInfo {
    public final PackageInfo packageInfo;
    public final PackageManager packageManager;
    public String label;
    public Drawable icon;

    public AppInfo(PackageInfo pinfo, PackageManager pm) {
        this.packageInfo = pinfo;
        this.packageManager = pm;
    }

    /**
     * Loads the label only once; a null result leaves label null, so the next call tries again.
     */
    public String getLabel() {
        if (this.label == null) {
            CharSequence text = this.packageInfo.applicationInfo.loadLabel(this.packageManager);
            this.label = text == null ? null : text.toString();
        }

        return this.label;
    }
}
