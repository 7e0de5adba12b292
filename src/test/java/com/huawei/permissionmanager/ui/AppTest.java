/*
 * Gives screen tests a fresh device with three apps, plus helpers to read list rows and stored
 * masks and to drive the main looper. With the table's codes and notification (4096) for every
 * app, Chat's mask is 1 | 1024 | 4096 | 32768 = 37889, Maps' is 8 | 4096 | 32768 = 36872, and
 * Dialer's, through CALL_PHONE's 32 | 64, is 32 | 64 | 128 | 4096 = 4320. Only Chat and Maps
 * request INTERNET, so only they are in the network list.
 */
package com.huawei.permissionmanager.ui;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.device.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The device with three apps installed, shared by the screen tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int CHAT = 10061;
    static final int MAPS = 10062;
    static final int DIALER = 10063;

    Application app;
    Device device;
    DBHelper db;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = Device.start(app);
        Device.installApp(app, "com.example.chat", "Chat", CHAT, "android.permission.READ_CONTACTS",
                "android.permission.INTERNET", "android.permission.CAMERA");
        Device.installApp(app, "com.example.maps", "Maps", MAPS, "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.INTERNET");
        Device.installApp(app, "com.example.dialer", "Dialer", DIALER, "android.permission.CALL_PHONE",
                "android.permission.RECORD_AUDIO");
        db = DBHelper.getInstance(app);
    }

    /** The texts each row of the list shows, laid out as on a tall screen. */
    static List<String> rows(ListView list) {
        // The exact 10000-pixel height lets the ListView create a child view for every row, not
        // just the ones a normal screen would fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are dropped so the separator only joins real text.
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
        }
        return String.join(" | ", texts);
    }

    /** The app's stored permissionCfg, -1 without a row. */
    int cfg(int uid) {
        try (android.database.Cursor cursor = db.queryOneDataByUid("permissionCfg", uid)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("permissionCfg")) : -1;
        }
    }

    static void idle() {
        // Runs every task already queued on the paused main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while the app's background work goes on, until done (5 s at most), then
     * once more for what that work posted last.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        idle();
        // At most 250 rounds of 20 ms, about 5 s; done is checked before each round.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        Thread.sleep(50);
        idle();
    }
}
