/*
 * Runs ShellCommandTask with real sh commands and checks what StateCallback.onResult receives.
 * Only output that is exactly the word success, here written to stderr, yields true. A capitalised
 * Success followed by more output yields false, and so does a failure line.
 */
package app.install;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellCommandTaskTest {

    private Boolean run(String... commands) throws Exception {
        final List<Boolean> results = new ArrayList<>();
        new ShellCommandTask(new StateCallback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onResult(boolean state) {
                results.add(state);
            }
        }, commands).execute();
        // Idles the main looper for up to 500 rounds of 10 ms in case the result is posted there;
        // if nothing arrives, results.get(0) throws.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.get(0);
    }

    @Test
    public void onlyExactSuccessCounts() throws Exception {
        assertEquals(true, run("sh", "-c", "echo success >&2"));
        assertEquals(false, run("sh", "-c", "echo Success; echo done"));
        assertEquals(false, run("sh", "-c", "echo Failure [DELETE_FAILED]"));
    }
}
