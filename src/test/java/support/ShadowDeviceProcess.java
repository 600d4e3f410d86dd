package support;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Gives the app the pid of the device process that StubServers starts, so that
 * /proc/<pid>/cmdline names the app's package as it does on a device.
 */
@Implements(Process.class)
public class ShadowDeviceProcess extends ShadowProcess {
    @Implementation
    protected static int myPid() {
        return Integer.getInteger("device.pid", 0);
    }
}
