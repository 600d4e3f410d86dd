/*
 * Runnable that shows the online-update button as busy or idle and keeps the start button disabled
 * while updating is true.
 */
package game.debugger.ui;

import com.dalrevex.hybrid.game.debugger.R;

public class OnlineUpdateUpdater implements Runnable{

	public final GameFragment host;
	public final boolean updating;

	public OnlineUpdateUpdater(GameFragment host, boolean updating) {
		this.host = host;
		this.updating = updating;
	}

	@Override public void run() {
		// It changes the host's views, so it must run on the UI thread like any other view change.
		if (updating) {
			host.updateOnlineIcon.setImageResource(R.mipmap.ic_updating);
			host.updateOnlineLabel.setText(R.string.text_updating);
		} else {
			host.updateOnlineIcon.setImageResource(R.mipmap.ic_update);
			host.updateOnlineLabel.setText(R.string.game_btn_update_online);
		}
		GameFragment.setStartButtonEnabled(host, !updating);
	}
}
