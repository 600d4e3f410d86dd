/*
 * Lets the user pick an installed app from a bottom sheet, then shows the app's package name, its
 * installed file path, and the MD5, SHA-1 and SHA-256 digests of its first signing certificate,
 * each tied to a copy button. The sheet's adapter reports a tap through a
 * ResultForwardingCallback, which is built with the dialog and this activity, and AppListLoader
 * fills the list on the I/O executor. onResult reads the signatures again from the package manager
 * instead of using the listed PackageInfo.
 */
package com.dalrevex.hybrid.game.debugger;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ResultCallback;
import app.adapter.AppListAdapter;
import app.executor.AppExecutors;
import app.info.AppInfo;
import app.install.AppListLoader;
import app.install.CopyPathClickListener;
import app.install.CopyTextClickListener;
import app.install.CopyValueClickListener;
import app.install.ResultForwardingCallback;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import game.debugger.support.app.common.BaseActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Shows the package, package file and signing certificate digests of an app picked from the
 * installed ones, each with a copy action.
 */
public class SignatureActivity extends BaseActivity implements ResultCallback {
    public TextView packageText;
    public TextView pathText;
    public TextView md5Text;
    public TextView sha1Text;
    public TextView sha256Text;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_signature;
    }

    @Override
    public int getTitleResId() {
        return R.string.menu_label_get_signature;
    }

    @Override
    public void initViews() {
        packageText = findViewById(R.id.tv_package);
        pathText = findViewById(R.id.tv_path);
        md5Text = findViewById(R.id.tv_md5);
        sha1Text = findViewById(R.id.tv_sha1);
        sha256Text = findViewById(R.id.tv_sha256);
        findViewById(R.id.btn_pick_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppPicker();
            }
        });
    }

    /**
     * A sheet listing the installed apps; picking one reaches onResult.
     */
    public void showAppPicker() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        // The view is inflated with a null parent because the dialog wraps it in its own container
        // through setContentView.
        View root = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_app_list, null);
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ContentLoadingProgressBar progressBar = root.findViewById(R.id.progress);
        AppListAdapter adapter = new AppListAdapter(new ResultForwardingCallback(dialog, this));
        recyclerView.setAdapter(adapter);
        dialog.setContentView(root);
        dialog.show();
        // The sheet appears first with its progress bar. The loader then runs off the main thread
        // and receives the views and the adapter that it fills.
        AppExecutors.io().execute(new AppListLoader(this, dialog, recyclerView, progressBar, adapter));
    }

    @SuppressLint("PackageManagerGetSignatures")
    @Override
    public void onResult(AppInfo app) {
        String packageName = app.packageInfo.packageName;
        // cert stays null when the app is gone or reports no signatures, and digest then returns
        // "" for all three fields.
        byte[] cert = null;
        try {
            // GET_SIGNATURES asks for the signing certificates. Only the first is used, so an app
            // with several certificates shows one set of digests.
            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                cert = info.signatures[0].toByteArray();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app went away since the list was loaded
        }
        // A missing applicationInfo shows an empty path. String.valueOf turns a null sourceDir
        // into the text "null".
        String path = app.packageInfo.applicationInfo == null ? "" : String.valueOf(app.packageInfo.applicationInfo.sourceDir);
        show(packageText, R.id.btn_copy_package, packageName, new CopyTextClickListener(packageName, this));
        show(pathText, R.id.btn_copy_path, path, new CopyPathClickListener(path, this));
        String md5 = digest("MD5", cert);
        String sha1 = digest("SHA-1", cert);
        String sha256 = digest("SHA-256", cert);
        show(md5Text, R.id.btn_copy_md5, md5, new CopyValueClickListener(md5, this));
        show(sha1Text, R.id.btn_copy_sha1, sha1, new CopyValueClickListener(sha1, this));
        show(sha256Text, R.id.btn_copy_sha256, sha256, new CopyValueClickListener(sha256, this));
    }

    /**
     * Each call replaces the copy button's listener, so a button copies the value of the app
     * picked last.
     */
    private void show(TextView text, int copyId, String value, View.OnClickListener copy) {
        text.setText(value);
        findViewById(copyId).setOnClickListener(copy);
    }

    /**
     * Upper-case hex bytes joined by colons, "" without a certificate.
     */
    public static String digest(String algorithm, byte[] cert) {
        if (cert == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(cert)) {
                // Formatter prints a byte in hex as unsigned, so for the bytes 0x0A and -1 this
                // builds "0A", then ":FF", giving "0A:FF".
                hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
