/*
 * Declares a factory that builds a switch listener for one app row from its package, uid,
 * permission codes and switch.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

interface GetOnCheckedChangeInterface {
    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(Context context, String packageName,
            int uid, int currentPermissionCode, int orgPermission, int selectedPermission,
            Switch switchbtn);
}
