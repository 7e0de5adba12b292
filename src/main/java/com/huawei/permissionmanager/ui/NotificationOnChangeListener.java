/*
 * Supplies the checked-change listener for notification switches, passing on only the context,
 * uid, package name and switch.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

class NotificationOnChangeListener implements GetOnCheckedChangeInterface {

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(Context context,String pkgName,
            int uid, int adaptationversion, int operation, int permissionType, Switch switchBtn) {
        return new NotificationSwitchClickListener(context,uid,pkgName,switchBtn);
    }

}
