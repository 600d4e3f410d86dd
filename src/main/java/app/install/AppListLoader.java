/*
 * Builds a list of every installed package as AppInfo objects, sorts it by label and hands it to a
 * list adapter on the main thread. run() does the package query and the sort on whatever thread
 * calls it. It posts only the view and adapter changes through AppExecutors.mainThread(). The
 * dialog, RecyclerView, progress bar and adapter all belong to the caller's UI.
 */
package app.install;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AppListAdapter;
import app.executor.AppExecutors;
import app.info.AppInfo;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListLoader implements Runnable {
  public final Activity activity;
  public final BottomSheetDialog dialog;
  public final RecyclerView recyclerView;
  public final ContentLoadingProgressBar progressBar;
  public final AppListAdapter adapterHolder;

  public AppListLoader(Activity activity, BottomSheetDialog dialog, RecyclerView recyclerView, ContentLoadingProgressBar progressBar, AppListAdapter adapterHolder) {
    this.activity = activity;
    this.dialog = dialog;
    this.recyclerView = recyclerView;
    this.progressBar = progressBar;
    this.adapterHolder = adapterHolder;
  }

  @Override
  public void run() {
    List<AppInfo> result = null;
    // With a null activity the list stays null, and that null is still delivered to the adapter if
    // the dialog is showing.
    if (this.activity != null) {
      PackageManager pm = this.activity.getPackageManager();
      List<PackageInfo> packages = pm.getInstalledPackages(0);
      result = new ArrayList<>(packages.size());
      for (PackageInfo pkg : packages) {
        result.add(new AppInfo(pkg, pm));
      }
      // Collator.getInstance() compares by the default locale's rules, so labels sort in language
      // order rather than by raw char codes; NameComparator puts null labels first.
      Collator collator = Collator.getInstance();
      Collections.sort(result, new NameComparator(collator));
    }
    // If the dialog was dismissed while the list was loading, the result is dropped and no view is
    // touched.
    if (!this.dialog.isShowing()) {
      return;
    }
    List<AppInfo> finalResult = result;
    AppExecutors.mainThread().execute(new Runnable() {
      @Override
      public void run() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Items are replaced by a direct field write, then the adapter's observable announces the
        // change.
        adapterHolder.items = finalResult;
        adapterHolder.observable.notifyChanged();
      }
    });
  }
}
