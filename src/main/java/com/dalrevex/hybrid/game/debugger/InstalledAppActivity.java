/*
 * Lists installed packages with their icons and labels, sorted by name. onCreate registers with
 * AppManager, attaches the adapter and OnAppItemClickListener, then starts AppLoadTask on the
 * thread pool. The task reads the packages in the background, wraps and sorts them, then on the
 * main thread gives the list to the adapter and hides the progress bar. It holds the activity
 * weakly, and onDestroy cancels it and unregisters from AppManager.
 */
package com.dalrevex.hybrid.game.debugger;

import androidx.appcompat.app.AppCompatActivity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.install.NameComparator;
import tool.debug.client.app.core.OnAppItemClickListener;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppActivity extends AppCompatActivity {

    public InstalledAppActivity.AppListAdapter mAdapter;
    public AsyncTask<Void, Void, List<InstalledAppActivity.AppInfo>> mLoadTask;

    @Override
    public boolean onSupportNavigateUp() {
        AppManager.finishAll();
        return true;
    }

    /**
     * mApps stays null until the load task finishes, and getCount reports 0 while it is null.
     */
    public class AppListAdapter extends BaseAdapter {

        public List<AppInfo> mApps;

        @Override
        public int getCount() {
            return mApps == null ? 0 : mApps.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and getView then returns the row view untouched.
            if (position >= 0 && position < getCount()) {
                return mApps.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so IDs are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when the list has no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.installed_app_item, parent, false);
            }

            AppInfo info = (AppInfo) getItem(position);
            if (info != null) {
                // Icons are loaded on first display, on the main thread, and cached on the AppInfo
                // for later redraws.
                if (info.icon == null) {
                    info.icon = info.packageInfo.applicationInfo.loadIcon(info.packageManager);
                }
                Drawable icon = info.icon;
                String name = info.getLabel();
                ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(icon);
                ((TextView) convertView.findViewById(R.id.name)).setText(name);
            }

            return convertView;
        }
    }

    public static class AppInfo extends app.info.AppInfo {
        public AppInfo(PackageInfo packageInfo, PackageManager packageManager) {
            super(packageInfo, packageManager);
        }
    }

    public static class AppLoadTask extends AsyncTask<Void, Void, List<InstalledAppActivity.AppInfo>> {

        /**
         * Weak so that a pending task does not keep a finished activity from being collected; get
         * returns null after that.
         */
        public WeakReference<InstalledAppActivity> activityRef;

        public AppLoadTask(InstalledAppActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public List<InstalledAppActivity.AppInfo> doInBackground(Void... params) {
            InstalledAppActivity activity = activityRef.get();
            // Returns null when the activity is gone or the package list is null; onPostExecute
            // then hands the adapter a null list, which shows as empty.
            if (activity != null) {
                PackageManager mgr = activity.getPackageManager();
                List<PackageInfo> packages = mgr.getInstalledPackages(0);
                if (packages != null) {
                    List<InstalledAppActivity.AppInfo> apps = new ArrayList<>(packages.size());
                    for (PackageInfo p : packages) {
                        apps.add(new InstalledAppActivity.AppInfo(p, mgr));
                    }
                    // The comparator gets a Collator for the default locale, so names are ordered
                    // by that locale's rules.
                    Collator collator = Collator.getInstance();
                    Collections.sort(apps, new NameComparator(collator));
                    return apps;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(List<InstalledAppActivity.AppInfo> appInfos) {
            InstalledAppActivity activity = activityRef.get();
            if (activity != null) {
                activity.mAdapter.mApps = appInfos;
                activity.mAdapter.notifyDataSetChanged();
                ((ProgressBar) activity.findViewById(R.id.progress)).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.add(this);
        setContentView(R.layout.activity_installed_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mAdapter = new InstalledAppActivity.AppListAdapter();
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new OnAppItemClickListener(this));
        mLoadTask = new InstalledAppActivity.AppLoadTask(this);
        // The thread pool executor runs this task alongside other AsyncTasks instead of queuing it
        // on the default serial executor.
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppManager.remove(this);
        if (mLoadTask != null) {
            // cancel(false) does not interrupt doInBackground, but once cancelled onPostExecute is
            // not called, so the destroyed activity's views are not touched.
            mLoadTask.cancel(false);
        }
    }
}
