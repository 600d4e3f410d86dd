/*
 * Holds fixed remote addresses that the debugger uses for documentation, feedback, downloadable
 * configuration files and an update check. The values are plain compile-time constants, and they
 * are inlined into any class that reads them.
 */
package com.dalrevex.hybrid.game.debugger.debug;

public class DebugServerConstants {

    public static final String DOWNLOAD_PLATFORM_URL = "https://docs.example/documents/#/download/engine";
    public static final String PLATFORM_MANUAL_URL = "https://docs.example/documents/#/api/service/tools";
    public static final String PLATFORM_FEEDBACK_URL = "https://github.com/example-minigame/issues";

    public static final String SERVER_DEBUG_CORE_CONFIG_URL = "https://static.example/quickapp/quickapptool/release/debugcore/debug_core.json";
    public static final String SERVER_PLATFORM_CONFIG_URL = "https://static.example/quickapp/quickapptool/release/platform/quickapp_platform.json";
    public static final String SERVER_DEBUGGER_CONFIG_URL = "https://static.example/quickapp/quickapptool/release/com.vivo.hybrid.game.debugger/quickapp_debugger.json";
    /**
     * Unlike the config addresses above, this one ends with an underscore and not with a file
     * name, so on its own it points to no complete file.
     */
    public static final String SERVER_DEBUGGER_URL = "https://static.example/quickapp/quickapptool/release/com.vivo.hybrid.game.debugger/quickapp_debugger_";

    public static final String GAME_DEBUGGER_UPDATE = "https://api.example/api/gameTool/getDebuggerNewestVersion";
}
