/*
 * Screen for one auto-defense permission: a header switch turns the defense on or off, and below
 * it is the list of apps for that permission. init reads the permission code from the launching
 * intent and looks up its Permission object. updateHeader and updateUI then build the title, the
 * switch and the list from that object. The switch state lives in the DBHelper aggressive-defense
 * values and in the static AutoDefenseSettingAdapter.isEnabledSwitch, which the adapter reads.
 * Broadcasts about package changes or ready app data rebuild the list, and a failed-update
 * broadcast redraws it.
 */
package com.huawei.permissionmanager.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.utils.ShareCfg;

import java.util.ArrayList;

public class AutoDefenseActivity extends ListActivity {

	private String LOG_TAG = "PermissionSettingActivity";
	private Context mContext;
	
	private ArrayList<AppInfoWrapper> mPermissionAppsList = null; //应用列表
	private AutoDefenseSettingAdapter mPermissionSettingAdapter = null; 	//listview适配器
	private ListView mAppsListview = null;							//内容列表
	private int mPermissionType;									//权限类型
	private PermissionTableManager mPermissionTableManager = null;	//权限表
	private Permission mPermissionObject = null;						//大类对象单个权限
	/**
	 * First visible row, saved when scrolling stops and restored in onResume.
	 */
	private int mListViewPos=0;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the scroll position, because updateUI may have replaced the adapter while the
		// activity was away.
		mAppsListview.setSelection(mListViewPos);
	}

	/**
	 * Both dialog ids show helper text from mPermissionObject, one for the on state and one for
	 * the off state; any other id returns null. mPermissionObject must already be set by init.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
			case 20120720:
				dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(mContext.getString(R.string.helper_info_title))
				.setMessage(mPermissionObject.getPermissionHelperInfoOn())
				.setCancelable(false)
				.setPositiveButton(R.string.helper_info_dialog_ok , null).create();
				break;
			case 20120919:
				dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(mContext.getString(R.string.helper_info_title))
				.setMessage(mPermissionObject.getPermissionHelperInfoOff())
				.setCancelable(false)
				.setPositiveButton(R.string.helper_info_dialog_ok , null).create();
				break;
		}
		return dialog;
	}
	/*
	 * 从他处跳转的初始化
	 */
	private void init() {
		// getExtras() must be non-null and should carry "permissionType"; a missing key yields 0.
		Intent i = getIntent();
		mPermissionType = i.getExtras().getInt("permissionType");
		Log.d(LOG_TAG,"mPermissionType = "+mPermissionType);
		// Codes 64 and 32 share one Permission object and one screen; the switch listener in
		// updateHeader writes both values for this pair.
		if(mPermissionType == 64){
			mPermissionType = 32;
		}
		//获取权限类型所对应的权限对象
		mPermissionObject = mPermissionTableManager.getPermissionObjectByPermissionType(mPermissionType);				
		addIconAndTitle();
		updateHeader();// 要先获取mPermissionObject 在更新UI
		updateUI();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d(LOG_TAG,"onCreate");
		// getIdentifier returns 0 when the EMUI theme is absent, and the default theme is kept in
		// that case.
		int styleID = getResources().getIdentifier("androidhwext:style/Theme.Emui",null,null);
		if (styleID !=0){
			setTheme (styleID);
		}
		setContentView(R.layout.autodefense_cfg_list);
		mContext = getApplicationContext();

		// The cached data is refreshed and DBAdapter is initialised before init, so the first
		// updateUI queries current app lists.
		DBAdapter.getInstance(mContext).refreshAllCachedData();
		
		mPermissionTableManager = PermissionTableManager.getInstance(mContext);
		
		DBAdapter.getInstance(mContext).init();
		ShareCfg.changeDataReadyFlag(true);
		
		mPermissionAppsList = new ArrayList<AppInfoWrapper>();
		mAppsListview = (ListView) findViewById(android.R.id.list);
		mAppsListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					mListViewPos=mAppsListview.getFirstVisiblePosition();
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		mAppsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// A tap anywhere on row 0 toggles the switch when that row holds it; app rows hold
				// none, the switch stands above the list.
				if(position==0){
					CheckBox autoDefenseOpenSwitch = (CheckBox) view.findViewById(R.id.AutoDefenseSwitch);
					if (autoDefenseOpenSwitch != null) {
						autoDefenseOpenSwitch.setChecked(!autoDefenseOpenSwitch.isChecked());
					}
				}
					
			}	
			
		});
		// 当有包安装卸载时，刷新界面
		IntentFilter filter = new IntentFilter();
		filter.addAction("PACKAGE_ADDED_OR_REMOVED");
		filter.addAction("APP_LIST_DATA_ALREADY");
		
		// Both receivers are unregistered in onDestroy; they are registered before init so that no
		// list refresh is missed.
		registerReceiver(receiver, filter);
		IntentFilter filterSetsFailed = new IntentFilter();
		filterSetsFailed.addAction("com.huawei.permission.updatefailed");
		registerReceiver(setSwitchFailedReceiver, filterSetsFailed);
		init();
		// This must come after init, because the empty-list text comes from the mPermissionObject
		// that init looks up.
		tvNoneAppInfo=(TextView) findViewById(android.R.id.empty);
		tvNoneAppInfo.setText(mPermissionObject.getPermissionNoneAppTips());
	}
	
	@Override  
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(LOG_TAG,"onNewIntent");
		setIntent(intent);
		init();//这样intent里面就是最新的了
	}
	
	private void updateHeader() {
		if(mPermissionObject == null) {
			Log.d(LOG_TAG, "mPermissionObject = null");
			return ;
		}
		// The bit tests run in order and the first match wins. Code 1024 (0x400) gives the camera
		// title, 128 (0x80) the call listener title and 32 (0x20) the pay protect title. Any code
		// with none of these bits shows the permission's own name.
		TextView titleTextView = (TextView) findViewById(R.id.list_header_title);
		if((mPermissionObject.getPermissionCode() & 0x400 ) > 0){
			titleTextView.setText(R.string.autodefense_camera_title);
		}else if((mPermissionObject.getPermissionCode() & 0x80) > 0 ){
			titleTextView.setText(R.string.autodefense_call_listener_title);
		}else if((mPermissionObject.getPermissionCode() & 0x20) > 0 ){
			titleTextView.setText(R.string.autodefense_pay_protect_title);
		}else{
			titleTextView.setText(mPermissionObject.getmPermissionNames()); 
		}
		CheckBox autoDefenseCheckBox = (CheckBox) findViewById(R.id.AutoDefenseSwitch);
		// The static flag is set together with the checkbox so that rows built by the adapter
		// match the switch shown.
		boolean isEnabledCfg = getIsEnabledAutoDefense();
		autoDefenseCheckBox.setChecked(isEnabledCfg);
		AutoDefenseSettingAdapter.isEnabledSwitch = isEnabledCfg;
		// setOnCheckedChangeListener replaces any earlier listener, so calling updateHeader again
		// from onNewIntent leaves only one listener.
		autoDefenseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored value is inverted: checked writes 0 and unchecked writes 1, which
				// matches getIsEnabledAutoDefense treating 0 as enabled.
				DBHelper.getInstance(mContext).setAggressiveDefenseValues(mPermissionObject.getPermissionCode(),isChecked? 0 : 1);
				if(mPermissionObject.getPermissionCode()==32){
					DBHelper.getInstance(mContext).setAggressiveDefenseValues(64,isChecked? 0 : 1);
				}else if(mPermissionObject.getPermissionCode()==64){
					DBHelper.getInstance(mContext).setAggressiveDefenseValues(32,isChecked? 0 : 1);
				}
				AutoDefenseSettingAdapter.isEnabledSwitch = isChecked;
				
				// updateUI rebuilds the adapter so that the rows reflect the new isEnabledSwitch;
				// before the first adapter exists, there is nothing to redraw.
				if(null != mPermissionSettingAdapter )
					updateUI();
			}
		});
        TextView softListHeader = (TextView) findViewById(R.id.soft_list_header_title);
        softListHeader.setText(mPermissionObject.getPermissionSettingDescription());
        // If the EMUI color resource is absent, the id is 0 and the header keeps its default text
        // color.
        int id = getResources().getIdentifier("androidhwext:color/emui_blue_light", null, null);
        if(id != 0){
            softListHeader.setTextColor(getResources().getColor(id));
        }
	}
	
	/**
	 * Only codes 128, 1024 and 32 read a stored value. Every other code keeps 0 and so reports
	 * enabled. For example, a stored value of 1 for code 32 returns false.
	 */
	private boolean getIsEnabledAutoDefense(){
		int mAggressiveDefenseValues=0;
		if(mPermissionObject.getPermissionCode() == 128 || mPermissionObject.getPermissionCode()== 1024 || mPermissionObject.getPermissionCode() == 32 ){
			mAggressiveDefenseValues = DBHelper.getInstance(mContext).getAggressiveDefenseValues(mPermissionObject.getPermissionCode());	
		}
		return  mAggressiveDefenseValues == 0;
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action the filter admits causes a full reload of the list and a new adapter.
			updateUI();
		}
	};
	public BroadcastReceiver setSwitchFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "SetSwitchSuccessFailedReceiver intent.getAction = " + intent.getAction());
			if (intent.getAction().equals("com.huawei.permission.updatefailed")) {
				// This only redraws the rows from the adapter's current data without querying
				// again. It relies on updateUI having already set mPermissionSettingAdapter.
				mPermissionSettingAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(setSwitchFailedReceiver);
	}
	
	private void updatePermissionAppsList() {
		AppInfoWrapper.updatePureAppInfoWrapperList(mContext, mPermissionObject, mPermissionAppsList);
	}
	
	/**
	 * Set in onCreate after init; it shows the permission's no-apps tip when the list is empty.
	 */
	private TextView tvNoneAppInfo;

	/*
	 * 刷新应用列表
	 */
	private void updateUI() {

		// The same ArrayList is refilled in place and then wrapped in a new adapter each time, so
		// the ListView always holds an adapter over the latest query.
		Log.d(LOG_TAG, "updateUI, mPermissionObject:" + mPermissionObject);
		if(mPermissionAppsList != null){
			updatePermissionAppsList();
			mPermissionSettingAdapter = new AutoDefenseSettingAdapter(AutoDefenseActivity.this, mPermissionAppsList,mPermissionObject);
			mAppsListview.setAdapter(mPermissionSettingAdapter);
		}else{
			Log.d(LOG_TAG, "updateUI, mPermissionAppsList = " + mPermissionAppsList);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button, enabled in addIconAndTitle, closes this screen.
		switch (item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void addIconAndTitle(){
		// The same null guard as in updateHeader; without it, a code that has no Permission object
		// would fail here before the header is built.
		if(mPermissionObject == null) {
			Log.d(LOG_TAG, "mPermissionObject = null");
			return ;
		}
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(mPermissionObject.getmPermissionNames());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}
}
