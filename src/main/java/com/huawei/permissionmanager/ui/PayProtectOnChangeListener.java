/*
 * Supplies the checked-change listener for PayProtect switches. The switch itself is not passed
 * on, and the operation argument becomes the listener's starting permission configuration mask.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

class PayProtectOnChangeListener implements GetOnCheckedChangeInterface {

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(Context context,String pkgName,
            int uid, int adaptationversion, int operation, int permissionType, Switch switchBtn) {
        return new PayProtectSwitchClickListener(context,pkgName,uid,adaptationversion,operation,permissionType);
    }

}
