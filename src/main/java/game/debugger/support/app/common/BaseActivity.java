/*
 * Sets up each screen in a fixed order when created. It registers the activity with AppManager,
 * sets the subclass's layout, and installs the toolbar as the action bar with up navigation. It
 * then sets the title and calls initViews and addContentFragment, which do nothing unless
 * overridden. onDestroy unregisters the activity.
 */
package game.debugger.support.app.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalrevex.hybrid.game.debugger.AppManager;
import com.dalrevex.hybrid.game.debugger.R;

/**
 * A screen with a toolbar that navigates up: the layout, title, views and content fragment come
 * from the subclass.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutResId();

    public abstract int getTitleResId();

    public void initViews() {
    }

    public void addContentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.add(this);
        setContentView(getLayoutResId());
        // The subclass layout must contain a view with id toolbar; the up arrow set next depends
        // on the action bar installed from it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getTitleResId());
        // Views are ready before the fragment is added, so a subclass may use them in
        // addContentFragment.
        initViews();
        addContentFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppManager.remove(this);
    }
}
