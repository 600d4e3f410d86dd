/*
 * Checks that the PermissionRequester singleton hands out consecutive request codes and routes a
 * permission result only to the matching PendingRequest, just once, turning int grant results into
 * booleans.
 */
package app.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PermissionRequesterTest {

    @Test
    public void routesResultToItsRequestOnce() {
        PermissionRequester requester = PermissionRequester.InstanceHolder.INSTANCE;
        final List<Object[]> results = new ArrayList<>();
        int code = requester.registerRequest(new PermissionRequester.PendingRequest(
                (permissions, grantStates, allGranted) -> results.add(new Object[] {permissions, grantStates, allGranted})));
        int other = requester.registerRequest(new PermissionRequester.PendingRequest(
                (permissions, grantStates, allGranted) -> results.add(null)));
        // Each registration takes the next code, so the two requests get adjacent codes.
        assertEquals(code + 1, other);

        // -1 is PackageManager.PERMISSION_DENIED, so the callback gets false for CAMERA and
        // allGranted false.
        assertTrue(requester.handlePermissionResult(code, new String[] {"android.permission.CAMERA"}, new int[] {-1}));
        assertEquals(1, results.size());
        assertArrayEquals(new String[] {"android.permission.CAMERA"}, (String[]) results.get(0)[0]);
        assertArrayEquals(new boolean[] {false}, (boolean[]) results.get(0)[1]);
        assertEquals(false, results.get(0)[2]);
        // a code is used once; an unknown one is refused
        assertFalse(requester.handlePermissionResult(code, new String[0], new int[0]));
        assertFalse(requester.handlePermissionResult(1, new String[0], new int[0]));
        // Neither refused call reached a callback.
        assertEquals(1, results.size());
    }
}
