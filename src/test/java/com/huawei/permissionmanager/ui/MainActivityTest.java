/*
 * Checks MainActivity's category list, its first-run prompt and its menu. The list mixes header
 * rows with permission rows. Each permission row shows a label and a description, and privacy rows
 * also show a count of apps. The prompt's OK button stores the hold-dialog setting and starts
 * HoldService, and the prompt must not reappear on resume.
 */
package com.huawei.permissionmanager.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.huawei.permission.HoldService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void mainScreenShowsCategoriesWithTheirPermissionsAndAppCounts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> rows = rows((ListView) activity.findViewById(android.R.id.list));

        // Positions are fixed: 14 rows, with headers at 0, 7 and 11. A row added to any category
        // shifts every later index used here and in AutoDefenseActivityTest.
        assertEquals("Privacy", rows.get(0));
        // The counts follow the test apps: one app for Contacts and one for Location, none for
        // Calendar.
        assertEquals("Contacts | Read your contacts | 1 apps", rows.get(1));
        assertEquals("Location | Know where you are | 1 apps", rows.get(4));
        assertEquals("Calendar | Read your calendar | 0 apps", rows.get(6));
        assertEquals("Security", rows.get(7));
        assertEquals("Background SMS and calls | Stop SMS and calls made in the background", rows.get(8));
        assertEquals("Management", rows.get(11));
        assertEquals("Network | Choose which apps may use mobile data and Wi-Fi", rows.get(13));
        assertEquals(14, rows.size());
    }

    @Test
    public void startPromptStoresTheSettingStartsTheServiceAndDoesNotComeBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        prompt.findViewById(com.huawei.permissionmanager.R.id.tv_Ok).performClick();

        assertFalse(prompt.isShowing());
        // Accepting the prompt stores 1, the value SettingActivity shows as a checked hold switch.
        assertEquals(1, db.getHoldDialogCfg());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HoldService.class.getName(), service.getComponent().getClassName());
        ShadowDialog.reset();
        // A pause and resume must not bring the prompt back once the setting is stored.
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menusOpenLogAndSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onMenuItemSelected(0, new RoboMenuItem(com.huawei.permissionmanager.R.id.log));
        assertEquals(LogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The settings entry is reached through the shadow's clickMenuItem rather than a direct
        // onMenuItemSelected call.
        shadowOf(activity).clickMenuItem(com.huawei.permissionmanager.R.id.setting);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The one-argument onMenuItemSelected also leads to LogActivity.
        activity.onMenuItemSelected(0);
        assertEquals(LogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
