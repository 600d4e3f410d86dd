/*
 * Extends the shared debug manager for one vendor's game platform. getPlatformPackages adds a
 * hard-coded platform package to the selectable list only when that package exports a service for
 * the bind action. bindService then binds to whichever package was stored in preferences, using
 * the same action and the inherited connection and listener.
 */
package com.dalrevex.hybrid.game.debugger.vendor.honor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.debug.AppDebugManager;
import com.dalrevex.hybrid.game.debugger.utils.PreferenceUtils;

import java.util.List;

public class AppDebugManagerHonor extends AppDebugManager {

    private static final String TAG = "AppDebugManager";

    public static final String RPKS_FILE_SUFFIX = ".rpks";
    public static final String RPK_FILE_SUFFIX = ".rpk";
    public static final String ZIP_FILE_SUFFIX = ".zip";
    public static final String CPK_FILE_SUFFIX = ".cpk";

    /**
     * The same action is used to probe for the service and to bind it, so a package enters the
     * list only if it declares a service for the exact action that is later bound.
     */
    protected static final String ACTION_UNION_BIND_DEBUG_SERVICE =
            "org.hapjs.intent.action.UNION_BIND_DEBUG_SERVICE";


    public AppDebugManagerHonor(Context context) {
        super(context);
    }

    @Override
    public List<String> getPlatformPackages() {
        List<String> packages = super.getPlatformPackages();

        PackageManager pm = mContext.getPackageManager();
        Intent service = new Intent(ACTION_UNION_BIND_DEBUG_SERVICE);
        service.setPackage("com.hihonor.quickgame");
        // resolveService returns null when the package is absent or exports no service for the
        // action, so an uninstalled platform is simply left out.
        ResolveInfo info = pm.resolveService(service, 0);
        if (info != null) {
            packages.add("com.hihonor.quickgame");
        }
        return packages;
    }

    @Override
    protected void bindService() {
        String platformPkg = PreferenceUtils.getPlatformPackage(mContext);
        // An empty stored package means no platform was chosen; when a listener is set, it gets
        // error code 1 and no bind is attempted.
        if (TextUtils.isEmpty(platformPkg) && mListener != null) {
            mListener.onError(1);
            return;
        }

        Intent service = new Intent(ACTION_UNION_BIND_DEBUG_SERVICE);
        service.setPackage(platformPkg);
        try {
            // BIND_AUTO_CREATE starts the service if needed, and a true result only means the bind
            // was accepted; the actual connection arrives later through mConnection.
            boolean succeeded = mContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE);
            if (succeeded) {
                mState = 1;
            } else {
                showFailHint();
                Log.e(TAG, "Fail to bind debug service");
            }
        } catch (SecurityException e) {
            showFailHint();
            Log.e(TAG, "Fail to bind debug service", e);
        }

    }
}
