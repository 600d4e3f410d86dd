/*
 * Creates a StringBuilder that already holds the given starting text.
 */
package app.common.lang.text;

public class StringBuilderUtils {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
