/*
 * Keeps all of AppDebugManager's behavior, only passing the context to the base constructor.
 */
package com.dalrevex.hybrid.game.debugger.vendor.xiaomi;

import android.content.Context;

import com.dalrevex.hybrid.game.debugger.debug.AppDebugManager;

public class AppDebugManagerXiaomi extends AppDebugManager {
    public AppDebugManagerXiaomi(Context context) {
        super(context);
    }
}
