/*
 * Matches permission results to callbacks by request code. registerRequest stores a PendingRequest
 * under a fresh code, which the caller then uses for its permission request.
 * handlePermissionResult later removes that entry and records each grant. It then calls the
 * callback once with every recorded permission and whether all of them were granted. A code that
 * is unknown or already handled returns false.
 */
package app.install;

import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Permission request helper.
 */
public class PermissionRequester {

    @FunctionalInterface
    public interface PermissionCallback {
        void onPermissionsResult(String[] permissions, boolean[] grantStates, boolean allGranted);
    }

    public static class PendingRequest {
        public final Map<String, Boolean> results;

        public final PermissionCallback callback;

        public PendingRequest(PermissionCallback callback) {
            this.results = new HashMap<String, Boolean>();
            this.callback = callback;
        }
    }

    public final Map<Integer, PendingRequest> pendingRequests;

    /**
     * Codes are pre-incremented, so the first one handed out is 11449.
     */
    public int requestCounter = 11448;

    public static class InstanceHolder {
        public static final PermissionRequester INSTANCE = new PermissionRequester();
    }

    public PermissionRequester() {
        this.pendingRequests = new HashMap<Integer, PendingRequest>();
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Because the entry is removed first, a repeated result for the same code finds nothing
        // and returns false.
        PendingRequest request = unregisterRequest(requestCode);
        if (request == null) {
            return false;
        }

        // permissions must be at least as long as grantResults; any permissions beyond
        // grantResults.length are ignored.
        for (int i = 0; i < grantResults.length; i++) {
            // A permission listed twice keeps its last result.
            request.results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        int count = request.results.size();
        String[] keys = new String[count];
        Boolean[] objects = new Boolean[count];
        boolean[] permissionGranted = new boolean[count];

        // Keys come back in HashMap order, not in the order the permissions were requested.
        request.results.keySet().toArray(keys);
        request.results.values().toArray(objects);

        // Check permissions firstly.
        boolean allGranted = true;
        // With no recorded results, count is zero and allGranted stays true.
        for (int i = 0; i < count; i++) {
            permissionGranted[i] = objects[i] != null && objects[i].booleanValue();
            allGranted = allGranted && permissionGranted[i];
        }

        request.callback.onPermissionsResult(keys, permissionGranted, allGranted);

        return true;
    }

    public final synchronized int registerRequest(PendingRequest request) {
        int requestCode = ++this.requestCounter;
        this.pendingRequests.put(requestCode, request);
        return this.requestCounter;
    }

    public final synchronized PendingRequest unregisterRequest(int requestCode) {
        return pendingRequests.remove(requestCode);
    }
}
