/*
 * Opens one SQLite database with three tables and gives the rest of the app bit-level writes on
 * each app's permissionCfg mask plus integer settings stored by name. Per-app writes read the
 * current mask, change only the given bits and write it back; the all-app write does the same in a
 * single UPDATE. adjustDB seeds rows for the cached app list, and named settings read as 0 until
 * written.
 */
package com.huawei.permissionmanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The app's SQLite store. permissionCfg holds, per app uid, the bit mask of the permission codes
 * denied or blocked for it; logRecord holds the permission uses the platform let through (1) or
 * blocked (2); settings holds the app's own settings.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "permission.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_CFG = "permissionCfg";
    private static final String TABLE_SETTINGS = "settings";
    private static DBHelper sInstance;
    private Context mContext;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * One instance per process; a new application context (a new process) opens it anew.
     */
    public static synchronized DBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DBHelper(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uid is the primary key, so each uid has at most one row and CONFLICT_IGNORE inserts can
        // skip existing ones.
        db.execSQL("CREATE TABLE permissionCfg (uid INTEGER PRIMARY KEY, packageName TEXT,"
                + " permissionCfg INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE logRecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " packageName TEXT, permissionType INTEGER, operation INTEGER, time INTEGER)");
        // name is the primary key, which setSetting's CONFLICT_REPLACE needs to overwrite a value.
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @param opType 1 clears the permissionType bits of the uid's config, 2 sets them
     * @return > 0 when written, else 0 or -1
     */
    public synchronized long setAppOperation(int uid, String pkgName, int permissionType, int opType) {
        // Checked before the database is opened, so an unknown opType changes nothing.
        if (opType != 1 && opType != 2) {
            return -1;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Read and write run under the instance lock, so two concurrent calls can't drop each
        // other's bits.
        Cursor cursor = queryOneDataByUid(TABLE_CFG, uid);
        try {
            boolean hasRow = cursor.moveToFirst();
            int cfg = hasRow ? cursor.getInt(cursor.getColumnIndex(TABLE_CFG)) : 0;
            // E.g. cfg 0x2008 with opType 1 and permissionType 8 | 1 gives 0x2000; bits outside
            // permissionType are kept.
            cfg = (opType == 1) ? (cfg & ~permissionType) : (cfg | permissionType);
            ContentValues values = new ContentValues();
            values.put(TABLE_CFG, cfg);
            if (hasRow) {
                // update returns the number of rows changed, 1 for an existing uid.
                return db.update(TABLE_CFG, values, "uid = ?", new String[] {String.valueOf(uid)});
            }
            // A missing row is created with uid and packageName and holds just the bits set by
            // this call, 0 for a clear.
            values.put("uid", uid);
            values.put("packageName", pkgName);
            // insert returns the new row id, or -1 when the insert fails.
            return db.insert(TABLE_CFG, null, values);
        } finally {
            cursor.close();
        }
    }

    public static void setAppOperationByProvider(Context context, int uid, String pkgName,
            int permissionType, int opType) {
        getInstance(context).setAppOperation(uid, pkgName, permissionType, opType);
    }

    /**
     * The same write as setAppOperation, on every app's row.
     */
    public synchronized boolean setAllAppOperation(int permissionType, int opType) {
        // Only two fixed SQL fragments can be built; permissionType is bound as an argument, not
        // written into the SQL text.
        String cfg = (opType == 1) ? "permissionCfg & ~?" : (opType == 2) ? "permissionCfg | ?" : null;
        if (cfg == null) {
            return false;
        }
        // Only existing rows change; apps without a row stay without one.
        getWritableDatabase().execSQL("UPDATE permissionCfg SET permissionCfg = " + cfg,
                new Object[] {permissionType});
        return true;
    }

    public Cursor queryOneDataByUid(String table, int uid) {
        return getReadableDatabase().query(table, null, "uid = ?", new String[] {String.valueOf(uid)},
                null, null, null);
    }

    /**
     * Gives every listed app a config row (0) when it has none; existing rows keep their settings.
     */
    public void adjustDB(List<DBAdapter.AppInfo> apps, Context context) {
        SQLiteDatabase db = getWritableDatabase();
        for (DBAdapter.AppInfo app : apps) {
            ContentValues values = new ContentValues();
            values.put("uid", app.mAppUid);
            values.put("packageName", app.mPkgName);
            // CONFLICT_IGNORE skips uids that already have a row, and new rows take permissionCfg
            // 0 from the column default.
            db.insertWithOnConflict(TABLE_CFG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public void initOrAdjustDB(List<DBAdapter.AppInfo> apps) {
        adjustDB(apps, mContext);
    }

    /** 0 until the start-monitor prompt is confirmed, then 1 = show the hold dialog, 2 = don't. */
    public int getHoldDialogCfg() {
        return getSetting("holdDialog");
    }

    public void setHoldDialogCfg(int value) {
        setSetting("holdDialog", value);
    }

    /** 0 = notifications on, 1 = off. */
    public int getNotificationCfg() {
        return getSetting("notification");
    }

    public void setNotificationCfg(int value) {
        setSetting("notification", value);
    }

    /** Per security code: 0 = defense enabled, 1 = disabled. */
    public int getAggressiveDefenseValues(int permissionCode) {
        return getSetting("aggsiveDefense" + permissionCode);
    }

    public void setAggressiveDefenseValues(int permissionCode, int value) {
        setSetting("aggsiveDefense" + permissionCode, value);
    }

    public void deleteAllData(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    private int getSetting(String name) {
        Cursor cursor = getReadableDatabase().query(TABLE_SETTINGS, new String[] {"value"}, "name = ?",
                new String[] {name}, null, null, null);
        try {
            // A missing setting reads as 0, which for holdDialog means the prompt hasn't been
            // confirmed.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void setSetting(String name, int value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // CONFLICT_REPLACE turns a second write of the same name into an overwrite.
        getWritableDatabase().insertWithOnConflict(TABLE_SETTINGS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
