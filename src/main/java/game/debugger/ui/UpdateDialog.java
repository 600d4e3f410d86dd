/*
 * Dialog that shows either an update offer or a plain notice from an UpdateInfo, depending on
 * updateMode. The constructor gives it a transparent, full-width window. onCreate inflates the
 * layout, fills the title and body, and connects the buttons to the download and dismiss
 * listeners. show keeps the app's immersive full-screen mode while the dialog appears.
 */
package game.debugger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import game.debugger.model.UpdateInfo;

import com.dalrevex.hybrid.game.debugger.R;

public class UpdateDialog extends Dialog {

	public View dialogView;
	public Activity activity;
	public UpdateInfo updateInfo;
	public String version;
	public String name;
	public boolean updateMode;
	public TextView titleView;
	public TextView contentView;
	public Button cancelButton;
	public Button confirmButton;

	public UpdateDialog(Activity activity, UpdateInfo updateInfo, boolean updateMode) {
		super(activity);
		this.activity = activity;
		this.updateInfo = updateInfo;
		// Version and name are copied out at construction, so a null updateInfo throws a
		// NullPointerException here.
		this.version = updateInfo.version;
		this.name = updateInfo.name;
		this.updateMode = updateMode;

		setCanceledOnTouchOutside(true);

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.getDecorView().setPadding(0, 0, 0, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialogView = getLayoutInflater().inflate(R.layout.game_debugger_update_dialog, null);
		setContentView(dialogView);

		titleView = dialogView.findViewById(R.id.debugger_update_title);
		contentView = dialogView.findViewById(R.id.debugger_update_content);
		cancelButton = dialogView.findViewById(R.id.debugger_update_cancel);
		confirmButton = dialogView.findViewById(R.id.debugger_update_confirm);

		if (updateMode) {
			String format = activity.getResources().getString(R.string.game_debugger_update_title);
			// The version string fills the format placeholder of the title resource.
			String title = String.format(format, updateInfo.version);
			titleView.setText(title);
			// A literal backslash followed by n becomes a real line break, so text stored as a\nb
			// appears on two lines.
			contentView.setText(updateInfo.content.replace("\\n", "\n"));
		} else {
			titleView.setText(R.string.game_debugger_msg_title);
			contentView.setText(updateInfo.notice.replace("\\n", "\n"));

			// In notice mode the confirm label becomes a fixed string, but the button still gets
			// the download listener below.
			confirmButton.setText("好的");
		}
		confirmButton.setOnClickListener(new DownloadClickListener(this));
		cancelButton.setOnClickListener(new DismissClickListener(this));
	}

	@Override
	public void show() {
		Window window = getWindow();
		// Without a window, nothing is shown and super.show is never called.
		if (window == null) return;

		// shown without focus so the immersive system UI flags are not reset
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Clearing the flag after the system UI flags are applied lets the dialog take focus and
		// key input again.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
