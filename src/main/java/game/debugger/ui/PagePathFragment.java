/*
 * Shows a package-name field and a page-path field and gives each its own watcher. Both watchers
 * write into the activity-scoped DebuggerViewModel held in the viewModel field. Because the view
 * model comes from the activity's store, the hosting screen and the watchers share one instance.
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

public class PagePathFragment extends Fragment {

	public DebuggerViewModel viewModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_page_path, container, false);

		// The factory is backed by the application instance, so the view model gets the
		// application context and not the activity.
		ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(GameDebuggerApplication.getInstance());
		// Uses the activity's store, so the screen reads what is typed here.
		ViewModelProvider provider = new ViewModelProvider(requireActivity().getViewModelStore(), factory);
		// Must be set before the watchers are attached, because both of them read it on each edit.
		viewModel = provider.get(DebuggerViewModel.class);

		EditText nameText = rootView.findViewById(R.id.et_pkg);
		EditText pathText = rootView.findViewById(R.id.et_path);
		nameText.addTextChangedListener(new PackageNameWatcher(this));
		pathText.addTextChangedListener(new PathWatcher(this));
		return rootView;
	}
}
