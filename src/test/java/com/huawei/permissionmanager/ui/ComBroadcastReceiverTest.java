/*
 * Sends broadcasts into the app and checks what ComBroadcastReceiver does with each. Boot starts
 * HoldService and gives each app its stored row. A task-state change raises a toast of denied
 * permissions and a blocked-network dialog. Event actions post notifications whose actions and
 * content intents store the choice or open a screen for it. Every broadcast goes through send,
 * which runs idle afterwards. Results are read back from Robolectric shadows for toasts, dialogs
 * and notifications, and from cfg and db for stored values.
 */
package com.huawei.permissionmanager.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import com.huawei.permission.HoldService;
import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.device.Netd;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComBroadcastReceiverTest extends AppTest {

    /**
     * Extras come as alternating key and value pairs: an Integer value is put as an int extra and
     * any other value as a String, so callers must pass an even count.
     */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        app.sendBroadcast(intent);
        idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void bootStartsTheHoldServiceAndGivesEveryInternetAppItsRow() throws Exception {
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(HoldService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The rows are written in the background, so the test waits until Maps has a value of at
        // least 0. Dialer, which is not an internet app, is expected to stay at -1.
        await(() -> cfg(MAPS) >= 0);
        assertEquals(0, cfg(CHAT));
        assertEquals(0, cfg(MAPS));
        assertEquals(-1, cfg(DIALER));
    }

    @Test
    public void foregroundAppGetsItsDeniedPermissionsToastAndTheBlockedNetworkDialog() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Maps is given 8 and 1, Location and Contacts as the toast below names them, plus 0x4000,
        // the Wi-Fi block bit that the network tests also store.
        db.setAppOperation(MAPS, "com.example.maps", 8 | 1 | 0x4000, 2);

        send("android.server.am.ActivityStack.taskstatechange", "currentProcess", "com.example.maps");

        assertEquals("Contacts, Location denied to Maps", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.network_alert_wifi), shadowOf(dialog).getTitle().toString());
        // Allowing from the dialog clears only the 0x4000 bit, so 8|1|0x4000 becomes 8|1. Netd
        // then unblocks Wi-Fi for Maps, and a checkboxchanged broadcast carries Maps' uid as
        // AppUid.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(8 | 1, cfg(MAPS));
        assertFalse(Netd.get().isBlocked("wifi", MAPS));
        assertEquals(MAPS, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.huawei.permission.checkboxchanged".equals(i.getAction()))
                .findFirst().get().getIntExtra("AppUid", 0));

        // With only the Wi-Fi bit set again the dialog comes back. Checking its R.id.chk box means
        // the next task change shows no dialog, which the reset followed by a null lookup proves.
        db.setAppOperation(MAPS, "com.example.maps", 0x4000, 2);
        send("android.server.am.ActivityStack.taskstatechange", "currentProcess", "com.example.maps");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) again.findViewById(R.id.chk)).setChecked(true);
        ShadowAlertDialog.reset();
        send("android.server.am.ActivityStack.taskstatechange", "currentProcess", "com.example.maps");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void allowWhileNetdIsDownKeepsTheBlock() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        db.setAppOperation(CHAT, "com.example.chat", 0x2000, 2);
        send("android.server.am.ActivityStack.taskstatechange", "currentProcess", "com.example.chat");
        // Netd is stopped after the dialog is shown, so the positive button cannot apply the
        // change. The 0x2000 mobile bit must stay, and no checkboxchanged broadcast may be sent.
        Netd.get().stop();

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0x2000, cfg(CHAT));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.huawei.permission.checkboxchanged".equals(i.getAction())));
    }

    @Test
    public void eventsPostNotificationsWhoseActionsStoreTheChoice() throws Exception {
        // Event type 1 on the private action posts a notification under id 1161459, titled with
        // the app and Contacts.
        send("com.huawei.permissionmanager.private", "callerUid", CHAT, "eventType", 1);
        assertEquals("Chat accessed Contacts",
                notifications().getNotification(1161459).extras.getString(Notification.EXTRA_TITLE));

        send("com.huawei.permissionmanager.notification", "callerUid", MAPS);
        Notification manager = notifications().getNotification(1161500);
        assertEquals("Maps posted a notification", manager.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Refuse", manager.actions[0].title.toString());
        // Firing the Refuse action stores 4096, the notifications bit. It also turns the package's
        // notifications off in device and cancels the notification it came from.
        manager.actions[0].actionIntent.send();
        idle();
        assertEquals(4096, cfg(MAPS));
        assertFalse(device.areNotificationsEnabled("com.example.maps"));
        assertNull(notifications().getNotification(1161500));

        // Camera events use id uid*16+11, and their content intent opens AutoDefenseActivity with
        // the event type passed as permissionType.
        send("com.huawei.permissionmanager.takepicture", "callerUid", CHAT, "eventType", 1024, "permissionOp", 2);
        Notification camera = notifications().getNotification(CHAT * 16 + 11);
        assertEquals("Chat was stopped from using the camera", camera.tickerText.toString());
        Intent opens = shadowOf(camera.contentIntent).getSavedIntent();
        assertEquals(AutoDefenseActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1024, opens.getIntExtra("permissionType", 0));

        // The number arrives URL-encoded, and %2B must show as + in the ticker. SMS (32) and call
        // (64) events use ids uid*16+6 and uid*16+7. With permissionOp 0 the ticker says the app
        // is sending and the intent opens the pop-up window; with op 2 it says the app was
        // stopped.
        send("com.huawei.permissionmanager.absorption", "callerUid", DIALER, "eventType", 32, "permissionOp", 0,
                "telNumber", "%2B5550100");
        Notification sms = notifications().getNotification(DIALER * 16 + 6);
        assertEquals("Dialer is sending an SMS to +5550100", sms.tickerText.toString());
        Intent popUp = shadowOf(sms.contentIntent).getSavedIntent();
        assertEquals(PermissionSettingPopUpWindow.class.getName(), popUp.getComponent().getClassName());
        assertEquals("com.example.dialer", popUp.getStringExtra("packageName"));

        send("com.huawei.permissionmanager.absorption", "callerUid", DIALER, "eventType", 64, "permissionOp", 2,
                "telNumber", "%2B5550101");
        assertEquals("Dialer was stopped from calling +5550101",
                notifications().getNotification(DIALER * 16 + 7).tickerText.toString());
    }

    @Test
    public void noEventNotificationWhileNotificationsAreOff() {
        // Notification cfg 1 is the off state, the value SettingActivity stores when its notify
        // switch is turned off; neither the private nor the wiretap event may then post anything.
        db.setNotificationCfg(1);
        send("com.huawei.permissionmanager.private", "callerUid", CHAT, "eventType", 1);
        send("com.huawei.permissionmanager.wiretap", "callerUid", DIALER, "eventType", 128, "permissionOp", 1);
        assertEquals(0, notifications().size());
    }

    @Test
    public void toastListsEveryDeniedPrivatePermissionAndNothingElse() {
        // getToastMessage is queried on a receiver that has already run onReceive once.
        ComBroadcastReceiver receiver = new ComBroadcastReceiver();
        receiver.onReceive(app, new Intent("com.huawei.permissionmanager.none").putExtra("eventType", 0));
        // 32, 1024 and 0x2000 (SMS, camera and the mobile block) are not private permissions, so
        // the message is empty. 0xFFFF covers all of them, and the six private permissions are
        // listed in a fixed order.
        assertEquals("", receiver.getToastMessage(32 | 1024 | 0x2000, "com.example.chat"));
        assertEquals("Contacts, Messages, Call log, Location, Phone identity, Calendar denied to Chat",
                receiver.getToastMessage(0xFFFF, "com.example.chat"));
    }
}
