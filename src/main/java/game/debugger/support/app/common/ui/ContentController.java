package game.debugger.support.app.common.ui;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import game.debugger.ui.GameFragment;
import game.vendor.VendorConfigs;

import java.util.Arrays;
import java.util.List;

/**
 * Puts the game screen of the device's brand into the main screen's container and keeps the
 * runtime mode.
 */
public class ContentController {
    public enum Mode {
        MODE_APP
    }

    public final AppCompatActivity activity;
    public final Context context;
    public final int containerId;
    public final List<Mode> modes = Arrays.asList(Mode.values());
    public Mode mode;
    public GameFragment curFragment;

    public ContentController(AppCompatActivity activity, int containerId) {
        this.activity = activity;
        this.context = activity;
        this.containerId = containerId;
    }

    public void setMode(Mode mode) {
        if (mode == this.mode && curFragment != null) {
            return;
        }
        this.mode = mode;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("runtime_mode", mode.ordinal()).apply();
        curFragment = VendorConfigs.isHonorDevice() ? new game.debug.HonorGameFragment()
                : VendorConfigs.isOppoFamily() ? new oppo.OppoGameFragment()
                : VendorConfigs.isVivoDevice() ? new vivo.VivoGameFragment()
                : VendorConfigs.isXiaomiDevice() ? new xiaomi.XiaomiGameFragment()
                : new GameFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, curFragment).commit();
    }

    /**
     * An intent that reaches the running screen goes to the game screen; the one the screen was
     * started with is read by the game screen as its view is made.
     */
    public void handleIntent(Intent intent) {
        if (curFragment != null && curFragment.getView() != null) {
            curFragment.handleLaunchIntent(intent);
        }
    }
}
