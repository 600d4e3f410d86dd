package app.config;

import android.util.Log;

import app.install.SharedHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug-core config: where the cores are downloaded from and which exist.
 */
public class DebugCoreConfig {
    public String baseUrl;
    public List<DebugCoreItem> items = new ArrayList<>();

    /**
     * An empty config for text that is not a config.
     */
    public static DebugCoreConfig parse(String json) {
        try {
            DebugCoreConfig config = SharedHolder.shared.fromJson(json, DebugCoreConfig.class);
            if (config != null) {
                if (config.items == null) {
                    config.items = new ArrayList<>();
                }
                return config;
            }
        } catch (RuntimeException e) {
            Log.e("DebugCoreConfig", "bad config", e);
        }
        return new DebugCoreConfig();
    }
}
