/*
 * Lists downloadable platform builds fetched as JSON from a fixed remote address and lets the user
 * download, install or open each one. onResume reads the installed platform package's version code
 * and then reloads the list; pull-to-refresh reloads it too, and the loading flag stops requests
 * from overlapping. The OkHttp callback parses the reply on its worker thread and passes the list,
 * or null on any failure, to onPlatformsLoaded, which clears the flag and posts a
 * PlatformsLoadedTask to the UI thread unless the activity is destroyed. Each row's button derives
 * from whether the apk named by its URL exists locally and matches the installed version, and
 * downloads wait for storage permission, parked in pendingInfo.
 */
package com.dalrevex.hybrid.game.debugger;

import androidx.appcompat.app.AppCompatActivity;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import game.debugger.support.app.common.PlatformsLoadedTask;
import app.install.ApkInstaller;
import app.install.DebugServerUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformDownloadActivity extends AppCompatActivity {

    public SwipeRefreshLayout swipeRefreshLayout;

    public TextView loadingHint;
    public ListView listView;
    public PlatformAdapter adapter;

    /**
     * True from the start of a request until onPlatformsLoaded runs, success or failure.
     */
    public boolean loading;
    /**
     * Entry whose download waits for the storage permission grant.
     */
    public PlatformInfo pendingInfo;
    /**
     * Platform package version code, refreshed on each onResume; getView treats values of 0 or
     * less as not installed.
     */
    public int installedVersion = 0;

    /**
     * Only wires views and refresh here; the first load happens in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platform_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // use the toolbar as action bar and show its up button
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        loadingHint = (TextView) findViewById(R.id.loading_hint);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new PlatformAdapter(this);
        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPlatformList();
            }
        });
    }

    // navigate up by going back
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * One element of the "platforms" JSON array; absent fields become an empty string or 0.
     */
    public static class PlatformInfo {

        public String name;
        public String url;
        public int platformVersion;

    }

    public class PlatformAdapter extends BaseAdapter {

        public Context context;
        public List<PlatformInfo> platforms;

        public PlatformAdapter(Context context) {
            platforms = new ArrayList<>();
            this.context = context;
        }

        @Override
        public int getCount() {
            return platforms.size();
        }

        @Override
        public Object getItem(int position) {
            return platforms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are inflated once and reused through the ViewHolder stored as the view tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_platform_download, parent, false);
                holder.appNameText = (TextView) convertView.findViewById(R.id.app_name_text);
                holder.versionText = (TextView) convertView.findViewById(R.id.platform_version_name_text);
                holder.downloadButton = (Button) convertView.findViewById(R.id.download_btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final PlatformInfo info = platforms.get(position);
            holder.appNameText.setText(info.name);
            holder.versionText.setText(String.format(getResources().getString(R.string.game_text_platform_version_code),String.valueOf(info.platformVersion)));
            // 0: installed, 1: downloaded, 2: not downloaded
            int state;
            // The local file name is the URL's last path segment, so a URL whose path ends in
            // /p-1040.apk maps to the file p-1040.apk.
            final File file = ApkInstaller.getDownloadFile(Uri.parse(info.url).getLastPathSegment());

            // Three outcomes: installed version 1040 with a local apk of version code 1040 gives
            // state 0 (Open); a local apk of version code 1030 gives state 1 (Install); no file
            // gives state 2 (Download). State 0 also needs the file, so an installed platform
            // whose apk is missing shows Download.
            boolean installed = false;
            if (file.exists()) {
                int pendingVersion = AppUtils.getVersionCodeByApk(PlatformDownloadActivity.this, file.getAbsolutePath());
                final int curVersion = installedVersion;
                if (curVersion > 0 && curVersion == pendingVersion) {
                    installed = true;
                }
            }
            if (installed) {
                state = 0;
            } else {
                if (file.exists()) {
                    state = 1;
                } else {
                    state = 2;
                }
            }
            holder.downloadButton.setText(state == 0 ? R.string.btn_open : state == 1 ? R.string.btn_install : R.string.btn_download);
            // A final copy is needed for the anonymous listener to capture the state.
            final int finalState = state;
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalState == 0) {
                        launchPlatformApp(PlatformDownloadActivity.this);
                    } else if (finalState == 1) {
                        ApkInstaller.installApk(PlatformDownloadActivity.this, file.getAbsolutePath());
                    } else {
                        // The adapter's context is the activity, which downloadPlatform also uses
                        // for the permission check.
                        downloadPlatform(context, info);
                    }
                }
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView appNameText;
            public TextView versionText;
            public Button downloadButton;
            public ViewHolder() {
            }
        }

    }

    /**
     * Returns at once while a request is running. Otherwise it shows the spinner and loading hint
     * and hides the list until the result has been handled.
     */
    public final void loadPlatformList() {
        if (loading) {
            return;
        }
        loading = true;
        swipeRefreshLayout.setRefreshing(true);
        loadingHint.setVisibility(View.VISIBLE);
        loadingHint.setText(R.string.hint_loading);
        listView.setVisibility(View.GONE);

        final PlatformDownloadActivity activity = this;
        Request.Builder builder = new Request.Builder();
        builder.url("https://statres.example/apptool/release/platform/platform_list.json");
        Request request = builder.build();
        Call call = DebugServerUtils.client.newCall(request);
        Callback callback = new Callback() {
            // Runs on an OkHttp worker thread, so parsing happens off the UI thread; a non-success
            // status is treated the same as a failure.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    onPlatformsLoaded(activity, parseJson(responseBody));
                } else {
                    onPlatformsLoaded(activity, null);
                }
            }

            // Network failures also report null, so the loading flag is always cleared.
            @SuppressLint("LongLogTag")
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PlatformDownloadActivity", "onFailure: ", e);
                onPlatformsLoaded(activity, null);
            }

            // Returns null for malformed JSON or a missing or empty "platforms" array. If an
            // element fails mid-array, the entries parsed so far are dropped, because the result
            // is assigned only after the loop ends.
            List<PlatformInfo> parseJson(String json) {
                List<PlatformInfo> platforms = null;
                try {
                    JSONObject root = new JSONObject(json);
                    JSONArray array = root.optJSONArray("platforms");
                    if (array != null && array.length() > 0) {
                        List<PlatformInfo> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject obj = array.getJSONObject(i);
                            PlatformInfo info = new PlatformInfo();
                            obj.optString("package", "org.hapjs.mockup");
                            // optString yields an empty string for an absent key, which
                            // downloadPlatform later rejects.
                            info.name = obj.optString("name");
                            info.url = obj.optString("url");
                            info.platformVersion = obj.optInt("platformVersion");
                            list.add(info);
                        }
                        platforms = list;
                    }
                } catch (Exception e) {
                    Log.e("PlatformDownloadActivity", "parseJson: ", e);
                }
                return platforms;
            }

        };
        call.enqueue(callback);
    }

    /**
     * Called on the OkHttp thread; the flag is cleared before the destroyed check, and the result
     * is simply dropped once the activity is gone.
     */
    public static void onPlatformsLoaded(PlatformDownloadActivity activity, List<PlatformInfo> platforms) {
        activity.loading = false;
        if (!activity.isDestroyed()) {
            activity.runOnUiThread(new PlatformsLoadedTask(activity, platforms));
        }
    }

    /**
     * Without the storage permission it requests it with code 100 and parks the entry; once
     * granted, onRequestPermissionsResult calls this method again and it now passes the check. The
     * download title joins name and version, such as "Runtime(1040)".
     */
    @SuppressLint("LongLogTag")
    public final void downloadPlatform(Context context, PlatformInfo info) {
        if (TextUtils.isEmpty(info.url)) {
            Log.e("PlatformDownloadActivity", "url is empty");
            return;
        }
        // ask for storage permission first and download once it is granted
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PlatformDownloadActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            this.pendingInfo = info;
        } else {
            ApkInstaller.downloadAndInstall(context, info.name + "(" + info.platformVersion + ")", Uri.parse(info.url).getLastPathSegment(), info.url);
        }
    }

    /**
     * Only request code 100 with a granted first result resumes the parked download; a denial
     * leaves pendingInfo set and starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingInfo != null) {
                downloadPlatform(this, pendingInfo);
            }
        }
    }

    /**
     * With request code 102 and the platform still missing, the apk path stored under the package
     * name is installed again, and the entry is removed so each stored path is retried only once.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("PlatformDownloadActivity", "onActivityResult: requestCode=" + requestCode);

        if (requestCode == 102 && !AppUtils.hasInstalled(this, "org.hapjs.mockup")) {
            // platform still not installed: install the pending apk again
            ApkInstaller.installApk(PlatformDownloadActivity.this, ApkInstaller.pendingInstalls.get("org.hapjs.mockup"));
            ApkInstaller.pendingInstalls.remove("org.hapjs.mockup");
        }
    }

    /**
     * The installed version is read before reloading so the rows compare against the current
     * install state, for example after returning from the installer.
     */
    @Override
    public void onResume() {
        super.onResume();
        installedVersion = AppUtils.getVersionCode(this, "org.hapjs.mockup");
        loadPlatformList();
    }

    /**
     * A launcher MAIN intent limited to the platform package, started in a new task.
     */
    public static void launchPlatformApp(PlatformDownloadActivity activity) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage("org.hapjs.mockup");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
