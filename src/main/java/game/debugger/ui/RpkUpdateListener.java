/*
 * Each time the rpk update switch toggles, saves its state to the default shared preferences under
 * the update_mode key.
 */
package game.debugger.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

public class RpkUpdateListener implements CompoundButton.OnCheckedChangeListener {

	public final SettingFragment fragment;

	public RpkUpdateListener(SettingFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		// apply updates the in-memory preferences at once and writes to disk in the background.
		preferences.edit().putBoolean("update_mode", isChecked).apply();
	}
}
