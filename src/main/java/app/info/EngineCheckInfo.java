/*
 * Parses a JSON response into a result code and a minimum engine version. Returns null when the
 * response is empty, malformed or has no code.
 */
package app.info;

import android.text.TextUtils;

import app.install.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineCheckInfo {
    private static final String TAG = "EngineCheckInfo";
    public int minEngineVersion;
    public int code;

    /**
     * Example: {"code":0} yields code 0 and minEngineVersion 0, while a code that cannot be read
     * as an int makes getInt throw, so the result is null.
     */
    public static EngineCheckInfo parse(String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        EngineCheckInfo mVersionInfo = new EngineCheckInfo();
        try {
            JSONObject root = new JSONObject(result);
            if (!root.has("code")) {
                return null;
            }
            mVersionInfo.code = root.getInt("code");
            if (!root.has("data")) {
                return mVersionInfo;
            }
            JSONObject dataJson = root.getJSONObject("data");
            // A missing or non-numeric minEngineVersion falls back to 0.
            mVersionInfo.minEngineVersion = dataJson.optInt("minEngineVersion", 0);
            return mVersionInfo;
        } catch (JSONException e) {
            DebugLog.logException(TAG, "Fail to parse com.dalrevex.hybrid.game.debugger.bean.EngineCheckInfo info", e);
        }
        return null;
    }

    @Override
    public String toString() {
        return "EngineCheckInfo{" +
                "minEngineVersion=" + minEngineVersion +
                ", code=" + code +
                '}';
    }
}
