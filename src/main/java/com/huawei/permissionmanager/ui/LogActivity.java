/*
 * Shows the permission log records in a list, or an empty-state text when there are none.
 * updateLogData replaces mPermissionLogList from DBAdapter.createNewLogList under
 * permissionLogListSyncObj, and updateUI reads it under the same lock and binds a new
 * LogTabAdapter. Loading usually runs on a new worker thread that then posts to messageHandler,
 * which calls updateUI on the main thread. A timer posts the same message every minute, and a
 * receiver reloads on package or data-ready broadcasts. The action-bar item opens a confirmation
 * dialog that deletes every row of the "logRecord" table and reloads.
 */
package com.huawei.permissionmanager.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.utils.ShareCfg;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LogActivity extends Activity {
    private Context mContext = null;
    /**
     * Lock shared by the worker thread that replaces the list and the main thread that binds it.
     */
    private Object permissionLogListSyncObj = new Object();
    private List<DBAdapter.DBLogItem> mPermissionLogList = null;
    private LogTabAdapter mPermissionLogAdapter = null;
    private ListView mListview = null;
    TextView mEmptyTextView = null;
    private Thread mThread = null;
    /**
     * One timer per activity; its background thread only posts messages, and onDestroy cancels it.
     */
    Timer timer = new Timer();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            String clearLogMenuString =  getString(R.string.clearLogMenu);
            // Item id 1 is the one onOptionsItemSelected matches to open the clear-log dialog.
            menu.add(0,1,0,clearLogMenuString).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 1) {
            // showDialog creates the dialog through onCreateDialog on first use with this id and
            // reuses it afterwards.
            showDialog(20121219);
        }

        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
        case 20121219:
             // Not cancelable, so the back key does not dismiss it and the user must pick OK or
             // Cancel.
             dlg = new AlertDialog.Builder(mContext)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setTitle(R.string.clearLogDialogTitle)
            .setMessage(R.string.clearLogDialogMsg)
            .setPositiveButton(R.string.clearLogDialogBtnOK, new DialogOKListener())
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, new DialogCancelListener())
            .create();
            break;
        default:
            break;
        }

        return dlg;
    }

    class DialogOKListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Rows are deleted on the main thread; the reload and UI refresh then run on a worker
            // thread.
            DBHelper.getInstance(mContext).deleteAllData("logRecord");
            sendMsgToUpdateUi();
        }
    }

    class DialogCancelListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing loads until the shared flag is set; until then the APP_LIST_DATA_ALREADY
        // broadcast triggers the first load. Once set, the list is loaded here on the main thread
        // and again by the worker, which then refreshes the UI.
        if(ShareCfg.DATA_IS_READY_FOR_DISPLAY){
            DBAdapter.getInstance(mContext).refreshAllCachedData();
            updateLogData();
            sendMsgToUpdateUi();
        }
    }

    /**
     * Each call starts a new thread without waiting for the previous one, so several loads can
     * overlap; the lock keeps each list replacement whole, and updateUI binds whichever list is
     * current when its message runs.
     */
    private void sendMsgToUpdateUi() {
        if (mThread != null) {
            mThread = null;
        }
        mThread = new Thread(mRunnable);
        mThread.start();
        Log.d("LogTab", "strat new thread to upadate log_data and send msg to update ui" + mThread);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when the theme does not exist, which keeps the default theme;
        // setTheme runs before setContentView so it applies to the inflated views.
        int themeID = this.getResources().getIdentifier(
                "androidhwext:style/Theme.Emui", null, null);
        // setting theme
        if (themeID != 0) {
            this.setTheme(themeID);
        }
        setContentView(R.layout.permission_log_tab);
        mContext = this;
        mListview=(ListView)findViewById(R.id.list);
        mEmptyTextView = (TextView) findViewById(R.id.logText);
        mListview.setFocusable(false);
        mListview.setItemsCanFocus(false);
        addIconAndTitle();
        IntentFilter filter = new IntentFilter();
        filter.addAction("PACKAGE_ADDED_OR_REMOVED");
        filter.addAction("APP_LIST_DATA_ALREADY");
        // Registered here and unregistered in onDestroy, so it receives broadcasts for the whole
        // life of the activity.
        this.registerReceiver(receiver, filter);

        // Refresh the list once a minute
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendMessage(new Message());
            }
        }, 0, 60000);
    }

    private void addIconAndTitle() {
        // Requires a theme with an action bar; otherwise getActionBar returns null.
        ActionBar bar = getActionBar();
        bar.setTitle(getString(R.string.log));
        bar.setDisplayHomeAsUpEnabled(true);
        bar.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the reference is dropped; a thread that is already running continues and still
        // posts its message.
        if (mThread != null) {
            mThread = null;
        }
    }

    @Override
    public void onDestroy() {
      // The timer is cancelled first so no new messages arrive, queued messages are then cleared,
      // and the receiver is removed before super.onDestroy.
      timer.cancel();
      messageHandler.removeCallbacksAndMessages(null);
      mContext.unregisterReceiver(receiver);
      super.onDestroy();
    }

    /**
     * Touches views, so it must run on the main thread; it returns without change until a list has
     * been loaded.
     */
    private void updateUI() {
        if (mPermissionLogList == null) {
            return;
        }
        synchronized (permissionLogListSyncObj) {
            if (mPermissionLogList.size() > 0) {
                mEmptyTextView.setVisibility(View.GONE);
                mListview.setVisibility(View.VISIBLE);
                // A new adapter is built on every update, so it always shows the list loaded
                // last.
                mPermissionLogAdapter = new LogTabAdapter(mContext, mPermissionLogList);
                mListview.setAdapter(mPermissionLogAdapter);
            }
            if (mPermissionLogList.size() == 0) {
                mListview.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateLogData() {
        synchronized (permissionLogListSyncObj) {
            mPermissionLogList = DBAdapter.getInstance(mContext).createNewLogList();
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateUI();
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the worker thread: it loads the list there, then hands the UI update to the main
     * thread through messageHandler.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("LogTab", "thread run start ... (update and senm msg update ui)");
            updateLogData();
            Message updateUiMsg = new Message();
            messageHandler.sendMessage(updateUiMsg);
            Log.d("LogTab", "thread run end ... (update and senm msg update ui)");
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts are ignored until updateUI has bound an adapter at least once; the
            // data-ready broadcast always loads the list.
            if (mPermissionLogAdapter != null || "APP_LIST_DATA_ALREADY".equals(intent.getAction())) {
                if ("PACKAGE_ADDED_OR_REMOVED".equals(intent.getAction())) {
                    updateLogData();
                    updateUI();
                } else if("APP_LIST_DATA_ALREADY".equals(intent.getAction())) {
                    updateLogData();
                    updateUI();
                }
            }
        }
    };
}
