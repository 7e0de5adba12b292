/*
 * Shows the apps that hold one permission type as a list, with a header text, an empty-state tip
 * and an action-bar title, all taken from the Permission object that PermissionTableManager
 * returns for the "permissionType" intent extra. onCreate builds the views and registers two
 * broadcast receivers, and onDestroy unregisters them. Each onResume refreshes the cached DB data,
 * refills the app list, attaches a new PermissionSettingAdapter and scrolls back to the position
 * saved when scrolling last stopped. The receivers refill or just redraw that same list when
 * packages change, when list data is ready, or when a permission update fails.
 */
package com.huawei.permissionmanager.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;

import java.util.ArrayList;

public class PermissionSettingActivity extends ListActivity {
    private String LOG_TAG = PermissionSettingActivity.class.getSimpleName();
    private Context mContext;
    private ArrayList<AppInfoWrapper> mPermissionAppsList = null;
    private PermissionSettingAdapter mPermissionSettingAdapter = null;
    private ListView mAppsListview = null;
    private TextView tvNoneAppInfo;
    private PermissionTableManager mPermissionTableManager = null;
    private int mPermissionType;
    private Permission mPermissionObject = null;
    /**
     * First visible list position, saved when scrolling goes idle and restored in onResume; the
     * header view counts as position 0 for both calls.
     */
    private int mListViewPos = 0;
    @Override
    protected void onResume() {
        // The cache refresh must come before the list is refilled, or the list could be built from
        // stale data.
        super.onResume();
        DBAdapter.getInstance(mContext).refreshAllCachedData();
        updatePermissionAppsList();
        updateUI();
        // The adapter was just replaced, so the saved position is applied again to put the user
        // back where they stopped.
        mAppsListview.setSelection(mListViewPos);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the theme by name at runtime; getIdentifier returns 0 when the resource does
        // not exist, and the default theme is kept.
        int themeID = this.getResources().getIdentifier(
                "androidhwext:style/Theme.Emui", null, null);
        if (themeID != 0) {
            this.setTheme(themeID);
        }
        setContentView(R.layout.permission_cfg_list);
        mContext = this;
        mPermissionTableManager = PermissionTableManager.getInstance(this);
        mPermissionAppsList = new ArrayList<AppInfoWrapper>();
        mAppsListview = (ListView) findViewById(android.R.id.list);
        mAppsListview.setItemsCanFocus(false);
        mAppsListview.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mListViewPos = mAppsListview.getFirstVisiblePosition();
                }
            }
            @Override
            public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){
            }
          });
        // getExtras() is dereferenced directly, so the starting intent must carry extras with
        // "permissionType".
        mPermissionType = getIntent().getExtras().getInt("permissionType");
        Log.d(LOG_TAG, "mPermissionType = " + mPermissionType);
        mPermissionObject = mPermissionTableManager
                .getPermissionObjectByPermissionType(mPermissionType);
        if (mPermissionType == 4096) {

            // Opening this permission for a given app marks that app's operation as denied (2)
            int uid = getIntent().getExtras().getInt("uid");
            String pkgName = getIntent().getExtras().getString("pkgName");
            // Without a package name no app operation is written, even for type 4096.
            if (pkgName != null) {
                DBHelper.getInstance(mContext).setAppOperation(uid, pkgName,
                        4096,
                        2);
            }
        }
        //Add ListView Head
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);           
        View txtView = inflater.inflate(R.layout.list_header,null); 
        TextView tvHeadText = (TextView)txtView.findViewById(R.id.list_header_description);           
        tvHeadText.setText(mPermissionObject.getPermissionSettingDescription());
        int textColorId = this.getResources().getIdentifier("androidhwext:color/emui_blue_light", null, null);
        if (textColorId != 0) {
            tvHeadText.setTextColor(this.getResources().getColor(textColorId));
        }
        // Passing false makes the header non-selectable; it is added here, before onResume first
        // calls setAdapter.
        mAppsListview.addHeaderView(txtView, null, false);             

        tvNoneAppInfo =   (TextView)this.findViewById(android.R.id.empty);
        tvNoneAppInfo.setText(mPermissionObject.getPermissionNoneAppTips());
        addIconAndTitle();
        // Both receivers stay registered for the activity's whole life and are unregistered
        // together in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("PACKAGE_ADDED_OR_REMOVED");
        filter.addAction("APP_LIST_DATA_ALREADY");
        this.registerReceiver(this.receiver, filter);
        IntentFilter switchFilter = new IntentFilter();
        switchFilter.addAction("com.huawei.permission.updatefailed");
        this.registerReceiver(setSwitchFailedReceiver, switchFilter);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        this.unregisterReceiver(receiver);
        this.unregisterReceiver(setSwitchFailedReceiver);
    }

    private void updatePermissionAppsList() {
        // The activity's own list object is passed in, and the adapter built in updateUI holds
        // that same object, which lets the receiver refresh it with notifyDataSetChanged.
        AppInfoWrapper.updatePureAppInfoWrapperList(mContext,
                mPermissionObject, mPermissionAppsList);
    }

    private void updateUI(){
        if (null != mPermissionAppsList) {
            // A new adapter is made on every resume, so any per-row state kept in the previous
            // adapter is dropped.
            mPermissionSettingAdapter = new PermissionSettingAdapter(
                    PermissionSettingActivity.this,
                    mPermissionAppsList,
                    mPermissionObject);
            mAppsListview.setAdapter(mPermissionSettingAdapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home is shown as an up button by addIconAndTitle, so pressing it just closes this
            // screen.
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addIconAndTitle() {
        ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(mPermissionObject.getmPermissionNames());
        actionBar.setDisplayHomeAsUpEnabled(true);       
        actionBar.show();
    }

    public void updatePermissionAppList(int permissionCfg,int uid) {
        // Entries with isTag set are skipped; every non-tag entry whose uid matches gets the new
        // value, so apps that share a uid are all updated. It only changes data and nothing here
        // redraws the list.
        for (AppInfoWrapper appInfoWrapper : mPermissionAppsList) {
            if (false == appInfoWrapper.isTag) {
                if (uid == appInfoWrapper.appInfo.mAppUid) {
                    appInfoWrapper.appInfo.mPermissionCfg = permissionCfg;
                }
            }
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePermissionAppsList();
            // Uses the adapter from the latest updateUI, so the refilled list shows up without the
            // adapter being rebuilt.
            mPermissionSettingAdapter.notifyDataSetChanged();
        }
    };

    public BroadcastReceiver setSwitchFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "SetSwitchSuccessFailedReceiver intent.getAction = " + intent.getAction());
            if (intent.getAction().equals("com.huawei.permission.updatefailed")) {

                // Only redraws the rows from the current data, so switches go back to the stored
                // values.
                mPermissionSettingAdapter.notifyDataSetChanged();
            }
        }
    };

}
