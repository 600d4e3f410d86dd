/*
 * Starts a game for debugging by opening a URI that carries the package as a query parameter, sent
 * through the vendor launch action; the server and extra bundle are not passed on.
 */
package com.dalrevex.hybrid.game.debugger.vendor.oppo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.fragment.GameFragment;
import com.dalrevex.hybrid.game.debugger.vendor.VendorConfigs;

public class GameFragmentOppo extends GameFragment {


    private static final String TAG = "GameFragmentOppo";

    // 启动游戏所用的URI前缀
    protected static final String UNION_LAUNCH_PREFIX = "gameinstant://launch";

    @Override
    protected boolean debugPackage(String pkg, String server, boolean showHint, Bundle extra) {
        Log.d(TAG, "debugPackage: " + pkg + ", " + server);
        Uri data = Uri.parse(UNION_LAUNCH_PREFIX)
                .buildUpon()
                .appendQueryParameter("pkg", pkg)
                .build();
        Intent intent = new Intent(VendorConfigs.getLaunchAction(),data);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Backdoor app not installed", e);
        }
        // Returns false when no activity handles this action and URI.
        return false;
    }
}
