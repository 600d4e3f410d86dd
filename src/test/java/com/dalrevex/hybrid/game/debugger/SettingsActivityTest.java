/*
 * Drives the settings screen under Robolectric. enterServer opens the server bottom sheet, types
 * an address and confirms it, and the test checks both the label and the value AppUtils stores.
 * Confirming an empty entry must bring back the "Not set" label. Two switches set on one screen
 * must still be checked on a screen built after the first is fully destroyed.
 */
package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Clicks the server row and takes the newest dialog as the sheet that row opened, then fills
     * and confirms it. Idling the main looper runs posted dismiss work, so the sheet is closed by
     * the time it is checked.
     */
    private void enterServer(SettingsActivity activity, String server) {
        activity.findViewById(R.id.rl_server).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_server)).setText(server);
        sheet.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void serverEnteredThenClearedAndSwitchesKept() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        TextView server = activity.findViewById(R.id.tv_server);
        assertEquals("Not set", server.getText().toString());

        enterServer(activity, "127.0.0.1:12306");
        assertEquals("127.0.0.1:12306", server.getText().toString());
        assertEquals("127.0.0.1:12306", AppUtils.getServer(activity));
        // An empty entry clears the stored server, so the label falls back to the placeholder
        // text.
        enterServer(activity, "");
        assertEquals("Not set", server.getText().toString());

        ((Switch) activity.findViewById(R.id.sw_wait_devtools)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sw_enable_rpk_update)).setChecked(true);
        // The first screen is taken through pause, stop and destroy before a new one is built, so
        // the new screen's switches must come from saved state and cannot reuse the old views.
        controller.pause().stop().destroy();
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.sw_wait_devtools)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sw_enable_rpk_update)).isChecked());
    }
}
