/*
 * After each edit, stores the typed package name in the shared view model and flags the input
 * valid whenever the name is non-empty.
 */
package game.debugger.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import game.debugger.viewmodel.DebuggerViewModel;

public class PackageNameWatcher implements TextWatcher {

	public final PagePathFragment fragment;

	public PackageNameWatcher(PagePathFragment fragment) {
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
		final String name = s.toString();
		final DebuggerViewModel viewModel = fragment.viewModel;
		viewModel.packageName = name;
		// "" sets false; any other text, even a lone space, sets true, because TextUtils.isEmpty
		// only checks length.
		viewModel.validLiveData.setValue(!TextUtils.isEmpty(name));
	}
}
