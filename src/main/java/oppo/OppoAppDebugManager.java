/*
 * Binds to a platform debug service through a fixed intent action, and widens the candidate
 * platform list with one fixed host package. connectDebugService reads the selected platform
 * package, reports error 1 through the callback when it is empty, then binds with BIND_AUTO_CREATE
 * using the inherited serviceConnection. A successful bind sets the shared state field to 1; a
 * refused bind calls disconnectService instead. getPlatformPackages adds the host only when the
 * package manager resolves the service action inside it.
 */
package oppo;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import game.debugger.ui.BaseFragment;
import app.install.DebugLog;

import java.util.List;

public class OppoAppDebugManager extends AppDebugManager {

    private static final String TAG = "AppDebugManagerOppo";
    private static final String OPPO_DEBUG_SERVICE_ACTION = "com.nearme.instant.platform" + ".action.UNION_BIND_DEBUG_SERVICE";
    private static final String OPPO_PLATFORM = "com.nearme.instant.platform";

    public OppoAppDebugManager(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public void connectDebugService() {
        String targetPackage = AppUtils.getPlatformPackage(context);
        DebugLog.logDebug(TAG, "绑定目标包名: " + targetPackage);

        if (TextUtils.isEmpty(targetPackage) && null != callback) {
            DebugLog.logError(TAG, "未选择平台包名");
            ((BaseFragment.DebugCallback) callback).onError(1);
            return;
        }

        Intent intent = new Intent(OPPO_DEBUG_SERVICE_ACTION);
        intent.setPackage(targetPackage);
        DebugLog.logDebug(TAG, "绑定Intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));

        try {
            DebugLog.logDebug(TAG, "尝试绑定服务...");
            // bindService returns false when no matching service is found or it cannot be bound;
            // what happens after a successful request arrives through serviceConnection, not here.
            boolean bindResult = context.bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
            DebugLog.logDebug(TAG, "绑定结果: " + (bindResult ? "成功" : "失败"));

            if (bindResult) {
                state = 1;
                DebugLog.logDebug(TAG, "状态更新: STATE_CONNECTING");
            } else {
                disconnectService();
                DebugLog.logError(TAG, "服务绑定失败");
            }
        } catch (SecurityException e) {
            // A SecurityException is only logged, leaving state unchanged and sending nothing to
            // the callback.
            DebugLog.logException(TAG, "权限异常: " + e.getMessage(), e);
        }
    }

    //获取拥有调试服务的包名列表
    @Override
    public List<String> getPlatformPackages() {
        List<String> candidates = super.getPlatformPackages();
        PackageManager pm = context.getPackageManager();

        //查询OPPO平台是否存在调试服务
        String host = OPPO_PLATFORM;
        Intent intent = new Intent(OPPO_DEBUG_SERVICE_ACTION);
        intent.setPackage(host);
        // Flags 0 resolves with no extra matching options; a null result means the host package
        // has no service for OPPO_DEBUG_SERVICE_ACTION, so the list stays as the superclass built
        // it.
        ResolveInfo info = pm.resolveService(intent, 0);
        if (info != null) {
            candidates.add(host);
            DebugLog.logInfo(TAG, "Added OPPO platform: " + host + ", service info: " + info);
        } else {
            DebugLog.logWarning(TAG, "OPPO service not found: " + host);
        }
        return candidates;
    }
}
