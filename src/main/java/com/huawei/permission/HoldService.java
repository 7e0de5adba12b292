/*
 * Blocks a binder thread on a permission request until the user answers it in HoldDialog.
 * onTransact reads the request, posts the dialog's setup to the main looper, then waits on a
 * one-shot CountDownLatch. releaseHoldService, called with the shown request's uid and
 * permissionType, removes the dialog and counts that latch down. The dialog and the current latch
 * live in the binder and are shared by the binder thread and the main thread. The dialog object is
 * created once and refilled for each request.
 */
package com.huawei.permission;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.ui.HoldDialog;

import java.util.concurrent.CountDownLatch;

/**
 * Holds a permission request while HoldDialog asks the user. The platform sends one transaction
 * (IBinder.FIRST_CALL_TRANSACTION) carrying int uid, int permissionType and String destAddr (may be
 * null); it returns once the user's choice releases the request, or at once when the hold dialog
 * is switched off (setting 2) or the request can't be shown.
 */
public class HoldService extends Service {
    private static final String LOG_TAG = "HoldService";
    /**
     * One binder serves every client for the service's lifetime, so all requests share the same
     * dialog and latch.
     */
    private final HoldServiceBinder mBinder = new HoldServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class HoldServiceBinder extends Binder {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Built lazily on the main thread and reused; updateInfo loads each new request into it.
         */
        private HoldDialog mDialog;
        /**
         * The latch of the request now shown; each request replaces it inside the synchronized
         * block.
         */
        private CountDownLatch mReleased;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            final int uid = data.readInt();
            final int permissionType = data.readInt();
            final String destAddr = data.readString();
            // With setting 2 the request returns at once, before the dialog is touched and with
            // nothing written to the reply.
            if (DBHelper.getInstance(HoldService.this).getHoldDialogCfg() == 2) {
                return true;
            }
            // one request is shown at a time
            synchronized (this) {
                final CountDownLatch released = new CountDownLatch(1);
                mReleased = released;
                // View work has to run on the main thread; the binder thread only waits.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog == null) {
                            mDialog = new HoldDialog(HoldService.this, HoldServiceBinder.this);
                        }
                        if (mDialog.updateInfo(uid, permissionType, destAddr)) {
                            getWindowManager().addView(mDialog, mDialog.getParams());
                        } else {
                            // Nothing can be shown, so the request is released right away instead
                            // of waiting for a user choice.
                            released.countDown();
                        }
                    }
                });
                try {
                    released.await();
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "held request interrupted: uid = " + uid);
                }
            }
            return true;
        }

        /**
         * Removes the dialog and lets the held transaction for that request return.
         */
        public void releaseHoldService(int uid, int permissionType) {
            // A release for any request other than the one the dialog holds is ignored, e.g. a
            // late answer for a previous uid.
            if (mDialog == null || mDialog.mUid != uid || mDialog.mPermissionType != permissionType) {
                return;
            }
            // The view is detached only if attached, because WindowManager.removeView throws for a
            // view it does not hold.
            if (mDialog.getParent() != null) {
                getWindowManager().removeView(mDialog);
            }
            mReleased.countDown();
        }

        private WindowManager getWindowManager() {
            return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
    }
}
