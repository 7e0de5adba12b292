/*
 * Tests NetWorkSettingActivity, opened with permissionType 32768. The screen lists apps with their
 * mobile and Wi-Fi traffic. Its per-app and all-apps checkboxes block networks through Netd and
 * store 0x2000 for mobile and 0x4000 for Wi-Fi in cfg. The @Before method seeds traffic and runs
 * AsyncTask work inline before building the screen. The row helper finds a list row by its label
 * and wraps its two checkboxes. Netd can be stopped, restarted or set to refuse, so the tests can
 * check the failure paths.
 */
package com.huawei.permissionmanager.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.device.Netd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetWorkSettingActivityTest extends AppTest {
    /**
     * Built fresh for each test by openNetworkScreen.
     */
    private NetWorkSettingActivity activity;
    private ListView list;

    @Before
    public void openNetworkScreen() {
        // Running AsyncTask work on the calling thread lets traffic loading finish during setup,
        // so rows can be read right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        device.addTraffic(CHAT, 2048, 0);
        // Maps gets 5 MiB on mobile and 1536 bytes on Wi-Fi, shown as 5.00 M and 1.50 K, which
        // places it ahead of Chat's 2.00 K.
        device.addTraffic(MAPS, 5 * 1024 * 1024, 1536);
        Intent intent = new Intent(app, NetWorkSettingActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("permissionType", 32768);
        intent.putExtras(extras);
        activity = Robolectric.buildActivity(NetWorkSettingActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Matching on the label followed by " |" keeps a label from matching another row that merely
     * starts with it. When nothing matches, the error lists every row.
     */
    private FirewallCheckBoxRow row(String label) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(label + " |")) {
                return new FirewallCheckBoxRow(i);
            }
        }
        throw new AssertionError(label + " not in " + rows);
    }

    private class FirewallCheckBoxRow {
        final CheckBox mobile;
        final CheckBox wifi;

        FirewallCheckBoxRow(int position) {
            mobile = list.getChildAt(position).findViewById(R.id.PermissionCfgAppGPRS);
            wifi = list.getChildAt(position).findViewById(R.id.PermissionCfgAppWIFI);
        }
    }

    @Test
    public void appsShowTheirTrafficSortedAndCheckboxesBlockThroughNetd() {
        List<String> rows = rows(list);
        assertEquals("Maps | 5.00 M | 1.50 K | Mobile | Wi-Fi", rows.get(0));
        assertEquals("Chat | 2.00 K | 0 B | Mobile | Wi-Fi", rows.get(1));
        FirewallCheckBoxRow chat = row("Chat");
        assertTrue(chat.mobile.isChecked());

        // Unchecking mobile blocks only mobile in Netd and stores 0x2000, and the all-apps mobile
        // box then shows unchecked. Checking it again unblocks mobile and brings cfg back to 0.
        chat.mobile.performClick();
        idle();

        assertFalse(chat.mobile.isChecked());
        assertTrue(Netd.get().isBlocked("mobile", CHAT));
        assertFalse(Netd.get().isBlocked("wifi", CHAT));
        assertEquals(0x2000, cfg(CHAT));
        assertFalse(((CheckBox) activity.findViewById(R.id.mobile_icon_checkbox)).isChecked());
        chat.mobile.performClick();
        assertFalse(Netd.get().isBlocked("mobile", CHAT));
        assertEquals(0, cfg(CHAT));
    }

    @Test
    public void allAppsBoxRestrictsEveryAppAfterConfirmation() throws Exception {
        CheckBox allWifi = activity.findViewById(R.id.wifi_icon_checkbox);
        // The all-apps box is pressed before each click. The click asks for confirmation, and
        // cancelling leaves the box checked with nothing blocked.
        allWifi.setPressed(true);
        allWifi.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restrict_wlan_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(allWifi.isChecked());
        assertFalse(Netd.get().isBlocked("wifi", CHAT));

        allWifi.setPressed(true);
        allWifi.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming blocks every app asynchronously, so the test waits until Maps reaches 0x4000
        // before checking both apps and the unchecked boxes.
        await(() -> cfg(MAPS) == 0x4000);

        assertTrue(Netd.get().isBlocked("wifi", CHAT));
        assertTrue(Netd.get().isBlocked("wifi", MAPS));
        assertEquals(0x4000, cfg(CHAT));
        assertFalse(row("Maps").wifi.isChecked());
        assertFalse(allWifi.isChecked());

        // After Netd.restart, the first all-apps click is expected to end in fail_toast. A second
        // click shows the dialog, and confirming blocks both apps.
        Netd.restart();
        allWifi.setPressed(true);
        allWifi.performClick();
        await(() -> activity.getString(R.string.fail_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.fail_toast), ShadowToast.getTextOfLatestToast());
        allWifi.setPressed(true);
        allWifi.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Netd.get().isBlocked("wifi", CHAT));
        assertTrue(Netd.get().isBlocked("wifi", MAPS));
    }

    @Test
    public void trafficCountsOnlyThePolicysCurrentCycle() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Here background work is queued rather than run, so the policy and the older traffic are
        // in place before the queue is drained one task at a time, with idle after each.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The policy's cycle starts on today's day of the month in UTC. The 3 MiB added three days
        // ago falls before that cycle, so Chat still shows the 2.00 K from setup.
        device.setNetworkPolicies(new NetworkPolicy(NetworkTemplate.buildTemplateMobileAll(
                NetWorkSettingActivity.getActiveSubscriberId(app)),
                ZonedDateTime.now(ZoneOffset.UTC).getDayOfMonth(), "UTC", -1, -1, true));
        device.addTraffic(CHAT, 3 * 1024 * 1024, 0, System.currentTimeMillis() - 3 * 24 * 3600000L);
        Intent intent = new Intent(app, NetWorkSettingActivity.class).putExtra("permissionType", 32768);
        ListView cycleList = Robolectric.buildActivity(NetWorkSettingActivity.class, intent).setup().get()
                .findViewById(android.R.id.list);
        while (!background.isEmpty()) {
            background.remove(0).run();
            idle();
        }
        assertEquals("Chat | 2.00 K | 0 B | Mobile | Wi-Fi", rows(cycleList).get(1));
    }

    @Test
    public void checkboxKeepsItsStateWhenNetdRefuses() {
        // With Netd refusing, the Wi-Fi box must stay checked, Wi-Fi must stay unblocked, and cfg
        // must stay at -1.
        Netd.get().setRefusing(true);
        FirewallCheckBoxRow maps = row("Maps");
        maps.wifi.performClick();
        assertTrue(maps.wifi.isChecked());
        assertFalse(Netd.get().isBlocked("wifi", MAPS));
        assertEquals(-1, cfg(MAPS));
    }

    @Test
    public void menuRestrictsBackgroundDataAfterConfirmation() throws Exception {
        // Confirming the menu's dialog turns on the device's background restriction
        // asynchronously, after which the menu item must show checked.
        shadowOf(activity).clickMenuItem(R.id.block_gackground_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> device.isRestrictBackground());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.block_gackground_data).isChecked());
    }
}
