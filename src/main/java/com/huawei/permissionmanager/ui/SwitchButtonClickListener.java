/*
 * Handles toggles of one permission switch for one app. The constructor keeps the uid, package,
 * permission type and a permission bitmask. Each change picks a stored value of 1 (on) or 2 (off)
 * and updates the bitmask by clearing or setting the type's bits. It saves the value with
 * DBHelper.setAppOperation and refreshes the list when the context is a PermissionSettingActivity.
 * It then passes the raw checked state to DBAdapter. Switching off also shows a toast text looked
 * up from PermissionTableManager.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;

class SwitchButtonClickListener implements CompoundButton.OnCheckedChangeListener {
    private String LOG_TAG ="SwitchButtonClickListener";
    private Context mContext = null;
    private String mPkgName;//packagename
    private int mUid;//uid
    private int mPermissionCode;
    /**
     * Bitmask where set bits mark types switched off. It is updated on every change, so several
     * toggles on the same listener build on each other.
     */
    private int mPermissionCfg;
    private int mPermissionType;

    public SwitchButtonClickListener(Context context, String packageName, int uid, int permissionCode, int permissionCfg,  int permissionType, Switch switchButton){
        mContext = context;
        mPkgName = packageName;
        mUid = uid;
        mPermissionCode = permissionCode;
        mPermissionCfg = permissionCfg;
        mPermissionType = permissionType;
        Log.d(LOG_TAG,"pkgName = " + packageName + " mPermissionCode = "+ mPermissionCode + " mPermissionCfg = " + mPermissionCfg + " permissionType = " + permissionType);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        processCheckedChangeEvent(isChecked);
    }

    /**
     * to do the process about when checkchange event occurs.
     * @param isChecked flag of checkboxView
     */
    public void processCheckedChangeEvent(boolean isChecked){
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        //to get and save the value: 1 = allowed, 2 = denied
        int opt ;
        if (true == isChecked) {
            opt = 1;
            // Clears this type's bits, e.g. cfg 0b0110 with type 0b0010 becomes 0b0100.
            mPermissionCfg = mPermissionCfg & (~mPermissionType); //to reset to zero
        } else {
            opt = 2;
            // Sets this type's bits, e.g. cfg 0b0100 with type 0b0010 becomes 0b0110; the toast is
            // shown only on this path.
            mPermissionCfg = mPermissionCfg | mPermissionType;//to reset to 1
            switchToast();
        }

        dbHelper.setAppOperation(mUid, mPkgName, mPermissionType, opt);
        // The exact-class test means a subclass or application context skips the list refresh, so
        // the cast below cannot fail.
        if (mContext.getClass() == PermissionSettingActivity.class) {
            ((PermissionSettingActivity)mContext).updatePermissionAppList(mPermissionCfg, mUid);
        }
        Log.e(LOG_TAG, "kkkkkkkkkkkkkkkkkkkkkkkkk : " + mPkgName + " " + mPermissionType + " "+ isChecked);
        // Unlike setAppOperation, DBAdapter gets the boolean state itself rather than the 1/2
        // value.
        DBAdapter.getInstance(mContext).updateAppBlockedPermission(mUid, mPkgName, mPermissionType, isChecked);
    }

    //toast
    private void switchToast(){
        PermissionTableManager ptmInstance = PermissionTableManager.getInstance(mContext);
        // The toast text comes from the Permission object registered for mPermissionType.
        Permission perObj = ptmInstance.getPermissionObjectByPermissionType(mPermissionType);
        String msg = perObj.getPermissionToastString();
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
