/*
 * A small dialog-style activity that asks the user whether an app, found by the "appUid" extra,
 * may perform one event type. Events 32 and 64 get a plain allow/deny dialog that always saves the
 * choice. Events 128 and 1024 get a dialog with a remember-choice toggle, a 20-second countdown on
 * the permit button run by a Timer and a UI-thread Handler, and a sound or vibration. Choices go
 * to DBHelper and DBAdapter through savePermissionSettings, and deny on the second dialog also
 * force-stops the package. Intents that arrive while a dialog is open are queued in a static list,
 * and each onDestroy starts the oldest one, so the dialogs appear one after another.
 */
package com.huawei.permissionmanager.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.utils.ShareLib;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PermissionSettingPopUpWindow extends Activity {
    private static final String LOG_TAG = "PermissionSettingPopUpWindow";
    private ImageView mTitleIcon;
    private TextView mTitle;
    private ImageView mAppIcon;
    private TextView mAppLabel;
    private TextView mMessage;
    private ImageView mRememberChoice;
    private Button mPermitButton;
    private Button mForbidButton;
    private View mFloatWindowView;
    private String mPkgName;
    private int mEventType;
    private int mCallerUid;
    private boolean mChoice;
    private Timer mTimer;
    private MediaPlayer mPlayer;
    private Context mContext = null;
    private int mSeconds;
    private Handler mHandler;
    /**
     * Static, so the queue is shared by every instance and outlives each dialog; onNewIntent
     * appends and onDestroy takes from the front, giving first-in first-out order.
     */
    private static ArrayList<Intent> mWaitingIntents = new ArrayList<Intent>();
    private String mTelNumber;
    /**
     * Created on the UI thread in setViewTypeCom, so its messages run there even though the Timer
     * posts them from its own thread. The weak reference keeps a pending message from holding a
     * finished activity in memory.
     */
    static class TimerHandler extends Handler {
        WeakReference<PermissionSettingPopUpWindow> mActivity;
        TimerHandler(PermissionSettingPopUpWindow activity) {
           mActivity = new WeakReference<PermissionSettingPopUpWindow>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
           super.handleMessage(msg);
           PermissionSettingPopUpWindow theActivity = mActivity.get();
           if (theActivity != null){
               // msg.what carries the seconds left, so the button reads the permit string followed
               // by "(19)", "(18)" and so on.
               theActivity.mPermitButton.setText(theActivity.getResources().getString(R.string.permit)+"("+msg.what+")");
           }
        }
    }
    /**
     * Runs on the Timer thread; the constructor resets the shared mSeconds, so each new task
     * starts a fresh count of 20.
     */
    public class TimerArrived extends TimerTask {
        TimerArrived() {
            mSeconds = 20;
        }
        @Override
        public void run() {
            // Traced with the schedule of 200 ms delay and 1000 ms period: the first run at 200 ms
            // sends 19, the run at 18200 ms sends 1, and the run at 19200 ms reaches 0 and closes
            // the dialog.
            -- mSeconds;
            if (mSeconds > 0) {
                mHandler.sendMessage(Message.obtain(mHandler, mSeconds));
            } else {
                // When time runs out the dialog closes without calling savePermissionSettings, so
                // nothing is stored.
                clearTimer();
                clearPlayer();
                finish();
            }
        }
     }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // requestWindowFeature has to be called before any content is set, which is why it comes
        // ahead of super.onCreate and the view setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreat, this = " + this);
        mContext = getApplicationContext();
        Intent intent = getIntent();
        mPkgName = intent.getStringExtra("packageName");
        mEventType = intent.getIntExtra("eventType", 0);
        mCallerUid = intent.getIntExtra("appUid", 0);
        mTelNumber = intent.getStringExtra("telNumber");
        // NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports those touches to this activity as outside events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                             WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                             WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        ApplicationInfo appInfo = ShareLib.getApplicationInfo(mContext,mCallerUid);
        // If no app matches the uid there is nothing to show, so the activity closes before any
        // view, timer or sound is created.
        if(appInfo == null)
        {
            finish();
            return;
        }
        // 32 and 64 are the background SMS / call events
        if (32 == mEventType
                || 64 == mEventType)
        {
            setViewTypeAbsorption(appInfo);
        }
        else
        {
            setViewTypeCom(appInfo);
        }
        playSound();
    }

    private void playSound()
    {
    	// Only 128 and 1024 make a sound; the 32 and 64 dialogs stay silent.
    	switch(mEventType)
    	{

	        case 128:
	        {
	            playWarningSound();
	            break;
	        }
    	    case 1024:
    	    {
    	    	playNotificationSound();
    	    	break;
    	    }
    	    default:
    	        break;
    	}
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The running dialog is left as it is; the new request waits in the static queue until
        // this instance is destroyed.
        mWaitingIntents.add(intent);
        Log.d(LOG_TAG, "add a new intent");
    }

    private void setViewTypeAbsorption(ApplicationInfo appInfo)
    {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFloatWindowView = inflate.inflate(R.layout.permission_request_dialog_1, null);

        mAppIcon = (ImageView)mFloatWindowView.findViewById(R.id.app_icon);
        mAppLabel = (TextView)mFloatWindowView.findViewById(R.id.app_label);
        mMessage = (TextView)mFloatWindowView.findViewById(R.id.message);
        mTitle = (TextView)mFloatWindowView.findViewById(R.id.protection);
        mTitleIcon = (ImageView)mFloatWindowView.findViewById(R.id.protection_icon);
        mPermitButton = (Button)mFloatWindowView.findViewById(R.id.permitButton);
        mForbidButton = (Button)mFloatWindowView.findViewById(R.id.rejectButton);

        mTitle.setText(R.string.app_name);
        mTitleIcon.setImageResource(R.drawable.permission_manager_54);
        PackageManager pm = mContext.getPackageManager();
        mAppIcon.setImageDrawable(appInfo.loadIcon(pm));
        String strFormat;
        // The format is chosen from the event type, and both formats get the app label and
        // mTelNumber as arguments. mTelNumber may be null if the extra was missing.
        if (32 == mEventType)
        {
            strFormat = mContext.getString(R.string.popup_format_bg_sms);
        }
        else
        {
            strFormat = mContext.getString(R.string.popup_format_bg_call);
        }
        String outString = String.format(strFormat,appInfo.loadLabel(pm), mTelNumber);
        mAppLabel.setText(outString);
        // INVISIBLE rather than GONE, so the message view still takes up its space in the layout.
        mMessage.setVisibility(View.INVISIBLE);

        mPermitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This dialog has no remember toggle, so each button press saves the choice at
                // once.
                savePermissionSettings(mCallerUid, mEventType,
                                      1);
                finish();
            }
        });

        mForbidButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                savePermissionSettings(mCallerUid, mEventType,
                                      2);
                finish();
            }
        });

        setContentView(mFloatWindowView);
    }

    private void setViewTypeCom(ApplicationInfo appInfo)
    {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFloatWindowView = inflate.inflate(R.layout.permission_request_dialog, null);
        String strFormat;

        mAppIcon = (ImageView)mFloatWindowView.findViewById(R.id.app_icon);
        mMessage = (TextView)mFloatWindowView.findViewById(R.id.message);
        mTitle = (TextView)mFloatWindowView.findViewById(R.id.protection);
        mTitleIcon = (ImageView)mFloatWindowView.findViewById(R.id.protection_icon);
        mPermitButton = (Button)mFloatWindowView.findViewById(R.id.permitButton);
        mForbidButton = (Button)mFloatWindowView.findViewById(R.id.rejectButton);
        mRememberChoice = (ImageView)mFloatWindowView.findViewById(R.id.checkbox);
        mTitle.setText(R.string.app_name);

        PackageManager pm = mContext.getPackageManager();
        mAppIcon.setImageDrawable(appInfo.loadIcon(pm));
        // The toggle always starts unchecked, matching mChoice being reset to false below.
        mRememberChoice.setImageResource(R.drawable.btn_check_off_holo_light);
        mTitleIcon.setImageResource(R.drawable.permission_manager_54);
        switch(mEventType)
        {
        case 32:
        case 64:
            break;
        case 128:
            strFormat = mContext.getString(R.string.popup_format_recoding_call);
            mMessage.setText(String.format(strFormat,appInfo.loadLabel(pm)));
            break;
        case 1024:
            strFormat = mContext.getString(R.string.popup_format_use_camera);
            mMessage.setText(String.format(strFormat,appInfo.loadLabel(pm)));
            break;
        // For an unknown type the method returns before any listeners, timer or content view are
        // set, so the activity shows no layout.
        default:
            Log.e(LOG_TAG, "popWarningWindows Error! unknow Type!");
            return;
        }

        mChoice = false;

        // The checkbox image and the label next to it flip the same mChoice flag, so tapping
        // either one keeps the icon and the flag in step.
        mRememberChoice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mChoice = !mChoice;
                if (mChoice) {
                    mRememberChoice.setImageResource(R.drawable.btn_check_on_holo_light);
                } else {
                    mRememberChoice.setImageResource(R.drawable.btn_check_off_holo_light);
                }
            }
       });
        TextView rememberChoiceTxt = (TextView)mFloatWindowView.findViewById(R.id.remember_choice_text);
        rememberChoiceTxt.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mChoice = !mChoice;
                if (mChoice) {
                    mRememberChoice.setImageResource(R.drawable.btn_check_on_holo_light);
                } else {
                    mRememberChoice.setImageResource(R.drawable.btn_check_off_holo_light);
                }
            }
       });
        mPermitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearTimer();
                // The decision is written to the database only when the toggle is on; otherwise it
                // applies just to this prompt.
                if (true == mChoice)
                {
                    savePermissionSettings(mCallerUid, mEventType,
                                          1);
                }

                finish();
            }
        });

        mForbidButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The countdown is stopped first so the timer cannot also call finish while the
                // button handler runs.
                clearTimer();
                if (true == mChoice)
                {
                    savePermissionSettings(mCallerUid, mEventType,
                                          2);
                }
                // Forbid force-stops the app whether or not the choice is remembered.
                killBackgroundProcess();

                finish();
            }
        });

        // The handler must exist before the timer starts, because the first tick at 200 ms posts
        // to mHandler.
        mHandler = new TimerHandler(this);
        mTimer = new Timer();
        mTimer.schedule(new TimerArrived(), 200, 1000);
        setContentView(mFloatWindowView);
    }

    private void killBackgroundProcess(){
        ActivityManager am = (ActivityManager)mContext.getSystemService(
                Context.ACTIVITY_SERVICE);
        try {
            // forceStopPackage is found by reflection on the runtime ActivityManager class. Any
            // lookup or call failure is only printed, and the dialog still closes.
            Method meth = am.getClass().getDeclaredMethod(
                    "forceStopPackage", String.class);
            meth.invoke(am, mPkgName);
            Log.d(LOG_TAG, "forceStopPackage OK!");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void playNotificationSound() {
        try {
            // The URI points at the raw "warning" resource inside this package, built from the
            // package name and the resource id.
            Uri soundFile = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.warning);
            Ringtone r = RingtoneManager.getRingtone(mContext, soundFile);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The 100 ms vibration sits outside the try, so it runs even when the ringtone fails.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }

    // opType: 1 = allow, 2 = deny
    private void savePermissionSettings(int uid, int eventType, int opType)
    {
        // The branch and the uid come from the fields mEventType and mCallerUid, set in onCreate.
        // Each branch writes the operation value to DBHelper and the matching boolean to
        // DBAdapter.
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        boolean isAllow = false;
        // Any opType other than 1 or 2 logs an error, leaves isAllow false and still passes opType
        // on to setAppOperation.
        if(1 == opType)
            isAllow = true;
        else if (2 == opType)
            isAllow = false;
        else
            Log.e(LOG_TAG, "error occur : savePermissionSettings opType's value!");
        if(128 == mEventType)
        {
            dbHelper.setAppOperation(mCallerUid, mPkgName,
                                     128, opType);
            DBAdapter.getInstance(mContext).updateAppBlockedPermission(mCallerUid, mPkgName,
                                                                       128, isAllow);
        }
        else if(1024 == mEventType)
        {
            dbHelper.setAppOperation(mCallerUid, mPkgName,
                                     1024, opType);
            DBAdapter.getInstance(mContext).updateAppBlockedPermission(mCallerUid, mPkgName,
                                                                       1024, isAllow);
        }
        else if(32 == mEventType || 64 == mEventType)
        {
            // Events 32 and 64 are stored together with the same value, so answering either one
            // sets both.
            dbHelper.setAppOperation(mCallerUid, mPkgName, 32, opType);
            dbHelper.setAppOperation(mCallerUid, mPkgName, 64, opType);
            DBAdapter.getInstance(mContext).updateAppBlockedPermission(mCallerUid, mPkgName,
                                                                       32, isAllow);
            DBAdapter.getInstance(mContext).updateAppBlockedPermission(mCallerUid, mPkgName,
                                                                       64, isAllow);
        }
    }

    /**
     * Synchronized because it is called from the Timer thread on timeout and from the UI thread by
     * the buttons and onDestroy. Setting the field to null makes a second call do nothing.
     */
    private synchronized void clearTimer() {
        if (null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Releases the looping player started by playWarningSound; the null check and reset make
     * repeated calls from the timeout and onDestroy harmless.
     */
    private synchronized void clearPlayer() {
        if (null != mPlayer) {
            mPlayer.release();
            mPlayer = null;
            Log.d(LOG_TAG, "onDestroy, clearPlayer");
        }
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        clearTimer();
        clearPlayer();
        // Only the oldest queued intent is started; that dialog's own onDestroy then starts the
        // next one.
        if(null != mWaitingIntents && mWaitingIntents.size() > 0){
            Intent intent = mWaitingIntents.remove(0);
            startActivity(intent);
            Log.d(LOG_TAG, "process waiting intent");
        }
        Log.d(LOG_TAG, "onDestroy");
    }

    private void playWarningSound() {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        try {
            // With the voice-call stream muted no player is created, so mPlayer stays null and
            // clearPlayer has nothing to release.
            if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != 0) {
                mPlayer = new MediaPlayer();

                Uri soundFile = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.warning);
                mPlayer.setDataSource(mContext, soundFile);
                mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // Looping makes the warning repeat until clearPlayer releases it on timeout or
                // when the activity is destroyed.
                mPlayer.setLooping(true);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                        Log.d(LOG_TAG, "MediaPlare Release");
                    }
                });
                // prepare must finish before start. A missing resource or wrong player state lands
                // in the catch blocks, and the dialog goes on without sound.
                mPlayer.prepare();
                mPlayer.start();
                Log.d(LOG_TAG, "on call listen, Play warning sound!");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
