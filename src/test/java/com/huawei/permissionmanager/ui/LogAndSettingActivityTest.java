/*
 * Covers two screens. LogActivity lists the permission-use records written by
 * Device.logPermissionUse. SettingActivity has switches that store the hold-dialog and
 * notification settings in the db. The log fills in asynchronously, so the tests use await on the
 * list count or on the empty text before asserting. A menu item clears the records, but only after
 * a confirmation dialog. An APP_LIST_DATA_ALREADY broadcast reloads a log that was first shown
 * empty.
 */
package com.huawei.permissionmanager.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.device.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogAndSettingActivityTest extends AppTest {

    @Test
    public void logShowsRecordsNewestFirstAndClearEmptiesIt() throws Exception {
        long now = System.currentTimeMillis();
        // Records are logged out of time order, at 3 minutes, 1 minute and 2 hours ago, so the
        // expected rows prove newest-first sorting. Operation 1 reads Allowed and 2 reads Blocked.
        Device.logPermissionUse(app, MAPS, "com.example.maps", 8, 1, now - 3 * 60000);
        Device.logPermissionUse(app, CHAT, "com.example.chat", 1, 2, now - 60000);
        Device.logPermissionUse(app, DIALER, "com.example.dialer", 64, 2, now - 2 * 3600000);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        await(() -> list.getCount() == 3);

        assertEquals(Arrays.asList("Chat | Contacts | Blocked | 1 minute ago",
                "Maps | Location | Allowed | 3 minutes ago",
                "Dialer | Background SMS and calls | Blocked | 2 hours ago"), rows(list));

        // Menu item id 1 is the clear action; it only asks, and the records go only once the
        // positive button is pressed.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView empty = activity.findViewById(R.id.logText);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The db must be empty as well, not only the view.
        assertEquals(0, com.huawei.permissionmanager.db.DBAdapter.getInstance(app).createNewLogList().size());
    }

    @Test
    public void dataReadyBroadcastLoadsTheLogShownEmpty() throws Exception {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView empty = activity.findViewById(R.id.logText);
        await(() -> empty.getVisibility() == View.VISIBLE);
        // The record is added after the screen already shows its empty text, so it can appear only
        // through the reload the broadcast triggers.
        Device.logPermissionUse(app, CHAT, "com.example.chat", 1, 2, System.currentTimeMillis() - 5 * 60000);

        app.sendBroadcast(new Intent("APP_LIST_DATA_ALREADY"));
        idle();

        ListView list = activity.findViewById(R.id.list);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(Arrays.asList("Chat | Contacts | Blocked | 5 minutes ago"), rows(list));
    }

    @Test
    public void settingsSwitchesStoreTheirValuesAndNotificationsFollow() {
        // Hold-dialog cfg 1 shows the hold switch checked, and each click toggles the value
        // between 2 and 1. Notification cfg is 0 while on and 1 while off.
        db.setHoldDialogCfg(1);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Switch hold = activity.findViewById(R.id.sw_notification);
        Switch notify = activity.findViewById(R.id.sw_notify);
        assertTrue(hold.isChecked());
        assertTrue(notify.isChecked());

        hold.performClick();
        assertEquals(2, db.getHoldDialogCfg());
        hold.performClick();
        assertEquals(1, db.getHoldDialogCfg());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted here must be cancelled when notify is turned off, and the app's
        // own notifications must be disabled through device.
        nm.notify(1161459, new android.app.Notification());
        notify.performClick();
        assertEquals(1, db.getNotificationCfg());
        assertFalse(device.areNotificationsEnabled(app.getPackageName()));
        assertEquals(0, shadowOf(nm).size());
        notify.performClick();
        assertEquals(0, db.getNotificationCfg());
        assertTrue(device.areNotificationsEnabled(app.getPackageName()));
    }
}
