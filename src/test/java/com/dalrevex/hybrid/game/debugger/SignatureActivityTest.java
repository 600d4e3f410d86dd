/*
 * Checks that the signature screen shows the package name, APK path and a digest for an app picked
 * from a list, and that it copies that digest to the clipboard. The test registers a fake package
 * with one signature in Robolectric's package manager and opens the picker bottom sheet. It waits
 * for the list to fill, lays the list out so rows get view holders, clicks the matching row, and
 * then reads the screen's labels and the clipboard.
 */
package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest {

    @Test
    public void showsSignatureOfPickedAppAndCopiesIt() throws Exception {
        SignatureActivity activity = Robolectric.setupActivity(SignatureActivity.class);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.game";
        info.applicationInfo.sourceDir = "/data/app/com.example.game/base.apk";
        // A single signature of three bytes; the expected digest text further down belongs to this
        // signature.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(activity.getPackageManager()).installPackage(info);

        activity.findViewById(R.id.btn_pick_app).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so this loop sleeps 10 ms and drains the main looper up
        // to 500 times, about five seconds, and stops early once the adapter reports any item.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Measuring and laying the list out in a very tall frame makes RecyclerView bind rows, so
        // findViewHolderForAdapterPosition has holders to return below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        RecyclerView.ViewHolder row = null;
        // Scans the rows for the one showing the fake package name; if no row matches, row stays
        // null and the click below throws.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if ("com.example.game".equals(((TextView) holder.itemView.findViewById(R.id.name)).getText().toString())) {
                row = holder;
            }
        }
        row.itemView.performClick();

        assertEquals("com.example.game", ((TextView) activity.findViewById(R.id.tv_package)).getText().toString());
        assertEquals("/data/app/com.example.game/base.apk", ((TextView) activity.findViewById(R.id.tv_path)).getText().toString());
        // The screen shows the digest as 32 colon-separated upper-case hex pairs, and the copy
        // button must put that same text on the clipboard.
        String sha256 = "03:90:58:C6:F2:C0:CB:49:2C:53:3B:0A:4D:14:EF:77:CC:0F:78:AB:CC:CE:D5:28:7D:84:A1:A2:01:1C:FB:81";
        assertEquals(sha256, ((TextView) activity.findViewById(R.id.tv_sha256)).getText().toString());
        activity.findViewById(R.id.btn_copy_sha256).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sha256, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
