/*
 * Checks DBHelper's bit writes on a Robolectric database through cfg, which returns -1 when a uid
 * has no row so a missing row differs from a stored 0.
 */
package com.huawei.permissionmanager.db;

import android.app.Application;
import android.database.Cursor;

import com.huawei.permissionmanager.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private Application app;
    private DBHelper db;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(app);
    }

    private int cfg(int uid) {
        try (Cursor cursor = db.queryOneDataByUid("permissionCfg", uid)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("permissionCfg")) : -1;
        }
    }

    @Test
    public void operationsSetAndClearOnlyTheirBitsAndCreateMissingRows() {
        assertTrue(db.setAppOperation(10001, "a.b", 8 | 0x2000, 2) > 0);
        assertEquals(8 | 0x2000, cfg(10001));
        // Clearing 8 | 1 from 8 | 0x2000 removes only 8; bit 1 was never set.
        assertTrue(db.setAppOperation(10001, "a.b", 8 | 1, 1) > 0);
        assertEquals(0x2000, cfg(10001));
        // Clearing on a uid without a row still inserts a row, holding 0.
        assertTrue(db.setAppOperation(10002, "c.d", 4, 1) > 0);
        assertEquals(0, cfg(10002));
        // opType 0 is refused with -1 and the stored mask stays.
        assertTrue(db.setAppOperation(10001, "a.b", 4, 0) <= 0);
        assertEquals(0x2000, cfg(10001));
        assertEquals(-1, cfg(10003));
    }

    @Test
    public void allAppsOperationAndAdjustKeepEachRowsOtherSettings() {
        db.setAppOperation(10001, "a.b", 1 | 0x4000, 2);
        Device.installApp(app, "c.d", "CD", 10002);
        // adjustDB seeds from the cached list, so the list is reloaded first to include c.d under
        // 10002.
        DBAdapter.getInstance(app).refreshAllAppList();
        db.adjustDB(DBAdapter.getInstance(app).getShareAppList(), app);
        assertEquals(0, cfg(10002));

        // The all-app write has to keep 10001's bit 1 while adding and removing 0x4000 on both
        // rows.
        assertTrue(db.setAllAppOperation(0x4000, 2));
        assertEquals(1 | 0x4000, cfg(10001));
        assertEquals(0x4000, cfg(10002));
        assertTrue(db.setAllAppOperation(0x4000, 1));
        assertEquals(1, cfg(10001));
        assertEquals(0, cfg(10002));
    }
}
