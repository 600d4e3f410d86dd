package game.debugger.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Copies the page-path field into the fragment's view model on every edit.
 */
public class PathWatcher implements TextWatcher {

	public final PagePathFragment fragment;

	public PathWatcher(PagePathFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		fragment.viewModel.pagePath = s.toString();
	}
}
