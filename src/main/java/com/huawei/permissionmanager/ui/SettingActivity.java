/*
 * Settings screen with two switches whose states are read from and written back to DBHelper.
 * onCreate applies a theme when one resolves, then sets up the action bar with an up arrow. It
 * reads both stored values to set each switch's starting state, and only after that attaches
 * listeners that write every toggle back. The hold-dialog switch stores 1 for on and 2 for off;
 * the notification switch stores 0 for on and 1 for off. Turning notifications off also cancels a
 * posted notification and passes the app's package name to
 * NotificationSwitchClickListener.setNotificationEnabled.
 */
package com.huawei.permissionmanager.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBHelper;

public class SettingActivity extends Activity {
    private Switch mHoldSwitchBtn;
    private Switch mNotifySwitchBtn;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //set theme, must before the setContentView
        int id = getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        if (0 != id) {
            setTheme(id);
        }
        mContext = this.getApplicationContext();
        setContentView(R.layout.settings_activity);
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.setting);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        // 1 = show the hold dialog, 2 = don't show it
        int holdDialogCfg = DBHelper.getInstance(mContext).getHoldDialogCfg();
        // Starts as on, so a stored value other than 1 or 2 still shows the switch on and is only
        // logged.
        boolean isSwitchBtnOn = true;
        if (1 == holdDialogCfg) {
            isSwitchBtnOn = true;
        } else if (2 == holdDialogCfg) {
            isSwitchBtnOn = false;
        } else {
            Log.d("SettingActivity", "Error: Get an invalid notification state");
        }

        mHoldSwitchBtn = (Switch) findViewById(R.id.sw_notification);
        // If the layout has no view with this id, the switch is skipped and nothing is written.
        if (null != mHoldSwitchBtn) {
            // The state is set before the listener is attached, so this initial setChecked does
            // not write a value back to the database.
            mHoldSwitchBtn.setChecked(isSwitchBtnOn);
            mHoldSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (true == isChecked) {
                        Log.d("SettingActivity" , "Switch on Button.");
                        DBHelper.getInstance(mContext).setHoldDialogCfg(1);
                    } else {
                        Log.d("SettingActivity" , "Switch Off Button.");
                        DBHelper.getInstance(mContext).setHoldDialogCfg(2);
                    }
                }
            });
        }

        // 0 = notifications on, 1 = notifications off
        boolean notifyOn = false;
        // Only 0 turns the switch on; 1 or any other stored value shows it as off.
        int notificationCfg = DBHelper.getInstance(mContext).getNotificationCfg();
        if(notificationCfg == 0){
            notifyOn = true;
        }

        mNotifySwitchBtn = (Switch) findViewById(R.id.sw_notify);
        if (null != mNotifySwitchBtn) {
            // As with the hold switch, the state is set before the listener exists, so no write
            // happens during setup.
            mNotifySwitchBtn.setChecked(notifyOn);
            mNotifySwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (true == isChecked) {
                        Log.d("SettingActivity" , "Switch on Button.");
                        DBHelper.getInstance(mContext).setNotificationCfg(0);
                        String packageName = getApplicationContext().getPackageName();
                        NotificationSwitchClickListener.setNotificationEnabled(packageName, true);
                    } else {
                        Log.d("SettingActivity" , "Switch Off Button.");
                        DBHelper.getInstance(mContext).setNotificationCfg(1);
                        // An already shown notification with this id is cancelled, so switching
                        // off takes effect on screen at once as well as in storage.
                        NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(1161459);
                        String pkgname = getApplicationContext().getPackageName();
                        NotificationSwitchClickListener.setNotificationEnabled(pkgname, false);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, and the item is still passed to the superclass,
        // whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
