/*
 * After each edit, copies the deep-link text into the shared view model and marks the input valid
 * when it is non-empty.
 */
package game.debugger.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import game.debugger.viewmodel.DebuggerViewModel;

public class DeepLinkWatcher implements TextWatcher {

	public final DeepLinkFragment fragment;

	public DeepLinkWatcher(DeepLinkFragment fragment) {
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
		final String deepLink = s.toString();
		final DebuggerViewModel viewModel = fragment.viewModel;
		viewModel.deepLink = deepLink;
		// Validity depends only on emptiness: "a" or even a single space counts as valid, while ""
		// does not. No format check is made.
		viewModel.validLiveData.setValue(!TextUtils.isEmpty(deepLink));
	}
}
