/*
 * Adds nothing to NetWorkSettingAdapter: the list and the permission pass straight through, so row
 * layout and switch handling come from it.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;

import java.util.ArrayList;

/**
 * PermissionSettingActivity's list adapter: rows built by PermissionListViewItemFactory, as on the
 * network screen.
 */
class PermissionSettingAdapter extends NetWorkSettingAdapter {
    public PermissionSettingAdapter(Context context, ArrayList<AppInfoWrapper> permissionAppsList,
            Permission perObject) {
        super(context, permissionAppsList, perObject);
    }
}
