/*
 * Holds one process-wide Gson instance for shared JSON conversion.
 */
package app.install;

import com.google.gson.Gson;

public class SharedHolder {
    public static Gson shared = new Gson();
}
