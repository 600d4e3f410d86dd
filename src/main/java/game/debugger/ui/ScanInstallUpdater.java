/*
 * Runnable that sets the scan-install button's icon and label to installing or idle.
 */
package game.debugger.ui;

import com.dalrevex.hybrid.game.debugger.R;

public class ScanInstallUpdater implements Runnable{

	public final GameFragment host;
	public final boolean installing;

	public ScanInstallUpdater(GameFragment host, boolean installing) {
		this.host = host;
		this.installing = installing;
	}

	@Override
	public void run() {
		if (installing) {
			host.scanIcon.setImageResource(R.mipmap.ic_installing);
			host.scanLabel.setText(R.string.text_installing);
		} else {
			host.scanIcon.setImageResource(R.mipmap.ic_scan);
			host.scanLabel.setText(R.string.game_btn_scan_install);
		}
		// Passing !installing keeps the start button disabled for the whole scan install.
		GameFragment.setStartButtonEnabled(host, !installing);
	}
}
