/*
 * Click listener that puts its stored text on the clipboard with AppUtils.copyToClipboard and
 * confirms with a short toast. The message comes from the copy-success resource, resolved through
 * the activity when clicked.
 */
package app.install;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

/**
 * 复制文本到剪贴板
 */
public class CopyTextClickListener implements View.OnClickListener {
  public final String text;
  public final Activity activity;

  public CopyTextClickListener(String text, Activity activity) {
    this.text = text;
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    AppUtils.copyToClipboard(text);
    AppUtils.showToast(activity.getString(R.string.toast_copy_to_clipboard_succ), Toast.LENGTH_SHORT);
  }
}
