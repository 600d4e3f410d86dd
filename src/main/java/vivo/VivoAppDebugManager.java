/*
 * Binds to a platform debug service identified by VIVO_DEBUG_SERVICE_ACTION inside the package
 * chosen through AppUtils.getPlatformPackage. An empty selection with a callback present reports
 * error 1 and stops; otherwise the intent is bound with BIND_AUTO_CREATE through the inherited
 * serviceConnection. A bind that returns true sets the shared state to 1, a false result calls
 * disconnectService, and a SecurityException is only logged.
 */
package vivo;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import game.debugger.ui.BaseFragment;

public class VivoAppDebugManager extends AppDebugManager {
    private static final String TAG = "AppDebugManagerVivo";
    private static final String VIVO_DEBUG_SERVICE_ACTION = "com.vivo.hybrid.game.intent.action.BIND_DEBUG_SERVICE";

    public VivoAppDebugManager(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public void connectDebugService() {
        String targetPackage = AppUtils.getPlatformPackage(context);

        if (TextUtils.isEmpty(targetPackage)) {
            if (null != callback) {
                ((BaseFragment.DebugCallback) callback).onError(1);
                return;
            }
        }

        Intent intent = new Intent(VIVO_DEBUG_SERVICE_ACTION);
        intent.setPackage(targetPackage);
        // Binding results after this call reach serviceConnection rather than this method.
        try {
            boolean bindResult = context.bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
            if (bindResult) {
                state = 1;
            } else {
                disconnectService();
                Log.e(TAG, "Fail to bind debug service");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Fail to bind debug service", e);
        }
    }
}
