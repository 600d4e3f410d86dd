/*
 * Builds the settings screen: a server row that opens an input sheet, and two switches, one for
 * waiting on devtools and one for rpk updates. Each control starts from the value AppUtils reads
 * from storage, and its listener writes any change back.
 */
package game.debugger.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import com.dalrevex.hybrid.game.debugger.R;

public class SettingFragment extends Fragment {

	/**
	 * 自定义服务
	 */
	public TextView serverText;
	public RelativeLayout serverRow;
	public Switch devtoolsSwitch;
	public Switch rpkUpdateSwitch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		String server = AppUtils.getServer(getActivity());
		// A null or empty server shows the unset summary instead.
		if (TextUtils.isEmpty(server)) {
			server = getString(R.string.setting_item_server_unset_summary);
		}
		serverText = view.findViewById(R.id.tv_server);
		serverText.setText(server);
		serverRow = view.findViewById(R.id.rl_server);
		serverRow.setOnClickListener(new ServerClickListener(this));

		devtoolsSwitch = view.findViewById(R.id.sw_wait_devtools);
		// The listener is attached before setChecked, so restoring a saved true value fires it and
		// writes that same value back.
		devtoolsSwitch.setOnCheckedChangeListener(new WaitDevtoolsListener(this));
		boolean waitDevtools = AppUtils.isWaitDevTools(getActivity());
		devtoolsSwitch.setChecked(waitDevtools);

		rpkUpdateSwitch = view.findViewById(R.id.sw_enable_rpk_update);
		// The same order as the devtools switch, so a restored true state also passes through
		// RpkUpdateListener once.
		rpkUpdateSwitch.setOnCheckedChangeListener(new RpkUpdateListener(this));
		boolean update = AppUtils.isUpdateMode(getActivity());
		rpkUpdateSwitch.setChecked(update);
		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
}
