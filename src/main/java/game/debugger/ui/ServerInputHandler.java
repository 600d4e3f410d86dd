package game.debugger.ui;

import android.text.TextUtils;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import app.ConfirmCallback;

import com.dalrevex.hybrid.game.debugger.R;

/**
 * Receives the value entered in the server sheet, saves it, and updates the settings row's
 * summary; onConfirm does nothing.
 */
public class ServerInputHandler implements ConfirmCallback {

	public final SettingFragment fragment;

	public ServerInputHandler(SettingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onInput(String server) {
		AppUtils.setServer(fragment.getActivity(), server);
		// An empty entry shows the unset summary instead of blank text, matching how
		// SettingFragment first fills the row.
		fragment.serverText.setText(TextUtils.isEmpty(server) ? fragment.getString(R.string.setting_item_server_unset_summary) : server);
	}

	@Override
	public void onConfirm() {

	}
}
