/*
 * Shows permission categories and their permissions in one list, with each tag header row followed
 * by the permissions of that tag, and sends taps to per-permission settings screens. onCreate
 * loads the shared permission table and tag list, registers a receiver for app-list and
 * package-change broadcasts, and wires the list, scroll and popup-menu listeners. onResume
 * refreshes cached database data, attaches the adapter and restores the saved scroll position.
 * While the stored hold-dialog setting is 0, it also shows a non-cancelable dialog whose OK button
 * sets the setting to 1 and starts HoldService. The adapter maps each permission row back to its
 * index in the permission table through its item id, and the click listener uses that id to look
 * the permission up.
 */
package com.huawei.permissionmanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.permission.HoldService;
import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends ListActivity {
    private String LOG_TAG = "MainActivity";
    // for the option menu
    private Menu mMenu;
    /**
     * Popup menu labels; createPopupMenu fills indexes 0 and 1 in the order that
     * onMenuItemSelected(int) expects.
     */
    private List<String> mMenuItems;
    private VAPopupMenu mPopupMenu;

    private Context mContext;

    private PermissionTableManager mPerManager = null;
    private List<Permission> mPermissionTable = null;
    private List<TagObj> mTagList = null;

    private ListView mListView;
    /**
     * First visible row, saved when scrolling comes to rest and reapplied in onResume so that
     * returning to the screen keeps its place.
     */
    private int mListPos = 0;
    private PermissionListAdapter mPermissionAdapter;
    boolean mStartAppFlag = true;

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog tipsDialog = null;
        switch (id) {
        // Id 0 is the only dialog built here; any other id returns null. Because the dialog is not
        // cancelable, the back key cannot dismiss it, and only the OK text view closes it through
        // StartDialogListener.
        case 0:
            View dialogView = LayoutInflater.from(this).inflate(R.layout.tip_dialog_layout, null);
            tipsDialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.start_permission_monitor)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            TextView mOk = (TextView) dialogView.findViewById(R.id.tv_Ok);
            mOk.setOnClickListener(new StartDialogListener(tipsDialog));
            break;
        default:
            break;
        }
        return tipsDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when the theme is absent, so this platform theme is applied only
        // where it exists. It must run before setContentView to affect the inflated layout.
        int id = getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        if (id != 0) {
            setTheme(id);
        }
        setContentView(R.layout.permission_list_tab);
        mContext = this;

        // The table and tag list come from the shared PermissionTableManager instance and are held
        // by reference for both the adapter and the click listener.
        mPerManager = PermissionTableManager.getInstance(mContext);
        mPermissionTable = mPerManager.getPermissionTable();
        mTagList = mPerManager.getTagList();

        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_LIST_DATA_ALREADY");
        filter.addAction("PACKAGE_ADDED_OR_REMOVED");
        // The receiver is registered with the activity context here and unregistered in onDestroy;
        // the two calls must stay paired.
        mContext.registerReceiver(receiver, filter);

        mListView = getListView();
        mListView.setItemsCanFocus(false);
        mListView.setOnItemClickListener(new PermissionListener());
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Recording only on SCROLL_STATE_IDLE saves the position once per scroll
                    // rather than on every scroll step.
                    mListPos = mListView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        createPopupMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached database data is refreshed before updateUI reattaches the adapter, which makes
        // the list redraw its rows.
        DBAdapter.getInstance(mContext).refreshAllCachedData();
        updateUI();
        // Reattaching the adapter resets the list position, so the saved position must be applied
        // after updateUI.
        mListView.setSelection(mListPos);

        // A value of 0 means the monitoring dialog has not been confirmed. StartDialogListener
        // stores 1, so until OK is pressed the dialog appears on every resume.
        int settingState = DBHelper.getInstance(mContext).getHoldDialogCfg();
        if (settingState == 0) {
            showDialog(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that onKeyUp can trigger the help item directly.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.permission_help_info_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Log.d(LOG_TAG, "onMenuItemSelected:" + item.getItemId());
        // Only the log and setting items are handled here, but every item, handled or not, still
        // reaches the superclass.
        switch (item.getItemId()) {
            case R.id.log: {
                Intent intent = new Intent();
                intent.setClass(mContext, LogActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.setting: {
                 startActivity(new Intent(mContext, SettingActivity.class));
                 break;
            }
            default:
           	    break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void updateUI() {
        // Does nothing until a permission table is available. The adapter is built once from the
        // lists present at that moment; later calls only reattach it, which makes the list redraw.
        if (mPermissionTable != null) {
            if (null == mPermissionAdapter) {
                mPermissionAdapter = new PermissionListAdapter(mContext, mPermissionTable, mTagList);
            }
            mListView.setAdapter(mPermissionAdapter);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // APP_LIST_DATA_ALREADY reattaches the adapter through updateUI, while
            // PACKAGE_ADDED_OR_REMOVED only asks the existing adapter to redraw its rows.
            if (action.compareTo("APP_LIST_DATA_ALREADY") == 0) {
                updateUI();
            } else if (action.compareTo("PACKAGE_ADDED_OR_REMOVED") == 0) {
                mPermissionAdapter.notifyDataSetChanged();
            }
        }
    };

    private class PermissionListAdapter extends BaseAdapter {
        /**
         * Flattened rows: each TagObj header followed by the Permission objects of its category.
         */
        private List<ListViewObject> mListViewObjList = null;
        /**
         * Maps a row position in mListViewObjList to that permission's index in the permission
         * table; header rows have no entry.
         */
        private Map<Integer,Integer> mIndexMap = null;

        private PermissionListViewItemFactory listViewItemFactory = null;

        public PermissionListAdapter(Context context, List<Permission> permList, List<TagObj> tagList) {
            mListViewObjList = new ArrayList<ListViewObject>();
            mIndexMap = new HashMap<Integer, Integer>();
            Log.d("PermissionListAdapter", "permList.size() = " + permList.size() +
                  " tagList.size() = " + tagList.size());
            // Assumes permList is grouped by category in the same order as tagList. The inner scan
            // adds permissions while their category name equals the current tag text. At the first
            // mismatch it stores that index in curIndex, so the next tag resumes there. Example:
            // tags A and B with permissions [A, A, B] give rows A-header, p0, p1, B-header, p2,
            // with mIndexMap {1:0, 2:1, 4:2}.
            int curIndex = 0;
            for (int i = 0; i < tagList.size(); i++) {
                mListViewObjList.add(tagList.get(i));
                String curPermissionType = tagList.get(i).getTagText(mContext);
                for (int j = curIndex; j < permList.size(); j++) {
                    if (true == curPermissionType.equals(permList.get(j).getPermissionCategoryName())) {
                        mListViewObjList.add(permList.get(j));
                        if (mIndexMap != null) {
                            mIndexMap.put(mListViewObjList.size() - 1, j);
                        } else {
                            Log.e("PermissionListAdapter","Try to put map pair into a null point mIndexMap");
                        }
                    } else {
                        //the objects of the same TagObj have been record in mListViewObjList, skip it;
                        curIndex = j;
                        break;
                    }
                }
            }

            // Sets the activity's mContext to the passed context before creating the item factory
            // with it.
            mContext = context;
            listViewItemFactory = new PermissionListViewItemFactory(mContext);
        }

        public int getCount() {
            return mListViewObjList.size();
        }

        public Object getItem(int position) {
            return mListViewObjList.get(position);
        }

        public long getItemId(int position) {
            // Header rows report id 0, and permission rows report their permission-table index,
            // which PermissionListener uses as the lookup key.
            return this.getItem(position).getClass() == TagObj.class ? 0 : mIndexMap.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;

            // convertView is not used. The factory tracks for each position whether it has already
            // built a view, then either creates one or updates the one it holds.
            if (false == listViewItemFactory.isViewCreated(position)) {
                itemView = listViewItemFactory.createItemView((ListViewObject) this.getItem(position), position);
            } else {
                itemView = listViewItemFactory.updateItemView((ListViewObject) this.getItem(position), position);
            }

            int size = mListViewObjList.size();
            // The last row of each group has its background resource set to 0. That is a row
            // followed by a header, or the final row of the list.
            if (position + 1 < size && mListViewObjList.get(position + 1).getClass() == TagObj.class) {
                itemView.setBackgroundResource(0) ;
            } else if (position + 1 == size) {
                itemView.setBackgroundResource(0) ;
            }
            return itemView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled so they cannot be clicked, which keeps PermissionListener
            // from receiving their id 0.
            return this.getItem(position).getClass() == TagObj.class ? false : super.isEnabled(position);
        }
    }

    private class PermissionListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(LOG_TAG, "onItemClick position = " + position + " id = " + id);
            Intent intent = new Intent();
            // id is the permission-table index from getItemId, not the row position; the two
            // differ because header rows are interleaved, for example row 4 maps to id 2.
            Permission permission = mPermissionTable.get((int)id);
            Log.d(LOG_TAG, "Click Permission = " + permission.getmPermissionNames() +
                           ", CategoryName = " + permission.getPermissionCategoryName());
            // The target screen is chosen by comparing the category name with string resources.
            // Private permissions open PermissionSettingActivity and security permissions open
            // AutoDefenseActivity. Management permissions open NetWorkSettingActivity for the
            // network permission, or PermissionSettingActivity otherwise. Each passes the
            // permission code as the permissionType extra, and other categories start nothing.
            if (permission != null
                    && permission.getPermissionCategoryName().equals(
							mContext.getString(R.string.PrivatePermissionType))) {
                Bundle bundle = new Bundle();
                bundle.putInt("permissionType", permission.getPermissionCode());
                intent.putExtras(bundle);
                intent.setClass(mContext, PermissionSettingActivity.class);
                startActivity(intent);
            }
            else if (permission != null
                    && permission.getPermissionCategoryName().equals(
							mContext.getString(R.string.SecurityPermissionType))) {
                Bundle bundle = new Bundle();
                bundle.putInt("permissionType", permission.getPermissionCode());
                intent.putExtras(bundle);
                intent.setClass(mContext, AutoDefenseActivity.class);
                startActivity(intent);
            }
            else if (permission != null
                    && permission.getPermissionCategoryName().equals(
							mContext.getString(R.string.ManagementPermissionType))) {
                Bundle bundle = new Bundle();
                bundle.putInt("permissionType", permission.getPermissionCode());
                intent.putExtras(bundle);
                if (permission.getmPermissionNames().equals(
                						mContext.getString(R.string.NetWorkPermission))) {
                    intent.setClass(mContext, NetWorkSettingActivity.class);
                } else {
                    intent.setClass(mContext, PermissionSettingActivity.class);
                }
                startActivity(intent);
            }
        }

    }

    private void createPopupMenu() {

        if (mMenuItems == null) {
            mMenuItems = new ArrayList<String>();
        } else {
            mMenuItems.clear();
        }

        mMenuItems.add(0, mContext.getString(R.string.log));
        mMenuItems.add(1, mContext.getString(R.string.setting));
        mPopupMenu = new VAPopupMenu(this, mMenuItems, true);
        mPopupMenu
                .setMenuItemOnclickListener(new VAPopupMenu.MenuItemOnclickListener() {
                    @Override
                    public void onClick(int position) {
                        // With three labels the tapped index is shifted up by one, so index 0 maps
                        // to case 1. With the two labels added above, the index passes through
                        // unchanged: 0 opens the log and 1 opens settings.
                        if (3 == mMenuItems.size()) {
                            onMenuItemSelected(position + 1);
                        } else {
                            onMenuItemSelected(position);
                        }
                    }
        });
    }

    /**
     * Position-based counterpart of the framework menu callback, following the label order in
     * mMenuItems.
     */
    public void onMenuItemSelected(int position) {
        switch(position) {
        case 0: {
            Intent intent = new Intent();
            intent.setClass(mContext, LogActivity.class);
            startActivity(intent);
            break;
        }
        case 1:
            startActivity(new Intent(mContext, SettingActivity.class));
            break;
        default:
            break;
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When the options menu exists, the menu key triggers the help item's action without
        // closing the menu, and then normal key handling continues.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && mMenu != null) {
            mMenu.performIdentifierAction(R.id.helper_info_menu_item,Menu.FLAG_PERFORM_NO_CLOSE);
        }
        return super.onKeyUp(keyCode, event);
    }

    class StartDialogListener implements View.OnClickListener {
        private Dialog mDialog;

        StartDialogListener(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Storing 1 stops onResume from showing the dialog again; the hold service is started
            // in the same click, before the dialog is dismissed.
            DBHelper.getInstance(mContext).setHoldDialogCfg(1);
            Intent holdService = new Intent(mContext, HoldService.class);
            mContext.startService(holdService);
            Log.d(LOG_TAG, "Start Hold Service");
            mDialog.cancel();
        }
    }
}
