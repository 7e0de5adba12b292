/*
 * Opens PermissionSettingActivity by tapping rows of the main screen. It checks that each app
 * switch stores its permission bit in cfg, that the choice shows when the screen is reopened, and
 * that notification switches go through device's notification state. tapMainRow builds a new
 * MainActivity, clicks the matching rows and returns the next started intent. switchOf reads the
 * rows before fetching a row's switch.
 */
package com.huawei.permissionmanager.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.permissionmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionSettingActivityTest extends AppTest {

    /** Taps the main screen's row with this text and returns the intent it starts. */
    private Intent tapMainRow(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Requiring "name |" skips header rows, which have no separator.
            if (rows.get(i).startsWith(name + " |")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    private PermissionSettingActivity open(Intent intent) {
        return Robolectric.buildActivity(PermissionSettingActivity.class, intent).setup().get();
    }

    private static Switch switchOf(ListView list, int row) {
        rows(list);
        return list.getChildAt(row).findViewById(R.id.PermissionCfgAppSwitch);
    }

    @Test
    public void privatePermissionSwitchStoresTheChoiceAndShowsItOnReopening() {
        Intent intent = tapMainRow("Location");
        assertEquals(PermissionSettingActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = open(intent).findViewById(android.R.id.list);
        // Row 0 is the header line, so the first app sits at index 1.
        assertEquals(Arrays.asList("Apps that may read your location", "Maps"), rows(list));
        Switch maps = switchOf(list, 1);
        assertTrue(maps.isChecked());

        // Turning Maps off sets bit 8 in cfg and toasts Location denied. A fresh screen built from
        // the same intent shows the switch off, and clicking it there clears the bit again.
        maps.performClick();

        assertEquals(8, cfg(MAPS) & 8);
        assertEquals("Location denied", ShadowToast.getTextOfLatestToast());
        assertFalse(switchOf((ListView) open(intent).findViewById(android.R.id.list), 1).isChecked());
        switchOf((ListView) open(intent).findViewById(android.R.id.list), 1).performClick();
        assertEquals(0, cfg(MAPS) & 8);
    }

    @Test
    public void permissionWithoutAppsShowsTheEmptyText() {
        PermissionSettingActivity activity = open(tapMainRow("Calendar"));
        TextView empty = activity.findViewById(android.R.id.empty);
        // Calendar has no apps, matching the "0 apps" on the main screen, so the empty view is
        // visible with its message.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No app reads your calendar.", empty.getText().toString());
    }

    @Test
    public void notificationSwitchesFollowTheNotificationService() {
        // Maps' notifications are disabled in device before the screen opens, so its switch starts
        // off while Chat's starts on. These rows carry bare app labels, which is why indexOf finds
        // them.
        device.setNotificationsEnabled("com.example.maps", false);
        Intent intent = tapMainRow("Notifications");
        assertEquals(4096, intent.getIntExtra("permissionType", 0));
        ListView list = open(intent).findViewById(android.R.id.list);
        List<String> rows = rows(list);
        int chat = rows.indexOf("Chat");
        assertTrue(switchOf(list, chat).isChecked());
        assertFalse(switchOf(list, rows.indexOf("Maps")).isChecked());

        // Turning Chat off disables its notifications in device and also records 4096 in cfg.
        switchOf(list, chat).performClick();

        assertFalse(device.areNotificationsEnabled("com.example.chat"));
        assertEquals(4096, cfg(CHAT) & 4096);
        assertEquals("Notifications turned off", ShadowToast.getTextOfLatestToast());
    }
}
