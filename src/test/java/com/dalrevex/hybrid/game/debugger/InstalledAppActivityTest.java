/*
 * Installs three packages whose labels differ in case and checks that InstalledAppActivity lists
 * them sorted by label regardless of case, so "apple" comes before "Mango" and "Zebra".
 */
package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppActivityTest {

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsInstalledAppsByName() throws Exception {
        install("com.example.zebra", "Zebra");
        install("com.example.apple", "apple");
        install("com.example.mango", "Mango");
        InstalledAppActivity activity = Robolectric.setupActivity(InstalledAppActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // The list fills asynchronously; this waits up to about five seconds for the adapter to
        // hold any item.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((InstalledAppActivity.AppInfo) list.getAdapter().getItem(i)).getLabel();
            // Other packages known to the package manager may be listed too, so only the three
            // installed here are collected, in list order.
            if (name.equals("apple") || name.equals("Mango") || name.equals("Zebra")) {
                names.append(name).append(' ');
            }
        }
        assertEquals("apple Mango Zebra ", names.toString());
    }
}
