/*
 * Runs an engine uninstall request. onReady shows a loading sheet. onResult closes the sheet, then
 * opens the platform app settings on failure or, on success, shows a toast and launches the system
 * uninstall screen for the engine package.
 */
package game.debugger.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.install.StateCallback;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.dalrevex.hybrid.game.debugger.R;

import game.vendor.VendorConfigs;

public class UninstallCallback implements StateCallback {

	public final GameFragment host;
	public final Context context;
	/**
	 * Created in onReady; onResult checks for null, so it still works if the sheet is missing.
	 */
	public BottomSheetDialog progressDialog;

	public UninstallCallback(GameFragment host, Context context) {
		this.host = host;
		this.context = context;
	}

	@Override
	public void onReady() {
		progressDialog = AppUtils.createLoadingDialog(host.getString(R.string.text_uninstalling_data), host.getActivity());
		progressDialog.show();
	}

	@Override
	public void onResult(boolean result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (!result) {
			host.openPlatformAppSettings();
		} else {
			AppUtils.makeToast(context, result ? R.string.text_uninstall_success : R.string.clear_data_fail, Toast.LENGTH_SHORT).show();
			//调起系统卸载界面，卸载公共引擎
			Uri packageUri = Uri.parse("package:" + VendorConfigs.getEnginePkgName());
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			// Started for a result with request code 30001, so the activity's onActivityResult
			// receives the outcome under that code.
			host.getActivity().startActivityForResult(uninstallIntent, 30001);
		}
	}
}
