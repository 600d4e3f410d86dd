package game.debugger.ui;

import android.widget.CompoundButton;

import a.b.k.o;

/**
 * Passes every checked change straight on, using the fragment's activity as context.
 */
public class WaitDevtoolsListener implements CompoundButton.OnCheckedChangeListener {

	public final SettingFragment fragment;

	public WaitDevtoolsListener(SettingFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		o.c(fragment.getActivity(), isChecked);
	}
}
