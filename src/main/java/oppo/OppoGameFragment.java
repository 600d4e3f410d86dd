package oppo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import game.debugger.ui.GameFragment;
import game.vendor.VendorConfigs;

public class OppoGameFragment extends GameFragment {
    private static final String TAG = "GameFragmentOppo";

    @Override
    public boolean startDebugging(String targetPackage, String server, boolean waitForDebugger, Bundle pathParams) {
        Log.d(TAG, "debugPackage: " + targetPackage + ", " + server);

        Uri uri = Uri.parse("gameinstant://launch").buildUpon()
                .appendQueryParameter("pkg", targetPackage)
                .build();

        Intent intent = new Intent(VendorConfigs.getLaunchAction(), uri);
        try {
            launchIntent(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Backdoor app not installed", e);
        }
        return false;
    }
}
