/*
 * Shows a single deep-link field and passes each edit to the activity-scoped DebuggerViewModel
 * through a DeepLinkWatcher. The watcher reads the viewModel field that is set here.
 */
package game.debugger.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import game.debugger.viewmodel.DebuggerViewModel;

import com.dalrevex.hybrid.game.debugger.GameDebuggerApplication;
import com.dalrevex.hybrid.game.debugger.R;

public class DeepLinkFragment extends Fragment {
	public DebuggerViewModel viewModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_deep_link, container, false);

		// The factory builds the view model from the application instance rather than from the
		// activity.
		ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(GameDebuggerApplication.getInstance());
		// The provider uses the activity's store, so the screen reads the link typed here.
		ViewModelProvider provider = new ViewModelProvider(requireActivity().getViewModelStore(), factory);
		// Assigned before the watcher is attached, since DeepLinkWatcher reads this field on every
		// edit.
		viewModel = provider.get(DebuggerViewModel.class);

		EditText et = view.findViewById(R.id.et_deeplink);
		et.addTextChangedListener(new DeepLinkWatcher(this));
		return view;
	}

}
