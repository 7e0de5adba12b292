/*
 * Gives the default switch listener: each call builds a new SwitchButtonClickListener from the
 * same arguments, so one listener exists per bound row.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

class CommonOnChangeListener implements GetOnCheckedChangeInterface {

    @Override
    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(Context context, String packageName,
            int uid, int currentPermissionCode, int orgPermission, int selectedPermission,
            Switch switchbtn) {
        return new SwitchButtonClickListener(context, packageName, uid,
                currentPermissionCode, orgPermission, selectedPermission, switchbtn);
    }
}
