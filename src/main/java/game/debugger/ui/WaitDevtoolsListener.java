/*
 * Each time the wait-for-devtools switch toggles, saves its state through AppUtils, using the
 * fragment's activity as the context.
 */
package game.debugger.ui;

import android.widget.CompoundButton;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

public class WaitDevtoolsListener implements CompoundButton.OnCheckedChangeListener {

	public final SettingFragment fragment;

	public WaitDevtoolsListener(SettingFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppUtils.setWaitDevTools(fragment.getActivity(), isChecked);
	}
}
