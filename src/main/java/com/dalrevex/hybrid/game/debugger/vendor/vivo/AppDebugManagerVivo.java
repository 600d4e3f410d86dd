/*
 * Binds to the debug service of the platform package saved in preferences, using an explicit
 * intent with the vivo bind action. The base class supplies the context, listener, connection and
 * state that this override reads and writes.
 */
package com.dalrevex.hybrid.game.debugger.vendor.vivo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.debug.AppDebugManager;
import com.dalrevex.hybrid.game.debugger.utils.PreferenceUtils;

public class AppDebugManagerVivo extends AppDebugManager {
    private static final String TAG = "AppDebugManagerVivo";

    protected static final String ACTION_UNION_BIND_DEBUG_SERVICE =
            "com.vivo.hybrid.game.intent.action.BIND_DEBUG_SERVICE";


    public AppDebugManagerVivo(Context context) {
        super(context);
    }

    @Override
    protected void bindService() {
        String unionPackage = PreferenceUtils.getPlatformPackage(mContext);
        // When a listener is set, an empty platform package is reported as error code 1 and no
        // bind is attempted.
        if (TextUtils.isEmpty(unionPackage) && mListener != null) {
            mListener.onError(1);
            return;
        }
        Intent intent = new Intent(ACTION_UNION_BIND_DEBUG_SERVICE);
        intent.setPackage(unionPackage);
        try {
            boolean success = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            if (success) {
                // State 1 means the bind request was accepted; connection callbacks arrive later
                // through mConnection.
                mState = 1;
            } else {
                showFailHint();
                Log.e(TAG, "Fail to bind debug service");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Fail to bind debug service", e);
        }
    }
}
