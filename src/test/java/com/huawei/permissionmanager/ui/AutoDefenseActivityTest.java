/*
 * Drives the Security row of the main screen into AutoDefenseActivity and checks how its master
 * checkbox and per-app switches write the SMS and call bits, 32 and 64, into cfg and the db. The
 * single test depends on its order of steps. It opens the screen from the main list, then toggles
 * Dialer's switch. It then checks that the choice survives an update-failed broadcast. Last, it
 * turns on the master box and expects every app row to be greyed out.
 */
package com.huawei.permissionmanager.ui;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.permissionmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoDefenseActivityTest extends AppTest {

    @Test
    public void securityRowOpensAutoDefenseWhoseSwitchesStoreTheChoice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView mainList = main.findViewById(android.R.id.list);
        rows(mainList);
        // Index 8 is the same row that MainActivityTest expects at rows.get(8), the Background SMS
        // and calls entry.
        mainList.performItemClick(mainList.getChildAt(8), 8, mainList.getItemIdAtPosition(8));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoDefenseActivity.class.getName(), intent.getComponent().getClassName());

        AutoDefenseActivity activity = Robolectric.buildActivity(AutoDefenseActivity.class, intent).setup().get();
        assertEquals("Background SMS and call protection",
                ((TextView) activity.findViewById(R.id.list_header_title)).getText().toString());
        CheckBox defense = activity.findViewById(R.id.AutoDefenseSwitch);
        assertTrue(defense.isChecked());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Dialer"), rows(list));
        Switch dialer = list.getChildAt(0).findViewById(R.id.PermissionCfgAppSwitch);
        assertFalse(dialer.isChecked());
        assertTrue(dialer.isEnabled());

        // Tapping the row itself, not its switch, must leave the master box as it was.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(defense.isChecked());
        dialer.performClick();
        // One tap on Dialer's switch sets both background bits, 32 for SMS and 64 for calls, so
        // cfg reads 96.
        assertEquals(32 | 64, cfg(DIALER));
        assertEquals("Background SMS and calls protected", ShadowToast.getTextOfLatestToast());
        // An update-failed broadcast must not roll back the stored value; the list is read again
        // to show the choice still holds.
        app.sendBroadcast(new Intent("com.huawei.permission.updatefailed"));
        idle();
        rows(list);
        assertEquals(32 | 64, cfg(DIALER));

        // Checking the master box stores 1 for both codes, and the app switch then shows checked
        // but disabled, so the global setting overrides the per-app choice.
        defense.performClick();
        assertEquals(1, db.getAggressiveDefenseValues(32));
        assertEquals(1, db.getAggressiveDefenseValues(64));
        rows(list);
        Switch greyed = list.getChildAt(0).findViewById(R.id.PermissionCfgAppSwitch);
        assertFalse(greyed.isEnabled());
        assertTrue(greyed.isChecked());
    }
}
