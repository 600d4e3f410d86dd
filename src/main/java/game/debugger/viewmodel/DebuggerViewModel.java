package game.debugger.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * What the launch-test screen's fields hold, shared by the screen and its two pages.
 */
public class DebuggerViewModel extends AndroidViewModel {
    public String packageName;
    public String pagePath;
    public String deepLink;
    /**
     * Whether the page shown has what a launch needs.
     */
    public final MutableLiveData<Boolean> validLiveData = new MutableLiveData<>();

    public DebuggerViewModel(@NonNull Application application) {
        super(application);
    }
}
