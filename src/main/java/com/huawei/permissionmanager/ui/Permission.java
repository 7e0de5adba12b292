/*
 * Holds one table entry: a single-bit code, its category title, texts, icon and the listener
 * factory its rows use. isRequestedBy decides from an app's requested Android permissions whether
 * the app falls under it, and the blocked checks test bits of a stored permissionCfg mask. Row
 * switches get their listeners through getOnCheckedChangeListener, which only forwards to the
 * object given at construction.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;

/**
 * One permission of the table. Its texts come from a string array in the order name,
 * description, setting description, no-app tip, pop-up format (takes the app label) and toast.
 */
public class Permission extends ListViewObject {
    private int mPermissionCode;
    private String mPermissionCategoryName;
    /**
     * Indexed 0 to 5 in the order of the class comment; an array with fewer items makes the later
     * getters throw.
     */
    private String[] mTexts;
    private Drawable mPermissionIcon;
    /**
     * The same two strings for every permission.
     */
    private String mHelperInfoOn;
    private String mHelperInfoOff;
    private GetOnCheckedChangeInterface mOnCheckedChange;
    /** The Android permissions that make an app request this one; none means every app. */
    private List<String> mRequestedBy;

    public Permission(Context context, int permissionCode, int categoryNameId, int textsId, int iconId,
            GetOnCheckedChangeInterface onCheckedChange, String... requestedBy) {
        Resources res = context.getResources();
        mPermissionCode = permissionCode;
        mPermissionCategoryName = res.getString(categoryNameId);
        mTexts = res.getStringArray(textsId);
        mPermissionIcon = res.getDrawable(iconId);
        mHelperInfoOn = res.getString(com.huawei.permissionmanager.R.string.helper_info_on);
        mHelperInfoOff = res.getString(com.huawei.permissionmanager.R.string.helper_info_off);
        mOnCheckedChange = onCheckedChange;
        // With no varargs this is an empty list, which isRequestedBy treats as requested by every
        // app.
        mRequestedBy = Arrays.asList(requestedBy);
    }

    public int getPermissionCode() {
        return mPermissionCode;
    }

    public String getPermissionCategoryName() {
        return mPermissionCategoryName;
    }

    public String getmPermissionNames() {
        return mTexts[0];
    }

    public String getmPermissionDescriptions() {
        return mTexts[1];
    }

    public String getPermissionSettingDescription() {
        return mTexts[2];
    }

    public String getPermissionNoneAppTips() {
        return mTexts[3];
    }

    public String getPermissionPopupInfo() {
        return mTexts[4];
    }

    public String getPermissionToastString() {
        return mTexts[5];
    }

    public Drawable getmPermissionIcon() {
        return mPermissionIcon;
    }

    public String getPermissionHelperInfoOn() {
        return mHelperInfoOn;
    }

    public String getPermissionHelperInfoOff() {
        return mHelperInfoOff;
    }

    /**
     * @param requestedPermissions an app's requested Android permissions, may be null
     * @return true when one of them makes the app request this permission
     */
    public boolean isRequestedBy(String[] requestedPermissions) {
        // E.g. the notification entry lists none, so every app gets code 4096 in its mask.
        if (mRequestedBy.isEmpty()) {
            return true;
        }
        // A null array, as when the package can't be read, matches nothing.
        if (requestedPermissions != null) {
            for (String requested : requestedPermissions) {
                if (mRequestedBy.contains(requested)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPermissionBlocked(int permissionCfg) {
        // E.g. cfg 0x2008 blocks code 8 but not code 1.
        return (permissionCfg & mPermissionCode) != 0;
    }

    public boolean isMobilePermissionBlocked(int permissionCfg) {
        // Tests a fixed bit, whatever this permission's own code is; isWifiPermissionBlocked does
        // the same with 0x4000.
        return (permissionCfg & 0x2000) != 0;
    }

    public boolean isWifiPermissionBlocked(int permissionCfg) {
        return (permissionCfg & 0x4000) != 0;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(Context context, String pkgName,
            int uid, int permissionCode, int permissionCfg, int permissionType, Switch switchBtn) {
        return mOnCheckedChange.getOnCheckedChangeListener(context, pkgName, uid, permissionCode,
                permissionCfg, permissionType, switchBtn);
    }
}
