/*
 * Serializable record of a subpackage's name, src and resource strings, set once by the
 * constructor and rendered as a JSON object by toString.
 */
package model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief app包对应分包位置信息
 */
public class SubpackageInfo implements Serializable {
    public String name;
    public String src;
    public String resource;

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        // A null field leaves its key out, since org.json's put with a null value removes the key;
        // a JSONException is only logged, so the keys already put are still returned.
        try {
            object.put("name", this.name);
            object.put("src", this.src);
            object.put("resource", this.resource);
        } catch (JSONException e) {
            Log.e("SubpackageInfo","failed to toJson", e);
        }
        return object.toString();
    }

    public SubpackageInfo(String name, String src, String resource) {
        this.name = name;
        this.src = src;
        this.resource = resource;
    }
}
