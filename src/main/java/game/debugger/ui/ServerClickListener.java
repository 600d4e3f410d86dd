/*
 * When the settings row is clicked, opens a bottom sheet where the user enters a custom server
 * address. The sheet's field starts with the stored server. Its confirm and cancel buttons both
 * route through a ServerInputHandler, which saves the value and refreshes the settings summary.
 * Keyboard listeners bring up the keyboard when the sheet appears and hide it on dismiss.
 */
package game.debugger.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ConfirmCallback;

import app.install.HideKeyboardOnDismissListener;

import app.install.InputConfirmClickListener;

import app.install.OkClickListener;

import app.install.ShowKeyboardListener;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.dalrevex.hybrid.game.debugger.R;

public class ServerClickListener implements View.OnClickListener {

	public final SettingFragment fragment;

	public ServerClickListener(SettingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		final SettingFragment fragment = this.fragment;
		// The stored address fills the field in advance; a null or empty value leaves the field
		// blank.
		final String server = AppUtils.getServer(fragment.getActivity());
		final String title = fragment.getString(R.string.setting_item_server_title);
		final String btnOk = fragment.getString(R.string.button_ok);
		final FragmentActivity activity = fragment.getActivity();
		ConfirmCallback callback = new ServerInputHandler(fragment);

		final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetDialog);
		// Inflated with no parent, so the sheet supplies the layout params when setContentView
		// attaches it.
		final View root = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_input_layout, null);
		final EditText editText = root.findViewById(R.id.et_server);
		if (editText != null && !TextUtils.isEmpty(server)) {
			editText.setText(server);
			// Puts the cursor at the end of the text; for example, a 20-character address puts it
			// at position 20.
			editText.setSelection(server.length());
		}
		final TextView titleView = root.findViewById(R.id.title);
		final TextView confirmBtn = root.findViewById(R.id.btn_confirm);
		final TextView cancelBtn = root.findViewById(R.id.btn_cancel);
		titleView.setText(title);
		confirmBtn.setText(btnOk);
		cancelBtn.setOnClickListener(new OkClickListener(dialog, callback));
		confirmBtn.setOnClickListener(new InputConfirmClickListener(dialog, editText, callback));
		dialog.setOnShowListener(new ShowKeyboardListener(editText, activity));
		dialog.setOnDismissListener(new HideKeyboardOnDismissListener(activity));
		dialog.setContentView(root);
		dialog.show();
		dialog.show();
	}
}
