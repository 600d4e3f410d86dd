/*
 * Extends the shared debug manager for one vendor whose bind action is derived from a package name
 * plus a fixed suffix. getPlatformPackages adds a hard-coded platform package when it exports a
 * service for that action. bindService binds to the package stored in preferences and logs each
 * step along the way.
 */
package com.dalrevex.hybrid.game.debugger.vendor.oppo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.dalrevex.hybrid.game.debugger.debug.AppDebugManager;
import com.dalrevex.hybrid.game.debugger.utils.LogUtils;
import com.dalrevex.hybrid.game.debugger.utils.PreferenceUtils;

import java.util.List;

public class AppDebugManagerOppo extends AppDebugManager {
    private static final String TAG = "AppDebugManagerOppo";

    /**
     * Appended to a package name p, this gives the action p + ".action.UNION_BIND_DEBUG_SERVICE".
     */
    protected static final String ACTION_UNION_BIND_DEBUG_SERVICE_POSTFIX =
            ".action.UNION_BIND_DEBUG_SERVICE";

    public AppDebugManagerOppo(Context context) {
        super(context);
    }

    @Override
    public List<String> getPlatformPackages() {
        List<String> packages = super.getPlatformPackages();
        PackageManager pm = mContext.getPackageManager();

        String pkg = "com.nearme.instant.platform";
        Intent service = new Intent(pkg + ACTION_UNION_BIND_DEBUG_SERVICE_POSTFIX);
        service.setPackage(pkg);
        // A null result means the package is missing or has no service for the action; it is then
        // logged as a warning and left off the list.
        ResolveInfo info = pm.resolveService(service, 0);
        if (info != null) {
            packages.add(pkg);
            LogUtils.i(TAG, "Added OPPO platform: " + pkg + ", service info: " + info);
        } else {
            LogUtils.w(TAG, "OPPO service not found: " + pkg);
        }

        return packages;
    }

    @Override
    protected void bindService() {
        String platformPkg = PreferenceUtils.getPlatformPackage(mContext);
        LogUtils.d(TAG, "绑定目标包名: " + platformPkg);

        // With no stored package and a listener set, error code 1 is reported and nothing is
        // bound.
        if (TextUtils.isEmpty(platformPkg) && mListener != null) {
            LogUtils.e(TAG, "未选择平台包名");
            mListener.onError(1);
            return;
        }

        String oppoPkg = "com.nearme.instant.platform";
        // The action always comes from the hard-coded package, while setPackage targets the stored
        // selection, so the selected package must answer this same action.
        Intent intent = new Intent(oppoPkg + ACTION_UNION_BIND_DEBUG_SERVICE_POSTFIX);
        intent.setPackage(platformPkg);
        // URI_INTENT_SCHEME renders the whole intent, action and target package included, as one
        // loggable string.
        LogUtils.d(TAG, "绑定Intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));

        try {
            LogUtils.d(TAG, "尝试绑定服务...");
            boolean succeeded = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            LogUtils.d(TAG, "绑定结果: " + (succeeded ? "成功" : "失败"));
            // mState is set only when the bind is accepted, and the log names this state
            // STATE_CONNECTING; the connection itself arrives later through mConnection.
            if (succeeded) {
                mState = 1;
                LogUtils.d(TAG, "状态更新: STATE_CONNECTING");
            } else {
                showFailHint();
                LogUtils.e(TAG, "服务绑定失败");
            }
        } catch (SecurityException e) {
            LogUtils.e(TAG, "权限异常: " + e.getMessage(), e);
        }
    }
}
