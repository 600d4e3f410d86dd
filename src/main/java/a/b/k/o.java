package a.b.k;

import java.io.Closeable;

/**
 * The app's static helpers.
 */
public class o {

    /**
     * Closes c, ignoring null and any error.
     */
    public static void a(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
