/*
 * Implements the checked-change interface by returning null for every argument combination, so
 * callers of this implementation get no listener to attach to the switch.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

class NetWorkOnChangeListener implements GetOnCheckedChangeInterface {
    NetWorkOnChangeListener() {
    }

    @Override
    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(Context context, String packName,
            int tempUid, int permissionCode, int hwPermissionCfg, int permTableIndex,
                 Switch permissionSwitch) {
        return null;
    }
}
