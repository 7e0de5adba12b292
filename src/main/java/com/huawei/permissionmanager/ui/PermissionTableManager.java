/*
 * Builds, once per application context, the fixed list of permissions and the three category tags
 * shown above them. Each code is a distinct bit, so DBAdapter can OR requested codes into one mask
 * and DBHelper can store blocked codes the same way. The add calls run in display order, and the
 * entries of one category that share a listener share one instance of it.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;

import com.huawei.permissionmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission table: each category one contiguous run, in the order of the tags.
 */
public class PermissionTableManager {
    private static PermissionTableManager sInstance;
    private Context mContext;
    private List<Permission> mPermissionTable = new ArrayList<Permission>();
    private List<TagObj> mTagList = new ArrayList<TagObj>();

    private PermissionTableManager(Context context) {
        mContext = context;
        // The same ids give both the tag titles and each entry's category name, which keeps the
        // two matching.
        int privateType = R.string.PrivatePermissionType;
        int securityType = R.string.SecurityPermissionType;
        int managementType = R.string.ManagementPermissionType;
        mTagList.add(new TagObj(context.getString(privateType), 20120928));
        mTagList.add(new TagObj(context.getString(securityType), 20120927));
        mTagList.add(new TagObj(context.getString(managementType), 20121129));

        // One listener object serves all private entries.
        GetOnCheckedChangeInterface common = new CommonOnChangeListener();
        add(1, privateType, R.array.perm_contacts, R.drawable.perm_contacts, common,
                "android.permission.READ_CONTACTS");
        add(2, privateType, R.array.perm_calllog, R.drawable.perm_calllog, common,
                "android.permission.READ_CALL_LOG");
        add(4, privateType, R.array.perm_msg, R.drawable.perm_msg, common,
                "android.permission.READ_SMS");
        add(8, privateType, R.array.perm_location, R.drawable.perm_location, common,
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        add(0x10, privateType, R.array.perm_phone, R.drawable.perm_phone, common,
                "android.permission.READ_PHONE_STATE");
        add(0x800, privateType, R.array.perm_calendar, R.drawable.perm_calendar, common,
                "android.permission.READ_CALENDAR");

        GetOnCheckedChangeInterface payProtect = new PayProtectOnChangeListener();
        // Either Android permission marks the app; DBAdapter then also adds 64 to its mask.
        add(32, securityType, R.array.perm_pay_protect, R.drawable.perm_pay_protect, payProtect,
                "android.permission.SEND_SMS", "android.permission.CALL_PHONE");
        add(128, securityType, R.array.perm_call_record, R.drawable.perm_call_record, payProtect,
                "android.permission.RECORD_AUDIO");
        add(1024, securityType, R.array.perm_camera, R.drawable.perm_camera, payProtect,
                "android.permission.CAMERA");

        // No Android permission is listed, so every app counts as requesting notification.
        add(4096, managementType, R.array.perm_notification, R.drawable.perm_notification,
                new NotificationOnChangeListener());
        // DBAdapter builds its network list from this code, 32768.
        add(32768, managementType, R.array.perm_network, R.drawable.perm_network,
                new NetWorkOnChangeListener(), "android.permission.INTERNET");
    }

    private void add(int code, int category, int texts, int icon, GetOnCheckedChangeInterface listener,
            String... requestedBy) {
        // Permission resolves its strings and icon at once, so building the table reads resources
        // for every entry.
        mPermissionTable.add(new Permission(mContext, code, category, texts, icon, listener, requestedBy));
    }

    /**
     * One instance per process; a new application context (a new process) builds a new table.
     */
    public static synchronized PermissionTableManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity; a different application context rebuilds the whole
        // table.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PermissionTableManager(appContext);
        }
        return sInstance;
    }

    public List<Permission> getPermissionTable() {
        return mPermissionTable;
    }

    public List<TagObj> getTagList() {
        return mTagList;
    }

    /**
     * @return the permission with this code, or null for a code not in the table
     */
    public Permission getPermissionObjectByPermissionType(int permissionType) {
        for (Permission permission : mPermissionTable) {
            // Exact match only: a combined mask such as 96, or 64 alone, gives null.
            if (permission.getPermissionCode() == permissionType) {
                return permission;
            }
        }
        return null;
    }
}
