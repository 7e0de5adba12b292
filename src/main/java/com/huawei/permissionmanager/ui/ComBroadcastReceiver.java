/*
 * Reacts to system and in-app broadcasts for a permission manager: on boot it starts HoldService
 * and rebuilds the per-app network database on a background thread; on task switches it warns
 * about the foreground app's network block and sensitive permissions; on permission events it
 * posts notifications. A foreground app whose mobile or Wi-Fi bit is set in its permissionCfg row
 * gets a system-alert dialog whose confirm button sends an allow command over the reserved "netd"
 * local socket, waits for the matching acknowledgement and only then records the change in
 * DBHelper and broadcasts it. onReceive copies intent extras into instance fields that the
 * notification and dialog methods read later, so each handler relies on onReceive having filled
 * them first.
 */
package com.huawei.permissionmanager.ui;

import android.app.AlertDialog;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.permission.HoldService;
import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBAdapter.AppInfo;
import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.utils.NumberUtil;
import com.huawei.permissionmanager.utils.ShareLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds per-broadcast state in fields: mContext is set at the start of every onReceive, and the
 * mCmd* fields plus mPermissionCfg carry the dialog's target app and network bit from
 * checkShowToast to the dialog's click listener.
 */
public class ComBroadcastReceiver extends BroadcastReceiver {

    /**
     * Connection to netd made by initSocket; it stays set after being closed in the confirm
     * handler.
     */
    private LocalSocket mSocket = null;
    private LocalSocketAddress mSocketAddress;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Package, uid and key ("mobile" or "wifi") of the app the network dialog is about, filled by
     * checkShowToast before showDialog runs.
     */
    private String mCmdPkgName;
    private int mCmdUid;
    private String mCmdKey;
    private int mCallerUid;
    /**
     * Event type from the "eventType" extra; selects the notification text array and is part of
     * the notification id.
     */
    private int mPermissionType;
    private int mPermissionOp;
    /**
     * Single network bit (0x2000 or 0x4000) that triggered the dialog; showDialog compares it with
     * 8192 and 16384, the same values in decimal.
     */
    private int mPermissionCfg;
    private String mPkgName;
    private String mCallNumber;
    private Context mContext;
    private AlertDialog mPromptViewDialog = null;
    /**
     * Written from the boot thread in mRunnable, so it is only meaningful once that thread has
     * finished.
     */
    private List<AppInfo> mNetUidAppList = null;
    /**
     * Runs off the main thread because listing every installed package twice and adjusting the
     * database is too slow for onReceive.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("ComBroadcastReceiver", " mNetUidAppList = getAllNetAppList();");
            mNetUidAppList = getAllNetAppList();
            Log.d("ComBroadcastReceiver", "mNetUidAppList = DBAdapter.getInstance(mContext).getNetUidAppList();");
            // Only after the list is built does the database get reconciled against it; the order
            // matters because adjustDB receives the list just computed.
            DBHelper.getInstance(mContext).adjustDB(mNetUidAppList, mContext);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ComBroadcastReceiver", "ComBroadcastReceiver action = " + intent.getAction());
        String action = intent.getAction();
        mContext = context;
        String currentProcess = null;
        // Boot starts HoldService and the database rebuild, and none of the permission handling
        // below runs for this action.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            context.startService(new Intent(context, HoldService.class));
            new Thread(mRunnable).start();
            Log.d("ComBroadcastReceiver", "DBHelper.getInstance(mContext).initOrAdjustDB(mNetUidAppList);");
            Log.d("ComBroadcastReceiver", "Start Hold Service");
        } else {
            // Task-state changes are handled before the notification setting is checked, so the
            // network dialog and permission toast appear even when notifications are switched off.
            if (action.equals("android.server.am.ActivityStack.taskstatechange")) {
                Bundle bundle = intent.getExtras();
                currentProcess = bundle.getString("currentProcess");
                checkShowToast(currentProcess);
            }
            // Everything in this block is skipped when the notification setting equals 1; the
            // extras are read for every remaining action, and missing ints default to 0.
            if (DBHelper.getInstance(context).getNotificationCfg() != 1) {
                mCallerUid = intent.getIntExtra("callerUid", 0);
                mPermissionOp = intent.getIntExtra("permissionOp", 0);
                Bundle bundle = intent.getExtras();
                mPermissionType = bundle.getInt("eventType");
                // Only the two types whose notification texts include a phone number (32 and 64)
                // carry "telNumber"; it arrives URI-encoded and is decoded once here.
                if (32 == mPermissionType || 64 == mPermissionType) {
                    mCallNumber = Uri.decode(intent.getStringExtra("telNumber"));
                }
                // Sent by the permit button of the notice-manager notification; stores operation
                // value 2 for permission 4096 and removes that notification by its fixed id
                // 1161500.
                if (action.equals("com.huawei.permissionmanager.notification.allow")) {
                    Log.d("ComBroadcastReceiver", "Combroadcast Receiver, process NOTIFICATION_ALLOW");
                    String pkgName = intent.getExtras().getString("pkgName");
                    int uid = intent.getExtras().getInt("uid");
                    DBHelper.getInstance(mContext).setAppOperation(uid, pkgName,
                            4096, 2);
                    NotificationManager notificationManager = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1161500);
                }
                // Sent by the refuse button; it records the same operation as the allow branch but
                // additionally switches off notifications for the package.
                if (action.equals("com.huawei.permissionmanager.notification.refuse")) {
                    Log.d("ComBroadcastReceiver", "Combroadcast Receiver, process NOTIFICATION_REFUSE");
                    String pkgName = intent.getExtras().getString("pkgName");
                    int uid = intent.getExtras().getInt("uid");
                    DBHelper.getInstance(mContext).setAppOperation(uid, pkgName,
                            4096, 2);
                    NotificationSwitchClickListener.setNotificationEnabled(pkgName, false);
                    NotificationManager notificationManager = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1161500);
                }
                if (action.equals("com.huawei.permissionmanager.private")) {
                    Log.d("ComBroadcastReceiver", "ComBroadcastReceiver: process com.huawei.permissionmanager.private !!!!!");
                    createPrivacyAccessNotification();
                }
                // Posts the notice only if the caller's first package still has notifications
                // enabled; the reflective lookup can throw, which is logged and ignored here.
                if (action.equals("com.huawei.permissionmanager.notification")) {
                    try {
                        if (areNotificationsEnabledForPackage(mCallerUid)){
                            Log.d("ComBroadcastReceiver", "ComBroadcastReceiver: com.huawei.permissionmanager.notfication !!!!!");
                            createNoticeMgrNotification(mCallerUid);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Three monitored actions share one handler; the event type extra, not the action,
                // decides which text is shown.
                if (action.equals("com.huawei.permissionmanager.wiretap")
                        || action.equals("com.huawei.permissionmanager.takepicture")
                        || action.equals("com.huawei.permissionmanager.absorption")) {
                    Log.d("ComBroadcastReceiver", "received broadcast of security monitor!");
                    handleSecurity();
                }
            }
        }
    }

    /**
     * Looks up the foreground package's permissionCfg row, offers to lift a network block for the
     * active network type unless the user has muted prompts for that package, then toasts the
     * sensitive permissions the app holds; any exception ends the method quietly, and the cursor
     * is always closed.
     */
    private void checkShowToast(String pkgName) {
        Toast toast = null;
        Cursor cursor = null;
        // Cleared so a stale key from an earlier prompt never reaches the dialog when no prompt is
        // shown this time.
        mCmdKey = null;
        try {
            DBHelper helper = DBHelper.getInstance(mContext);
            ApplicationInfo appInfo = ShareLib.getApplicationInfo(mContext, pkgName);
            // A package that cannot be resolved is looked up under uid 0; if no row exists,
            // neither dialog nor toast appears.
            int uid = 0;
            if (appInfo != null) {
                uid = appInfo.uid;
            }
            cursor = helper.queryOneDataByUid("permissionCfg", uid);
            if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                return;
            }
            int permissionCfg = cursor.getInt(cursor.getColumnIndex("permissionCfg"));
            // A non-empty value here means "don't remind me again" was checked in an earlier
            // dialog for this package.
            String mNoteFlags = mContext.getSharedPreferences("note_preferences", Context.MODE_PRIVATE).
                    getString(pkgName, "");
            if (mNoteFlags.isEmpty()) {
                int networkType = getNetworkType();
                // Only the bit matching the currently active network counts: on mobile (0) bit
                // 0x2000 is checked, on Wi-Fi (1) bit 0x4000, and with no or another network (-1)
                // no dialog is shown.
                switch (networkType) {
                case 0:
                    if ((permissionCfg & 0x2000) != 0) {
                        mPermissionCfg = 0x2000;
                        mCmdKey = "mobile";
                        mCmdPkgName = pkgName;
                        mCmdUid = uid;
                        showDialog();
                    }
                    break;
                case 1:
                    if ((permissionCfg & 0x4000) != 0) {
                        mPermissionCfg = 0x4000;
                        mCmdKey = "wifi";
                        mCmdPkgName = pkgName;
                        mCmdUid = uid;
                        showDialog();
                    }
                    break;

                default:
                    break;

                }
            }
            // The toast is independent of the dialog and appears whenever at least one of the
            // listed permission bits is set.
            String str = getToastMessage(permissionCfg, pkgName);
            if (!str.equals("")) {
                toast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the comma-joined names of the permission bits set in permissionCfg, in the fixed
     * order 1, 4, 2, 8, 0x10, 0x800, then fills front_str with the names and the app label;
     * returns "" when none are set. Example: cfg 13 (1|4|8) gives the contacts, message and
     * location names joined by ", " as the first format argument.
     */
    public String getToastMessage(int permissionCfg, String callerPkgName) {
        String permissionNames = "";
        String frontStr = mContext.getString(R.string.front_str);
        if ((permissionCfg & 1) != 0) {
            permissionNames = permissionNames + mContext.getString(R.string.ContactsPermissionName);
        }
        if ((permissionCfg & 4) != 0){
            // permissionNames being still empty marks the first name, which gets no leading
            // separator.
            permissionNames = permissionNames + addDivision(mContext.getString(R.string.MsgPermissionName), permissionNames.equals(""));
        }
        if ((permissionCfg & 2) != 0) {
            permissionNames = permissionNames + addDivision(mContext.getString(R.string.CalllogPermissionName), permissionNames.equals(""));
        }
        if ((permissionCfg & 8) != 0){
            permissionNames = permissionNames + addDivision(mContext.getString(R.string.LocationPermissionName), permissionNames.equals(""));
        }
        if ((permissionCfg & 0x10) != 0){
            permissionNames = permissionNames + addDivision(mContext.getString(R.string.ReadPhoneCodePermission), permissionNames.equals(""));
        }
        if ((permissionCfg & 0x800) != 0){
            permissionNames = permissionNames + addDivision(mContext.getString(R.string.ReadCalendarPermission), permissionNames.equals(""));
        }
        if (!permissionNames.equals("")) {
            String appName = getAppName(callerPkgName);
            permissionNames = String.format(frontStr, permissionNames, appName);
        }
        return permissionNames;
    }

    /**
     * Returns str unchanged for the first item and prefixed with ", " otherwise.
     */
    public String addDivision(String str, boolean isFirst) {
        if (isFirst) {
            return str;
        } else {
            return ", " + str;
        }
    }

    /**
     * Opens a fresh connection to the "netd" socket in the reserved namespace and resets the
     * command sequence to 1, so the first command sent on this connection carries sequence 1;
     * refuses with NullPointerException while mSocket is still set.
     */
    public void initSocket() throws NullPointerException, IOException {
        if (mSocket != null) {
            throw new NullPointerException("parameter socket is null");
        }
        // reset FirewallSocketCmdSequence to 1
        NumberUtil.setSocketCmdSequence(1);
        // construct socket and socket adress
        mSocket = new LocalSocket();
        mSocketAddress = new LocalSocketAddress("netd", LocalSocketAddress.Namespace.RESERVED);
        try {
            mSocket.connect(mSocketAddress);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * Sends one allow command and reads acknowledgements until one contains "allow <type> <uid>";
     * an acknowledgement mentioning "Unknown bandwidth" fails at once, any other mismatch is
     * retried, and after 16 mismatched reads it gives up; any I/O error also yields false.
     */
    private boolean processNetwork(String netWorkType, int cmdUid) {
        byte[] cmd = null;
        String socketAck = null;
        boolean isCmdExecuted = false;
        final int maxTime = 16;
        int i = 0;
        if (mOutputStream == null) {
            return false;
        }
        try {
            // getAllowCmd can return null on an encoding error, which makes write throw and lands
            // in the catch below.
            cmd = getAllowCmd(netWorkType, cmdUid);
            mOutputStream.write(cmd);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ComBroadcastReceiver", "exception : mOutputStream write failed");
            return false;
        }
        try {
            while (!isCmdExecuted) {
                if (i < maxTime) {
                    socketAck = getSocketAck(mInputStream);
                    // A key other than "mobile" or "wifi" yields an empty keyword, which every
                    // acknowledgement contains, so the first read counts as success.
                    isCmdExecuted = socketAck.contains(getSuccessMsgKeyword(netWorkType, cmdUid));
                    if (!isCmdExecuted) {
                        // getNetdState returns false only for the "Unknown bandwidth" reply, which
                        // is treated as a final refusal rather than a retry.
                        if (getNetdState(socketAck)) {
                            i++;
                            Log.i("ComBroadcastReceiver", "error: netd refuse to run command. message return = " + socketAck
                                    + " ---> retry read from mSocketInputStream");
                        } else {
                            return false;
                        }
                    }
                } else {
                    Log.i("ComBroadcastReceiver", "error: net refuse to run command for " + maxTime
                            + " times! cmd won't be sent any more");
                    return false;
                }
            }
            Log.d("ComBroadcastReceiver", "ACK = " + socketAck);
            Log.d("ComBroadcastReceiver", "isCmdExecuted = " + isCmdExecuted);
            // Reached only with isCmdExecuted true, since every failing path has already returned.
            if (!isCmdExecuted) {
                Log.i("ComBroadcastReceiver", "error: netd refuse to run command. message return = " + socketAck);
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ComBroadcastReceiver", "exception : mInputStream read failed");
            return false;
        }
    }

    /**
     * True unless the reply contains "Unknown bandwidth".
     */
    private boolean getNetdState(String socketAck) {
        boolean isNoBandwidthSetting = socketAck.contains("Unknown bandwidth");
        return !isNoBandwidthSetting;
    }

    /**
     * Builds the text netd echoes on success, for example "allow mobile 10050" for uid 10050; any
     * other key gives "".
     */
    private String getSuccessMsgKeyword(String cmdKey, int uid) {
        String str = "";
        Log.d("ComBroadcastReceiver", "type = " + cmdKey);
        if (cmdKey.equals("mobile")) {
            str = "allow mobile" + " " + uid;
        } else if (cmdKey.equals("wifi")) {
            str = "allow wifi" + " " + uid;
        }
        return str;
    }

    //return socket data from mInputStream; a read error is thrown to the caller
    private String getSocketAck(InputStream mSocketInputStream) throws IOException {
        String str = null;
        try {
            byte[] buffer_ack = new byte[1024];
            int realReadLen = mSocketInputStream.read(buffer_ack);
            // The result array is one byte longer than the bytes read, so the decoded string ends
            // with an extra NUL character; a single read returns at most 1024 bytes.
            byte[] buffer_ack_final = new byte[realReadLen + 1];
            for (int i = 0; i < realReadLen; i++) {
                buffer_ack_final[i] = buffer_ack[i];
            }
            str = new String(buffer_ack_final, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    //return Cmd only when there is no exception
    private byte[] getAllowCmd(String cmdKey, int cmdUid) {
        String cmd = null;
        try {
            cmd = "";
            if (cmdKey.equals("mobile")) {
                cmd = "0"
                        + " " + "bandwidth" + " " + "firewall" + " " + "allow"
                        + " " + "mobile" + " " + cmdUid + " " + NumberUtil.getSocketCmdSequence();
            } else if (cmdKey.equals("wifi")) {
                cmd = "0"
                        + " " + "bandwidth" + " " + "firewall" + " " + "allow"
                        + " " + "wifi" + " " + cmdUid + " " + NumberUtil.getSocketCmdSequence();
            }
            NumberUtil.increaseSocketCmdSequence();
            StringBuilder str = new StringBuilder(cmd);
            str.append('\0');
            Log.d("ComBroadcastReceiver", "cmd = " + cmd);
            return str.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a non-cancellable system-alert dialog naming the app and network type from the mCmd*
     * fields and mPermissionCfg; confirming sends the allow command to netd and records it, and
     * the checkbox stores or clears the per-package mute flag read by checkShowToast.
     */
    public void showDialog() {
        // Theme resolved by name at runtime; when it is not found, getIdentifier returns 0 and the
        // builder falls back to the default dialog theme.
        int theme = mContext.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, theme);
        builder.setPositiveButton(R.string.open_permission, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Uid 0 means the package could not be resolved in checkShowToast, so there is
                // nothing to allow.
                if (0 == mCmdUid) {
                    return;
                }
                Cursor cursor = null;
                try {
                    DBHelper helper = DBHelper.getInstance(mContext);
                    cursor = helper.queryOneDataByUid("permissionCfg", mCmdUid);
                    if (cursor == null || cursor.getCount() == 0) {
                        return;
                    }
                    // nothing to do when the network is no longer prohibited
                    if (cursor.moveToFirst()
                            && (mPermissionCfg & cursor.getInt(cursor.getColumnIndex("permissionCfg"))) == 0) {
                        return;
                    }
                } catch (Exception e) {
                    // a failed lookup still sends the allow command
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // initSocket's refusal when a socket is still held and its connection errors are
                // only logged here; processNetwork then reports failure itself when no output
                // stream exists.
                try {
                    initSocket();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Intent intent = new Intent("com.huawei.permission.checkboxchanged");
                // The database is updated only after netd has acknowledged, so the stored state
                // never claims access that the firewall did not grant.
                if (processNetwork(mCmdKey, mCmdUid)) {
                    long returnValue = 0;
                    if (mCmdKey.equals("mobile")) {
                        // Stores operation value 1 under the bit matching the network key (8192
                        // mobile, 16384 Wi-Fi); a positive return means the row changed and
                        // listeners are told via "checkboxchanged" with the app's uid.
                        returnValue = DBHelper.getInstance(mContext).setAppOperation(mCmdUid, mCmdPkgName,
                                8192, 1);
                    } else if (mCmdKey.equals("wifi")) {
                        returnValue = DBHelper.getInstance(mContext).setAppOperation(mCmdUid, mCmdPkgName,
                                16384, 1);
                    } else {
                        Log.e("ComBroadcastReceiver", "mNetWorkType is wrong = " + mCmdKey);
                    }
                    if (returnValue > 0) {
                        intent.putExtra("AppUid", mCmdUid);
                        mContext.sendBroadcast(intent);
                    } else {
                        Log.e("ComBroadcastReceiver", "update database error ,restore netd set!");
                    }
                } else {
                    Log.i("ComBroadcastReceiver", "block / allow network failed! uid = " + mCmdUid);
                }
                // The connection is used for one command only and is closed after every attempt,
                // successful or not.
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Dismissing changes nothing; the block stays in place.
        builder.setNegativeButton(R.string.close_permission, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                return;
            }
        });

        mPromptViewDialog = builder.create();
        View dialog_view = mPromptViewDialog.getLayoutInflater().inflate(R.layout.network_alert_dialog, null);
        mPromptViewDialog.setView(dialog_view);
        CheckBox cb = (CheckBox) dialog_view.findViewById(R.id.chk);
        // The mute checkbox always starts unchecked; its listener writes or removes the preference
        // immediately on each toggle, not when a button is pressed.
        cb.setChecked(false);
        TextView alert_message = (TextView) dialog_view.findViewById(R.id.alert_message);
        String str = getAppName(mCmdPkgName);

        // Neither title nor message is set if mPermissionCfg holds any value other than 8192 or
        // 16384.
        if (mPermissionCfg == 8192) {
            mPromptViewDialog.setTitle(R.string.network_alert_mobile);
            alert_message.setText("[" + str + "]  " + mContext.getString(R.string.network_mobile_message));
        } else if (mPermissionCfg == 16384) {
            mPromptViewDialog.setTitle(R.string.network_alert_wifi);
            alert_message.setText("[" + str + "]  " + mContext.getString(R.string.network_wifi_message));
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences mNoteFlagsShared = mContext.getSharedPreferences("note_preferences", Context.MODE_PRIVATE);
                String mNoteFlags = mNoteFlagsShared.getString(mCmdPkgName, "");
                SharedPreferences.Editor editor = mNoteFlagsShared.edit();
                // The stored value is the package name itself; only its non-emptiness is checked
                // in checkShowToast.
                if (isChecked && mNoteFlags.isEmpty()) {
                    editor.putString(mCmdPkgName, mCmdPkgName);
                    editor.commit();
                } else if (!isChecked && !mNoteFlags.isEmpty()) {
                    editor.remove(mCmdPkgName);
                    editor.commit();
                }
            }
        });
        mPromptViewDialog.setCanceledOnTouchOutside(false);
        mPromptViewDialog.setCancelable(false);
        // A receiver has no activity window to attach to, so the dialog is given a system-alert
        // window type to appear over whatever app is in front.
        mPromptViewDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mPromptViewDialog.show();
    }

    /**
     * Returns the app's label with every whitespace character removed, or "" when the package is
     * not installed.
     */
    private String getAppName(String pkgName) {
        PackageManager mPackageManager = mContext.getPackageManager();
        ApplicationInfo mApp;
        String mAppName = "";
        try {
            mApp = mContext.getPackageManager().getApplicationInfo(pkgName, 0);
            if (mApp != null) {
                mAppName = mApp.loadLabel(mPackageManager).toString().replaceAll("\\s", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mAppName;
    }

    /**
     * Maps the active network to 0 for mobile, 1 for Wi-Fi and -1 for no connection or any other
     * type.
     */
    private int getNetworkType() {
        ConnectivityManager conManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (null != networkInfo) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 0;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Collects the apps that should appear in the network list: apps with a uid that requests
     * INTERNET and belongs to exactly one package, excluding most system apps, and the one package
     * named in the else branch, which is added regardless of its uid as long as the traffic list
     * is non-empty.
     */
    public List<AppInfo> getAllNetAppList() {
        List<AppInfo> mNetAppList=Collections.synchronizedList(new ArrayList<AppInfo>());
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> appcationsList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        ArrayList<Integer> mTrafficUid = getAllTrafficUid();
        for (ApplicationInfo app : appcationsList) {
            // System apps installed under /data/cust are kept unless their process name contains
            // one of the two listed prefixes; other system apps are dropped if they live in
            // /system/app or carry one of those prefixes.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                if (app.sourceDir.contains("/data/cust")) {
                    if (app.processName != null && (app.processName.contains("com.huawei") || app.processName.contains("com.android"))) {
                        Log.d("ComBroadcastReceiver", "huawei cust app = " + app.processName);
                        continue;
                    } else {
                        Log.d("ComBroadcastReceiver", "Cust app processName = " + app.processName);
                    }
                } else {
                    if (app.sourceDir.contains("/system/app")) {
                        continue;
                    }
                    if (app.processName != null && (app.processName.contains("com.huawei") || app.processName.contains("com.android"))) {
                        continue;
                    }
                }
            }
            // Shared uids give more than one package here and are left out, since a firewall rule
            // per uid would affect every package sharing it.
            String[] pkgs = pm.getPackagesForUid(app.uid);
            for (Integer uid : mTrafficUid) {
                if (uid.intValue() == app.uid && pkgs.length == 1) {
                    AppInfo appInfo = new AppInfo(mContext, app);
                    mNetAppList.add(appInfo);
                    break;
                } else if (app.packageName.equals("com.google.android.gsf")) {
                    AppInfo appInfoTemp = new AppInfo(mContext, app);
                    mNetAppList.add(appInfoTemp);
                    break;
                }
            }
        }
        return mNetAppList;
    }

    /**
     * Lists the uid of every installed package that requests INTERNET and whose enabled state is
     * not "disabled"; a uid shared by several packages appears once per qualifying package.
     */
    synchronized private ArrayList<Integer> getAllTrafficUid() {
        PackageInfo mPackageInfo;
        ArrayList<Integer> mTrafficUid = new ArrayList<Integer>();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (Iterator<PackageInfo> iterator = list.iterator(); iterator.hasNext();) {
            mPackageInfo = iterator.next();
            String str[] = mPackageInfo.requestedPermissions;
            if (str != null && str.length > 0) {
                for (int i = 0; i < str.length; i++) {
                    if ("android.permission.INTERNET".equals(str[i]) && PackageManager.COMPONENT_ENABLED_STATE_DISABLED != pm.getApplicationEnabledSetting(mPackageInfo.packageName)) {
                        mTrafficUid.add(Integer.valueOf(mPackageInfo
                                .applicationInfo.uid));
                        break;
                    }
                }
            }
        }
        return mTrafficUid;
    }

    /**
     * Checks whether the first package mapped to uid may post notifications; returns false when
     * the uid has no packages or the lookup fails, since exceptions are caught and logged.
     */
    boolean areNotificationsEnabledForPackage(int uid) throws Exception {
        PackageManager packageManager = mContext.getPackageManager();
        boolean ret = false;
        String[] strArray;
        if (packageManager == null) {
             Log.e("ComBroadcastReceiver", "packageManager = " + null);
        } else {
            try {
                strArray = packageManager.getPackagesForUid(uid);
                if (strArray == null || strArray.length <= 0) {
                 Log.e("ComBroadcastReceiver", "pkgNames = " + null);
                } else {
                    String str = strArray[0];
                    ret = areNotificationsEnabledForPackage(INotificationManager.Stub.
                        asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE)), str);
                 Log.e("ComBroadcastReceiver", "ret =" + ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
           }
        }
        return ret;
    }

    /**
     * Calls areNotificationsEnabledForPackage(String) on the notification service by reflection; a
     * missing method throws NoSuchMethodException to the caller.
     */
    private boolean areNotificationsEnabledForPackage(INotificationManager iNotificationManager,
            String pkgName) throws Exception {
        Method method = iNotificationManager.getClass().getMethod(
                "areNotificationsEnabledForPackage", String.class);
        return (Boolean) method.invoke(iNotificationManager, pkgName);
    }

    /**
     * Packs uid and event type into one id: uid times 16 plus the bit length of the type. Example:
     * uid 10050 and type 128 (shifted 8 times to 0) give 160800 + 8 = 160808; two types with the
     * same highest bit share an id, and a bit length of 16 or more overlaps the next uid's range.
     */
    private int getNotificationID(int callerUid, int permissionType) {
        int notificationID = callerUid * 16;
        int permissionID = 0;
        while (permissionType > 0) {
            permissionType = permissionType >> 1;
            permissionID++;
        }
        return notificationID + permissionID;
    }

    /**
     * Posts the privacy-access notice for mCallerUid and mPermissionType as set by onReceive; the
     * fixed id 1161459 means each notice replaces the previous one, and tapping opens
     * MainActivity.
     */
    private void createPrivacyAccessNotification() {
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        AppInfo appInfoFromSystem = DBAdapter.getInstance(mContext).getAppInfoFromSystem(mCallerUid);
        if (appInfoFromSystem != null) {
            String contentTitle = mContext.getString(R.string.notification_privacy_access);
            // Assumes the permission table knows mPermissionType; the returned object is
            // dereferenced without a check.
            String permissionName = PermissionTableManager.getInstance(mContext).
                    getPermissionObjectByPermissionType(mPermissionType).getmPermissionNames();
            String titleStr = String.format(contentTitle, appInfoFromSystem.mAppLabel, permissionName);
            String contentText = mContext.getString(R.string.click_to_config);
            Intent it = new Intent();
            it.setClass(mContext, MainActivity.class);
            PendingIntent pit = PendingIntent.getActivity(mContext, 1161459,
                it, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setSmallIcon(R.drawable.permission_manager_37x42)
                    .setTicker(titleStr)
                    .setContentTitle(titleStr)
                    .setContentText(contentText)
                    .setContentIntent(pit)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true);

            NotificationManager nm = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(1161459, mBuilder.getNotification());
        } else {
            Log.e("ComBroadcastReceiver", "can't get appInfo 1:" + appInfoFromSystem + "   mCallerUid" + mCallerUid);
        }
    }

    /**
     * Posts the notice for an app's notifications with refuse and permit buttons; they broadcast
     * the refuse and allow actions handled in onReceive, carrying the uid and package, and tapping
     * the body opens PermissionSettingActivity for permission 4096.
     */
    private void createNoticeMgrNotification(int nmCallerUid) {
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        AppInfo appInfoFromSystem = DBAdapter.getInstance(mContext).getAppInfoFromSystem(nmCallerUid);
        if (appInfoFromSystem != null) {
            String contentTitle = String.format(mContext.getString(R.string.notification_manager_notify), appInfoFromSystem.mAppLabel);
            String contentText = String.format(mContext.getString(R.string.popup_format_bg_notification), appInfoFromSystem.mAppLabel);
            Intent it = new Intent();
            it.setAction("com.huawei.permissionmanager.notification.allow");
            it.putExtra("uid", nmCallerUid);
            it.putExtra("pkgName", appInfoFromSystem.mPkgName);
            Intent mit = new Intent();
            mit.setAction("com.huawei.permissionmanager.notification.refuse");
            mit.putExtra("uid", nmCallerUid);
            mit.putExtra("pkgName", appInfoFromSystem.mPkgName);
            Intent itent = new Intent();
            itent.setClass(mContext, PermissionSettingActivity.class);
            itent.putExtra("permissionType", 4096);
            itent.putExtra("uid", nmCallerUid);
            itent.putExtra("pkgName", appInfoFromSystem.mPkgName);
            // All three pending intents share request code 1161500; they stay distinct because the
            // two broadcasts differ by action and the third is an activity intent, while
            // FLAG_CANCEL_CURRENT replaces any earlier ones with the same action.
            PendingIntent pit = PendingIntent.getBroadcast(mContext, 1161500,
                it, PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent mpit = PendingIntent.getBroadcast(mContext, 1161500,
                mit, PendingIntent.FLAG_CANCEL_CURRENT);
            PendingIntent itpit = PendingIntent.getActivity(mContext, 1161500,
                itent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setSmallIcon(R.drawable.permission_manager_37x42)
                    .setTicker(contentTitle)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(itpit)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .addAction(R.drawable.notification_cancel, mContext.getString(R.string.refuse), mpit)
                    .addAction(R.drawable.notification_confirm, mContext.getString(R.string.permit), pit)
                    .setAutoCancel(true);

            NotificationManager nm = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id that the allow and refuse branches cancel, so answering either
            // button removes this notice.
            nm.notify(1161500, mBuilder.getNotification());
        } else {
            Log.e("ComBroadcastReceiver", "can't get appInfo 2:" + appInfoFromSystem + "   mCallerUid" + mCallerUid);
        }
    }
    /**
     * Posts a per-event notification whose text comes from a string array chosen by
     * mPermissionType and indexed by permissionOp; negative ops, ops beyond the array and unknown
     * types post nothing.
     */
    private void createNotification(ApplicationInfo appInfo,int permissionOp){
        if(permissionOp >=0){
            String format=null;
            PackageManager packageManager = mContext.getPackageManager();
            switch (mPermissionType) {
            case 32:
                String[] notiContent = mContext.getResources().getStringArray(R.array.notifi_format_sms);
                if (permissionOp < notiContent.length) {
                    // Types 32 and 64 fill in the app label and the decoded phone number; 128 and
                    // 1024 use the label only.
                    format = String.format(notiContent[permissionOp], appInfo.loadLabel(packageManager),mCallNumber);
                } else {
                     return;
                }
                break;
            case 64:
                String[] notiContent1 = mContext.getResources().getStringArray(R.array.notifi_format_call);
                if (permissionOp < notiContent1.length) {
                    format = String.format(notiContent1[permissionOp], appInfo.loadLabel(packageManager),mCallNumber);
                } else {
                     return;
                }
                break;
            case 128:
                String[] notiContent2 = mContext.getResources().getStringArray(R.array.notifi_format_record);
                if (permissionOp < notiContent2.length) {
                    format = String.format(notiContent2[permissionOp], appInfo.loadLabel(packageManager));
                } else {
                    return;
                }
                break;
            case 1024:
                String[] notiContent3 = mContext.getResources().getStringArray(R.array.notifi_format_camera);
                if (permissionOp < notiContent3.length) {
                    format = String.format(notiContent3[permissionOp], appInfo.loadLabel(packageManager));
                } else {
                     return;
                }
                break;
            default:
                Log.e("ComBroadcastReceiver", "Unknow Type");
                return;
            }
            Notification notification = new Notification(R.drawable.permission_manager_37x42, format, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Intent intent = new Intent();
            int notificationID = getNotificationID(mCallerUid, mPermissionType);
            PendingIntent contentIntent;
            // Op 0 on the two number-carrying types opens the pop-up that lets the user decide for
            // that number; every other case opens AutoDefenseActivity filtered to the event type.
            if (permissionOp!=0||((32!=mPermissionType)&&(64!=mPermissionType))){
                intent.setClass(mContext, AutoDefenseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("permissionType", mPermissionType);
                intent.putExtras(bundle);
                contentIntent = PendingIntent.getActivity(mContext, notificationID, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                // mPkgName comes from handleSecurity, which sets it just before calling this
                // method.
                intent.putExtra("packageName", mPkgName);
                intent.putExtra("eventType", mPermissionType);
                intent.putExtra("appUid", mCallerUid);
                intent.putExtra("telNumber", mCallNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(mContext, PermissionSettingPopUpWindow.class);

                // Using notificationID as request code keeps the pending intents of different uid
                // and type pairs apart.
                contentIntent = PendingIntent.getActivity(mContext, notificationID, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            }
            String msg = mContext.getString(R.string.click_to_config);
            notification.setLatestEventInfo(mContext, format, msg, contentIntent);
            notification.defaults = Notification.DEFAULT_LIGHTS
                    | Notification.DEFAULT_VIBRATE;
            notification.sound = RingtoneManager
                    .getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager nm = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling first makes a repeated event of the same uid and type alert again instead
            // of silently updating the existing entry.
            nm.cancel(notificationID);
            nm.notify(notificationID, notification);
            Log.e("ComBroadcastReceiver", "create notification,notiID = " + notificationID);
        }

    }
    /**
     * Resolves mCallerUid to its application and, only if found, records its package and posts the
     * event notification; unresolved uids are ignored.
     */
    private void handleSecurity() {
        ApplicationInfo appInfo = ShareLib.getApplicationInfo(mContext, mCallerUid);
        if (appInfo != null) {
            mPkgName = appInfo.packageName;
            createNotification(appInfo,mPermissionOp);
        }
    }
}
