/*
 * Shows a full-screen overlay asking the user to permit or refuse one app's use of a permission,
 * drawn as a system alert window with the screen dimmed and blurred behind it and with HOME
 * swallowed. The constructor inflates the layout and prepares the window params that getParams
 * hands out; updateInfo then fills in the message, icon and button listeners for one uid and
 * permission type. A button click writes the choice through DBHelper.setAppOperationByProvider and
 * then, in a finally block, calls releaseHoldService on the binder. The buttons act only after an
 * updateInfo call has returned true.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.permission.HoldService;
import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.utils.ShareLib;

import java.lang.reflect.Field;

public class HoldDialog extends LinearLayout {
    private static String LOG_TAG = "HoldDialog";

    public static int USER_IGNORED = 0;
    public static int USER_ALLOWED = 1;
    public static int USER_REFUSED = 2;

    private ImageView ivAppIcon;
    private TextView tvWarningMessage;
    private Button btnPermit;
    private Button btnRefuse;
    private TextView mTextViewHoldTitle = null;
    private TextView mTextViewHoldTip = null;

    /**
     * Public, and set by updateInfo as soon as uid and type are both nonzero, before the lookups,
     * so they change even when updateInfo later returns false.
     */
    public int mUid;

    private Context mContext;

    public int mPermissionType;

    private LinearLayout mView;

    private WindowManager.LayoutParams mWindowParams;

    /**
     * Binder whose releaseHoldService ends the hold after each button click.
     */
    private HoldService.HoldServiceBinder mService;

    public HoldDialog(Context context, HoldService.HoldServiceBinder service) {
        super(context);

        mContext = context;

        mService = service;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = (LinearLayout) inflater.inflate(R.layout.hold_dialog_activity, null);
        // Alpha runs from 0 to 255, so 150 leaves the background about 59% opaque. The layout's
        // root must have a background, or getBackground returns null here.
        mView.getBackground().setAlpha(150);

        ivAppIcon = (ImageView) mView.findViewById(R.id.iv_app_icon);
        tvWarningMessage = (TextView) mView.findViewById(R.id.tv_hold_dialog_warning_message);
        btnPermit = (Button) mView.findViewById(R.id.btn_permit);
        btnRefuse = (Button) mView.findViewById(R.id.btn_refuse);
        mTextViewHoldTitle = (TextView) mView.findViewById(R.id.tv_hold_dialog_title);
        mTextViewHoldTip = (TextView) mView.findViewById(R.id.tv_tip);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        addView(mView, layoutParams);

        mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        mWindowParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        mWindowParams.gravity = Gravity.CENTER;
        // A system alert window draws above other apps and needs the SYSTEM_ALERT_WINDOW
        // permission to be added.
        mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        // dimAmount takes effect only because FLAG_DIM_BEHIND is set next; 0.6 darkens what lies
        // behind by 60%.
        mWindowParams.dimAmount = 0.6f;

        mWindowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

        // The private flag is hidden from the SDK, so it is read by reflection
        try {
            Class<?> c = Class.forName("android.view.WindowManager$LayoutParams");
            Field field = c.getField("PRIVATE_FLAG_KEYEVENT_PASS_TO_USER_HOME");

            // This assigns rather than ORs, so it replaces any other private flags. If reflection
            // fails, privateFlags keeps its default and the dialog still shows. For a static
            // field, getInt ignores the object argument.
            mWindowParams.privateFlags = field.getInt(c);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Keeps the status bar from being pulled down while the dialog shows.
        mWindowParams.systemUiVisibility = View.STATUS_BAR_DISABLE_EXPAND;

        Log.i(LOG_TAG, "HoldDialog OnCreat");
    }

    /**
     * Returns the same params object on every call, so a caller's edits to it carry over to later
     * uses.
     */
    public WindowManager.LayoutParams getParams() {
        Log.i(LOG_TAG, "getParams LayoutParams");

        return mWindowParams;
    }

    /**
     * Returns true only when uid and type are nonzero, a Permission object exists for the type and
     * the uid resolves to an installed app; on false the views keep their earlier text, icon and
     * listeners.
     */
    public boolean updateInfo(int uid, int permissionType, String destAddr) {
        boolean isSuccess = false;

        if (uid == 0 || permissionType == 0) {
            Log.e(LOG_TAG, "Error: uid == 0 || permissionType == 0");
        } else {
            mUid = uid;
            mPermissionType = permissionType;
            Log.i(LOG_TAG, "updateInfo: uid = " + uid + " permissionType = " + permissionType);

            Permission permissionObject = null;

            // Background SMS (32) and background call (64) share one permission object
            if ((permissionType == 32) || (permissionType == 64)) {
                permissionObject = PermissionTableManager.getInstance(mContext)
                        .getPermissionObjectByPermissionType(32);
            } else {
                permissionObject = PermissionTableManager.getInstance(mContext).getPermissionObjectByPermissionType(
                        permissionType);
            }

            String permPopInfo = null;

            DBAdapter.AppInfo appInfo = null;

            // appInfo is always built here from the system's ApplicationInfo for the uid.
            if (appInfo == null) {
                Log.d(LOG_TAG, "appInfo is not existed in appList, get it form system");

                ApplicationInfo app = ShareLib.getApplicationInfo(mContext, uid);

                if (app != null) {
                    appInfo = new DBAdapter.AppInfo(mContext, app);
                } else {
                    Log.e(LOG_TAG, "Error: Target Uid = " + uid + " is not exist in the system");
                }
            }

            // A missing Permission object is reported before a missing app, and either case leaves
            // the views untouched.
            if (permissionObject == null) {
                Log.e(LOG_TAG, "permissionObj == null");
            } else if (appInfo == null) {
                Log.e(LOG_TAG, "appInfo == null");
            } else {
                if (permissionType == 32) {
                    String orgPopInfo = mContext.getString(R.string.popup_format_bg_sms);
                    Log.d(LOG_TAG, "updateInfo, permissionType = " + permissionType + ": " + orgPopInfo);

                    if (destAddr != null) {
                        // The format takes the app label and the destination. Uri.decode undoes
                        // percent escapes, so "%2B123" becomes "+123"; without an address the
                        // literal "Caller Number" fills the slot.
                        permPopInfo = String.format(orgPopInfo, appInfo.mAppLabel, Uri.decode(destAddr));
                    } else {
                        permPopInfo = String.format(orgPopInfo, appInfo.mAppLabel, "Caller Number");
                    }
                } else if (permissionType == 64) {
                    String orgPopInfo = mContext.getString(R.string.popup_format_bg_call);

                    Log.d(LOG_TAG, "updateInfo, permissionType = " + permissionType + ": " + orgPopInfo);

                    if (destAddr != null) {
                        permPopInfo = String.format(orgPopInfo, appInfo.mAppLabel, Uri.decode(destAddr));
                    } else {
                        permPopInfo = String.format(orgPopInfo, appInfo.mAppLabel, "Caller Number");
                    }
                } else {
                    String orgPopInfo = permissionObject.getPermissionPopupInfo();

                    Log.d(LOG_TAG, "updateInfo 3: " + orgPopInfo);

                    // Other types use the permission's own popup text, which takes a single
                    // argument, the app label.
                    permPopInfo = String.format(orgPopInfo, appInfo.mAppLabel);
                }

                Log.d(LOG_TAG, permPopInfo);

                tvWarningMessage.setText(permPopInfo);
                ivAppIcon.setImageDrawable(appInfo.mAppIcon);

                HoldDialogOnClickListener listener = new HoldDialogOnClickListener(permissionType, appInfo);
                btnPermit.setOnClickListener(listener);
                btnPermit.setVisibility(View.VISIBLE);
                btnRefuse.setOnClickListener(listener);
                btnRefuse.setVisibility(View.VISIBLE);

                btnPermit.setText(R.string.permit);
                btnRefuse.setText(R.string.forbidden);
                mTextViewHoldTitle.setText(R.string.app_name);
                mTextViewHoldTip.setText(R.string.tv_hold_dialog_tip);
                // These replace the listeners set a few lines above; mPermissionType equals
                // permissionType at this point, so each button ends with one listener holding this
                // type and app.
                btnPermit.setOnClickListener(new HoldDialogOnClickListener(mPermissionType, appInfo));
                btnRefuse.setOnClickListener(new HoldDialogOnClickListener(mPermissionType, appInfo));

                isSuccess = true;
            }

        }

        return isSuccess;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;

        // HOME is consumed and reported as handled; every other key goes through normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            Log.d(LOG_TAG, "discard keycode home ");
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Each listener keeps the type and app it was built with, so a click records and releases the
     * request that updateInfo displayed.
     */
    class HoldDialogOnClickListener implements View.OnClickListener {
        private int mPermissionType;
        private DBAdapter.AppInfo mAppInfo;

        public HoldDialogOnClickListener(int permissionType, DBAdapter.AppInfo appInfo) {
            mPermissionType = permissionType;
            mAppInfo = appInfo;
        }

        @Override
        public void onClick(View v) {
            boolean isPermit = false;

            int opType;

            try {
                // Permit writes opType 1 and refuse writes 2, the same values as USER_ALLOWED and
                // USER_REFUSED; any other view id writes nothing.
                switch (v.getId()) {
                case R.id.btn_permit:
                    opType = 1;
                    isPermit = true;

                    writeOp(opType, isPermit);

                    break;

                case R.id.btn_refuse:
                    opType = 2;
                    isPermit = false;

                    writeOp(opType, isPermit);

                    break;

                default:
                    Log.e(LOG_TAG, "Error: Invalid Button Click");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after every click, including an unknown button or a write that throws, so
                // the hold for this uid and type is released whatever the write did.
                mService.releaseHoldService(mAppInfo.mAppUid, mPermissionType);
            }
        }

        /**
         * Example: refusing a type-64 prompt writes opType 2 for type 32 and again for type 64;
         * any other type writes one row for itself.
         */
        private void writeOp(int opType, boolean isPermit) {
            // Background SMS and call decisions are always written together
            if ((mPermissionType == 64)
                    || (mPermissionType == 32)) {
                DBHelper.setAppOperationByProvider(mContext, mAppInfo.mAppUid, mAppInfo.mPkgName,
                        32, opType);

                DBHelper.setAppOperationByProvider(mContext, mAppInfo.mAppUid, mAppInfo.mPkgName,
                        64, opType);
            } else {
                DBHelper.setAppOperationByProvider(mContext, mAppInfo.mAppUid, mAppInfo.mPkgName,
                        mPermissionType, opType);
            }
        }
    }
}
