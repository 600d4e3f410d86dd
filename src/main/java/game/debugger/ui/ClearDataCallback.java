/*
 * Reports a data-clearing run through the StateCallback hooks. onReady shows a loading sheet.
 * onResult closes that sheet, force-stops the engine package, and then either opens the platform
 * app settings on failure or shows a success toast. The progressDialog field carries the sheet
 * from onReady to onResult, so onReady is expected to run first.
 */
package game.debugger.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;

import app.install.StateCallback;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.dalrevex.hybrid.game.debugger.R;

import game.vendor.VendorConfigs;

public class ClearDataCallback implements StateCallback {

	public final GameFragment host;
	public final Context context;
	/**
	 * Set only in onReady; onResult checks for null, so a result that arrives without it still
	 * works.
	 */
	public BottomSheetDialog progressDialog;

	public ClearDataCallback(GameFragment host, Context context) {
		this.host = host;
		this.context = context;
	}

	@Override
	public void onReady() {
		progressDialog = AppUtils.createLoadingDialog(host.getString(R.string.text_clearing_data), host.getActivity());
		progressDialog.show();
	}

	@Override
	public void onResult(boolean result) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			ActivityManager service = (ActivityManager) host.getContext().getSystemService("activity");
			// forceStopPackage is looked up by name through reflection. Any failure, such as a
			// missing method or a denied call, lands in the catch and is only logged, and the
			// result handling below still runs.
			Method forceStop = Class.forName("android.app.ActivityManager").getMethod("forceStopPackage", String.class);
			forceStop.invoke(service, VendorConfigs.getEnginePkgName());
		} catch (Exception e) {
			Log.e("GameFragment", "forceStop com.vivo.hybrid error！");
		}
		// A failed clear sends the user to the platform's settings page instead of showing a
		// message.
		if (!result) {
			host.openPlatformAppSettings();
		} else {
			AppUtils.makeToast(context, result ? R.string.text_clear_data_success : R.string.clear_data_fail, Toast.LENGTH_SHORT).show();
		}
	}
}
