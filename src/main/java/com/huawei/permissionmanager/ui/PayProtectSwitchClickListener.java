/*
 * Reacts to a permission switch by recording the change in two stores. Checking the switch sets
 * the permission type's bit in a held configuration mask, writes operation 2 and shows the
 * permission's toast. Unchecking clears the bit and writes operation 1. Both paths end by marking
 * the permission as blocked in DBAdapter exactly when the switch is off.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;

class PayProtectSwitchClickListener implements CompoundButton.OnCheckedChangeListener {

    private String LOG_TAG = "PayProtectionSwitchButtonClickListener";
    private Context mContext;
    private String mPkgName;
    /**
     * Bit mask that starts from the value handed in by the constructor and changes with each
     * toggle.
     */
    private int mPermissionCfg;
    private int mPermissionType;
    private int mUid;

    public PayProtectSwitchClickListener(Context context, String pkgName,
            int uid, int adaptationversion, int permissionCfg, int permissionType) {
        mContext = context;
        mPkgName = pkgName;
        mUid = uid;
        mPermissionCfg = permissionCfg;
        mPermissionType = permissionType;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int operation;
        DBHelper mDbHelper = DBHelper.getInstance(mContext);
        if (isChecked) {
            operation = 2;
            // For example, a mask of 0 with type 32 becomes 32, and unchecking brings it back to
            // 0.
            mPermissionCfg |=mPermissionType;
            // show toast
            showToast();
        } else {
            operation = 1;
            mPermissionCfg &= ~mPermissionType;
        }
        // Types 32 and 64 are kept in step, so toggling either one writes the same operation for
        // both.
        if ((mPermissionType == 32) || (mPermissionType == 64)) {
            mDbHelper.setAppOperation(mUid, mPkgName, 32, operation);
            mDbHelper.setAppOperation(mUid, mPkgName, 64, operation);
        } else {
            mDbHelper.setAppOperation(mUid, mPkgName, mPermissionType, operation);
        }
        Log.d(LOG_TAG, "mPermissionType:" + mPermissionType
                + " isChecked:" + isChecked);
        DBAdapter dbAdapter = DBAdapter.getInstance(mContext);
        // Only the toggled type is marked here, even when both 32 and 64 were written above.
        dbAdapter.updateAppBlockedPermission(mUid, mPkgName, mPermissionType, !isChecked);
    }

    private void showToast() {
        Log.d(LOG_TAG, "showToast,mContext = " + mContext + " mPermissionType"
                + mPermissionType);
        PermissionTableManager manager = PermissionTableManager
                .getInstance(mContext);
        Permission perObj = manager.getPermissionObjectByPermissionType(mPermissionType);
        Log.d(LOG_TAG, "perObj = " + perObj);
        // The text comes from the permission table entry for this listener's type.
        String msg = perObj.getPermissionToastString();
        Log.d(LOG_TAG, "msg = " + msg);
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
