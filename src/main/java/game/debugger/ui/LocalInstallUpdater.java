/*
 * Runnable that switches the local-install button between its installing and idle icon and label.
 */
package game.debugger.ui;

import com.dalrevex.hybrid.game.debugger.R;

public class LocalInstallUpdater implements Runnable{
	public final GameFragment host;
	public final boolean installing;

	public LocalInstallUpdater(GameFragment host, boolean installing) {
		this.host = host;
		this.installing = installing;
	}

	@Override
	public void run() {
		if (installing) {
			host.localInstallIcon.setImageResource(R.mipmap.ic_installing);
			host.localInstallLabel.setText(R.string.text_installing);
		} else {
			host.localInstallIcon.setImageResource(R.mipmap.ic_install);
			host.localInstallLabel.setText(R.string.game_btn_local_install);
		}
		// Start stays enabled only when no local install is running, so it is disabled for the
		// whole install.
		GameFragment.setStartButtonEnabled(host, !installing);
	}
}
