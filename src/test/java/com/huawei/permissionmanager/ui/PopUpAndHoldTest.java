/*
 * Exercises PermissionSettingPopUpWindow and HoldService. The pop-up window is opened with a
 * package, an event type, a uid and a phone number, and popUp builds it from those extras.
 * HoldService's binder keeps its caller waiting while a HoldDialog window waits for the user. hold
 * writes the uid, permission type and number into a Parcel and transacts from its own thread,
 * since the call returns only once the dialog is answered. Results are read from cfg, from
 * ActivityManager's force-stop record and from the window manager's view list.
 */
package com.huawei.permissionmanager.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.permission.HoldService;
import com.huawei.permissionmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopUpAndHoldTest extends AppTest {

    private PermissionSettingPopUpWindow popUp(int uid, String pkgName, int eventType) {
        Intent intent = new Intent(app, PermissionSettingPopUpWindow.class).putExtra("packageName", pkgName)
                .putExtra("eventType", eventType).putExtra("appUid", uid).putExtra("telNumber", "5550100");
        return Robolectric.buildActivity(PermissionSettingPopUpWindow.class, intent).setup().get();
    }

    @Test
    public void smsPopUpStoresPermitAndForbidForBothBackgroundCodes() {
        // Rejecting an SMS (32) pop-up stores both 32 and 64 and finishes the activity; permitting
        // a call (64) pop-up clears both back to 0.
        PermissionSettingPopUpWindow activity = popUp(DIALER, "com.example.dialer", 32);
        assertEquals("Dialer wants to send an SMS to 5550100 in the background.",
                ((TextView) activity.findViewById(R.id.app_label)).getText().toString());
        activity.findViewById(R.id.rejectButton).performClick();
        assertEquals(32 | 64, cfg(DIALER));
        assertTrue(activity.isFinishing());

        popUp(DIALER, "com.example.dialer", 64).findViewById(R.id.permitButton).performClick();
        assertEquals(0, cfg(DIALER));
    }

    @Test
    public void cameraPopUpCountsDownAndStoresOnlyARememberedChoice() throws Exception {
        PermissionSettingPopUpWindow activity = popUp(CHAT, "com.example.chat", 1024);
        assertEquals("Chat wants to use the camera.",
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
        Button permit = activity.findViewById(R.id.permitButton);
        // The countdown text appears later, so the test waits for the "Permit(" prefix and then
        // expects Permit(19).
        await(() -> permit.getText().toString().startsWith("Permit("));
        assertEquals("Permit(19)", permit.getText().toString());

        // Rejecting without the remember option force-stops the package but stores nothing, so cfg
        // stays -1. Clicking remember_choice_text first makes the reject store 1024.
        activity.findViewById(R.id.rejectButton).performClick();
        assertEquals(-1, cfg(CHAT));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.chat"));

        PermissionSettingPopUpWindow remembered = popUp(CHAT, "com.example.chat", 1024);
        remembered.findViewById(R.id.remember_choice_text).performClick();
        remembered.findViewById(R.id.rejectButton).performClick();
        assertEquals(1024, cfg(CHAT));
    }

    /** Sends the platform's hold request from a background thread; returns the running thread. */
    private Thread hold(IBinder binder, int uid, int permissionType) {
        Thread platform = new Thread(() -> {
            // The Parcel is written as an int uid, an int permission type and a string number, in
            // that order, and must be read back in the same order.
            Parcel data = Parcel.obtain();
            data.writeInt(uid);
            data.writeInt(permissionType);
            data.writeString("5550100");
            try {
                // transact waits until the dialog is answered, so it runs off the test thread.
                // Checked exceptions are rethrown as RuntimeException because a Runnable cannot
                // throw them.
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        platform.start();
        return platform;
    }

    @Test
    public void holdDialogShowsTheRequestAndPermitStoresAndReleasesIt() throws Exception {
        HoldService service = Robolectric.buildService(HoldService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, HoldService.class));
        // The dialog is added as a window, so the shadow window manager's view list shows when it
        // appears and when it is removed.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // Both background bits are set first, so permitting must clear them to 0.
        db.setAppOperation(DIALER, "com.example.dialer", 32 | 64, 2);

        Thread platform = hold(binder, DIALER, 64);
        await(() -> !windows.getViews().isEmpty());
        HoldDialog dialog = (HoldDialog) windows.getViews().get(0);
        assertEquals("Dialer wants to call 5550100 in the background.",
                ((TextView) dialog.findViewById(R.id.tv_hold_dialog_warning_message)).getText().toString());
        // The platform thread stays blocked while the dialog shows; permit must release it within
        // the 5-second join.
        assertTrue(platform.isAlive());

        dialog.findViewById(R.id.btn_permit).performClick();
        platform.join(5000);
        assertFalse(platform.isAlive());
        assertEquals(0, cfg(DIALER));
        assertTrue(windows.getViews().isEmpty());

        // Hold-dialog cfg 2 is the value SettingActivityTest stores when the hold switch is turned
        // off; a request then returns at once and no window is added.
        db.setHoldDialogCfg(2);
        Thread off = hold(binder, DIALER, 128);
        off.join(5000);
        assertFalse(off.isAlive());
        assertTrue(windows.getViews().isEmpty());
    }
}
