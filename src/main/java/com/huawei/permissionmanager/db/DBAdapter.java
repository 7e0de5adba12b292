/*
 * Caches, per process, one AppInfo for each installed non-system app: label, icon, uid, the mask
 * of table permissions it requests and its stored permissionCfg. loadAppLists builds both lists
 * from the package manager, PermissionTableManager and DBHelper, and swaps them in whole, so a
 * list a caller got earlier keeps the old entries. The update methods change the cached cfg in
 * place for every entry with a given uid. createNewLogList turns logRecord rows into display items
 * straight from the database.
 */
package com.huawei.permissionmanager.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.ui.Permission;
import com.huawei.permissionmanager.ui.PermissionTableManager;
import com.huawei.permissionmanager.utils.ShareLib;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-memory view of the installed (non-system) apps and their settings.
 */
public class DBAdapter {
    private static DBAdapter sInstance;
    private Context mContext;
    /**
     * Every non-system app; its entries are the same objects as those in mNetUidAppList.
     */
    private List<AppInfo> mShareAppList = new ArrayList<AppInfo>();
    /**
     * The subset of mShareAppList whose mask has the network code 32768.
     */
    private List<AppInfo> mNetUidAppList = new ArrayList<AppInfo>();

    public static class AppInfo {
        public Drawable mAppIcon;
        public String mAppLabel;
        public String mPkgName;
        public int mAppUid;
        /** Bit mask of the permission codes the app requests. */
        public int mPermissionCode;
        /** The app's permissionCfg, 0 when it has no row. */
        public int mPermissionCfg;

        public AppInfo(Context context, ApplicationInfo app) {
            PackageManager pm = context.getPackageManager();
            mAppIcon = app.loadIcon(pm);
            mAppLabel = app.loadLabel(pm).toString();
            mPkgName = app.packageName;
            mAppUid = app.uid;
            String[] requested = null;
            try {
                // When the package can't be found, requested stays null and only table entries
                // that need no Android permission still match.
                requested = pm.getPackageInfo(mPkgName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            for (Permission permission : PermissionTableManager.getInstance(context).getPermissionTable()) {
                if (permission.isRequestedBy(requested)) {
                    // background SMS (32) and background call (64) are requested together
                    int code = permission.getPermissionCode();
                    // E.g. an app with SEND_SMS gets 32 | 64 = 96, so it is listed under code 32
                    // and also matches a lookup for 64.
                    mPermissionCode |= (code == 32) ? (32 | 64) : code;
                }
            }
            // This is one database query per app, run during every reload.
            mPermissionCfg = readPermissionCfg(context, mAppUid);
        }

        /**
         * Copies field by field; the icon Drawable is the same object, not a copy.
         */
        public AppInfo(AppInfo other) {
            mAppIcon = other.mAppIcon;
            mAppLabel = other.mAppLabel;
            mPkgName = other.mPkgName;
            mAppUid = other.mAppUid;
            mPermissionCode = other.mPermissionCode;
            mPermissionCfg = other.mPermissionCfg;
        }
    }

    public static class DBLogItem {
        public Drawable mAppIcon;
        public String mAppLabel;
        public String mPermissionDescriptionString;
        public String mIsBlockedString;
        public long mActionTime;
    }

    private DBAdapter(Context context) {
        mContext = context;
    }

    /**
     * One instance per process; a new application context (a new process) starts it anew.
     */
    public static synchronized DBAdapter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity; a different application context gets a new instance
        // whose lists stay empty until a load.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DBAdapter(appContext);
        }
        return sInstance;
    }

    private static int readPermissionCfg(Context context, int uid) {
        Cursor cursor = DBHelper.getInstance(context).queryOneDataByUid("permissionCfg", uid);
        try {
            // A uid with no permissionCfg row reads as 0, nothing blocked.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("permissionCfg")) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * (Re)loads the app list and the network list (the apps that request INTERNET).
     */
    private synchronized void loadAppLists() {
        // Fresh lists are filled and assigned only at the end, so the fields only ever hold
        // finished lists.
        List<AppInfo> apps = new ArrayList<AppInfo>();
        List<AppInfo> netApps = new ArrayList<AppInfo>();
        for (ApplicationInfo app : mContext.getPackageManager().getInstalledApplications(0)) {
            // Apps with FLAG_SYSTEM set are left out entirely.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                AppInfo appInfo = new AppInfo(mContext, app);
                apps.add(appInfo);
                if ((appInfo.mPermissionCode & 32768) != 0) {
                    netApps.add(appInfo);
                }
            }
        }
        mShareAppList = apps;
        mNetUidAppList = netApps;
    }

    /**
     * refreshAllCachedData, refreshAllAppList, init and refreshAllNetWorkCachedData all run the
     * same full reload.
     */
    public void refreshAllCachedData() {
        loadAppLists();
    }

    public void refreshAllAppList() {
        loadAppLists();
    }

    public void init() {
        loadAppLists();
    }

    public void refreshAllNetWorkCachedData() {
        loadAppLists();
    }

    public List<AppInfo> getShareAppList() {
        return mShareAppList;
    }

    public List<AppInfo> getNetUidAppList() {
        return mNetUidAppList;
    }

    public List<AppInfo> getAppListByPermission(Permission permission) {
        List<AppInfo> result = new ArrayList<AppInfo>();
        for (AppInfo app : mShareAppList) {
            // Any shared bit counts: asking with code 32 matches an app whose mask is 96.
            if ((app.mPermissionCode & permission.getPermissionCode()) != 0) {
                result.add(app);
            }
        }
        return result;
    }

    public int getAppCountRequestedPermission(Permission permission) {
        return getAppListByPermission(permission).size();
    }

    public AppInfo getAppInfoFromSystem(int uid) {
        // Null when ShareLib finds no app for the uid; the result is not added to the cached
        // lists.
        ApplicationInfo app = ShareLib.getApplicationInfo(mContext, uid);
        return (app == null) ? null : new AppInfo(mContext, app);
    }

    /**
     * Clears (allowed) or sets (not allowed) the permissionType bits in the cached config of the
     * uid's app.
     */
    public synchronized void updateAppBlockedPermission(int uid, String pkgName, int permissionType,
            boolean allowed) {
        // Only the cache changes; the database has to be written on its own, e.g. with
        // DBHelper.setAppOperation. Example: cfg 0x2008 with permissionType 8 and allowed gives
        // 0x2000.
        for (AppInfo app : mShareAppList) {
            if (app.mAppUid == uid) {
                app.mPermissionCfg = allowed ? (app.mPermissionCfg & ~permissionType)
                        : (app.mPermissionCfg | permissionType);
            }
        }
    }

    /**
     * Re-reads the uid's config from the database into the cached entries.
     */
    public synchronized void updateStateForApp(int uid) {
        int cfg = readPermissionCfg(mContext, uid);
        // Every entry with this uid gets the value, not just the first.
        for (AppInfo app : mShareAppList) {
            if (app.mAppUid == uid) {
                app.mPermissionCfg = cfg;
            }
        }
    }

    /**
     * @return the log records, newest first
     */
    public List<DBLogItem> createNewLogList() {
        List<DBLogItem> logList = new ArrayList<DBLogItem>();
        PackageManager pm = mContext.getPackageManager();
        PermissionTableManager table = PermissionTableManager.getInstance(mContext);
        // The whole table is read through one cursor, closed in finally even if a row fails.
        Cursor cursor = DBHelper.getInstance(mContext).getReadableDatabase().query("logRecord", null,
                null, null, null, null, "time DESC");
        try {
            while (cursor.moveToNext()) {
                DBLogItem item = new DBLogItem();
                String pkgName = cursor.getString(cursor.getColumnIndex("packageName"));
                ApplicationInfo app = ShareLib.getApplicationInfo(mContext, pkgName);
                // Log rows of an app no longer found stay visible, with no icon and the package
                // name as label.
                item.mAppIcon = (app == null) ? null : app.loadIcon(pm);
                item.mAppLabel = (app == null) ? pkgName : app.loadLabel(pm).toString();
                int permissionType = cursor.getInt(cursor.getColumnIndex("permissionType"));
                Permission permission = table.getPermissionObjectByPermissionType(
                        (permissionType == 64) ? 32 : permissionType);
                // Codes not in the table give an empty description instead of failing.
                item.mPermissionDescriptionString = (permission == null) ? "" : permission.getmPermissionNames();
                // Only operation 2 counts as blocked; any other value shows as allowed.
                boolean blocked = cursor.getInt(cursor.getColumnIndex("operation")) == 2;
                item.mIsBlockedString = mContext.getString(blocked ? R.string.log_blocked : R.string.log_allowed);
                item.mActionTime = cursor.getLong(cursor.getColumnIndex("time"));
                logList.add(item);
            }
        } finally {
            cursor.close();
        }
        return logList;
    }
}
