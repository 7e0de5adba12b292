/*
 * Shows the apps holding one network permission together with their data usage, and lets the user
 * allow or block mobile and Wi-Fi for all of them at once or restrict background data. onCreate
 * wires the views, two receivers, a stats session and a main-thread Handler, then loads the mobile
 * policy and history in the background. updateUI rebuilds the adapter and restarts a loader whose
 * result binds usage figures into the list. Bulk changes run on worker threads (ConfirmFire,
 * ConfirmRestrict) that report back through the Handler with code 0, 1 or 2. The two header
 * checkboxes are derived from per-app config bits in mCurPermissionAppsList, so that list must be
 * refreshed before updateCheckState runs.
 */
package com.huawei.permissionmanager.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.db.DBHelper;
import com.huawei.permissionmanager.utils.NetWorkSocketUtil;
import com.huawei.permissionmanager.utils.SummaryForAllUidLoader;

import java.util.ArrayList;

public class NetWorkSettingActivity extends ListActivity{

	private String LOG_TAG = "NetWorkSettingActivity";

	/**
	 * Full list of apps for the current permission; the adapter is built from it, and
	 * updatePermissionAppsList copies it into mCurPermissionAppsList.
	 */
	private ArrayList<AppInfoWrapper> mPermissionAppsList = null;
	/**
	 * Working copy read by updateCheckState; checkBoxChangedReceiver refreshes only this list, so
	 * the header checkboxes can change without rebuilding the adapter.
	 */
	private ArrayList<AppInfoWrapper> mCurPermissionAppsList = null;

	private NetWorkSettingAdapter mNetWorkSettingAdapter = null;
	private ListView mAppsListview = null;
	private TextView tvNoneAppInfo;
	private CheckBox mMobileCheckBox;
	private CheckBox mWifiCheckBox;
	private PermissionTableManager mPermissionTableManager = null;
	private Permission mPermissionObject = null;
    private Context mContext;
	/**
	 * First visible row, saved when scrolling stops and restored each time the loader reattaches
	 * the adapter, so a reload keeps the user's place.
	 */
	private int mListViewPos = 0;
	private Menu mMenu;

	/**
	 * Mobile traffic history filled by the background task in onCreate; while it is null, updateUI
	 * falls back to now + 1 as the range end.
	 */
	public NetworkStatsHistory mNetwork = null;

	/**
	 * Policy whose template equals the mobile-all template for the active subscriber; when set,
	 * updateUI takes the usage range from its first cycle.
	 */
	public NetworkPolicy mPolicy = null;

	private INetworkStatsService mStatsService;
	private INetworkStatsSession mStatsSession;
	private NetworkPolicyManager mPolicyManager;

	private MenuItem mMenuRestrictBackground;

	private ProgressDialog mProgressDlg;

	/**
	 * Read once from the launching intent; it selects the Permission object that supplies the
	 * header text, the empty-list tips and the title.
	 */
	private int mPermissionType;

    private NetWorkSocketUtil mSocketUtil;

	/**
	 * Main-thread handler for worker results: 0 ticks the background menu item, 1 reloads
	 * everything after a successful bulk change, and 2 shows a failure toast.
	 */
	private Handler mHandler;

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads cached DB data and rebuilds the app lists, then asks the stats service to flush
		// so the loader sees recent traffic, then rebuilds the UI.
		DBAdapter.getInstance(this.mContext).refreshAllNetWorkCachedData();
		updatePermissionAppsList();
		try {
			mStatsService.forceUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		updateUI();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An identifier of 0 means the theme resource is absent, and the default theme is kept.
		int themeID = getResources().getIdentifier(
				"androidhwext:style/Theme.Emui", null, null);
		if (0 != themeID) {
			setTheme(themeID);
		}
		setContentView(R.layout.network_permission_cfg_list);
        mContext = this;
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		mPermissionTableManager = PermissionTableManager.getInstance(this);
		mPermissionAppsList = new ArrayList<AppInfoWrapper>();
		mCurPermissionAppsList = new ArrayList<AppInfoWrapper>();

		mAppsListview = (ListView)this.findViewById(android.R.id.list);
		tvNoneAppInfo = (TextView) findViewById(android.R.id.empty);
		mAppsListview.setItemsCanFocus(false);
		mAppsListview.setOnItemClickListener(new AppListener());
		mAppsListview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// remember the list position once scrolling stops
				if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
					mListViewPos = mAppsListview.getFirstVisiblePosition();

				}

			}
		});

		// Throws if the intent carries no extras, so callers must always supply permissionType.
		mPermissionType = getIntent().getExtras().getInt("permissionType");
		Log.d(LOG_TAG, "mPermissionType = " +mPermissionType);
		mPermissionObject = mPermissionTableManager.getPermissionObjectByPermissionType(mPermissionType);

		TextView tvHeadText = (TextView)findViewById(R.id.networklist_header_description);
		tvHeadText.setText(mPermissionObject.getPermissionSettingDescription());
		int textColorId = getResources().getIdentifier("androidhwext:color/emui_blue_light", null, null);
		if (0 != textColorId) {
			tvHeadText.setTextColor(getResources().getColor(textColorId));
		}
		tvNoneAppInfo.setText(mPermissionObject.getPermissionNoneAppTips());

		// setup all icon checkbox
		mMobileCheckBox = (CheckBox) findViewById(R.id.mobile_icon_checkbox);
		mWifiCheckBox = (CheckBox) findViewById(R.id.wifi_icon_checkbox);

		mMobileCheckBox.setOnCheckedChangeListener(new
				CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// isPressed filters out changes made through setChecked in
						// updateCheckState or in the dialog callbacks, so only a real tap starts a
						// bulk change.
						if (buttonView.isPressed()) {
							// Checking allows mobile for all apps at once (isBlock 1); unchecking
							// first asks for confirmation and only then passes isBlock 2.
							if (true == isChecked) {
								processConfirm(1,"mobile",1);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle(R.string.restrict_all_cellular_network);
								builder.setMessage(getString(R.string.restrict_cellular_message));
								builder.setPositiveButton(R.string.restrict_btn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										processConfirm(1,"mobile",2);
									}
								});
								builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The tap has already unchecked the box, so declining must
										// put it back.
										mMobileCheckBox.setChecked(true);
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										mMobileCheckBox.setChecked(true);
									}
								});

								builder.show();
							}
						}
					}
				}
		);

		// Mirrors the mobile listener for Wi-Fi, with its own dialog texts and the same isBlock
		// values.
		mWifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (buttonView.isPressed()) {
					if (true == isChecked) {
						processConfirm(1, "wifi", 1);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.restrict_all_wlan_network);
						builder.setMessage(getString(R.string.restrict_wlan_message));
						builder.setPositiveButton(R.string.restrict_btn, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								processConfirm(1,"wifi",2);
							}
						});
						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								mWifiCheckBox.setChecked(true);
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								mWifiCheckBox.setChecked(true);
							}
						});
						builder.show();
					}
				}
			}
		});

		addIconAndTitle();

		// Either action makes receiver rebuild both lists and the adapter.
		IntentFilter filter = new IntentFilter();
		filter.addAction("PACKAGE_ADDED_OR_REMOVED");
		filter.addAction("APP_LIST_DATA_ALREADY");
		registerReceiver(receiver, filter);

		IntentFilter filterCheckBoxChanged = new IntentFilter();
		filterCheckBoxChanged.addAction("com.huawei.permission.checkboxchanged");
		// Only this app sends it (FirewallCheckBox, ComBroadcastReceiver), so no other app reaches it.
		registerReceiver(checkBoxChangedReceiver, filterCheckBoxChanged, Context.RECEIVER_NOT_EXPORTED);

		mStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
		mPolicyManager = NetworkPolicyManager.from(getApplicationContext());
		// A RemoteException while opening the session is rethrown and ends onCreate; any other
		// failure is only logged, leaving mStatsSession null.
		try {
			mStatsSession = mStatsService.openSession();
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}catch(Exception ex){
			ex.printStackTrace();
		}

        mSocketUtil = new NetWorkSocketUtil();

        // init mHandler
        mHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Code 0 comes from ConfirmRestrict; ConfirmFire sends 1 on full success and 2 on
                // any failure.
                switch (msg.what) {
                    case 0:
                        if (null != mMenuRestrictBackground)
                        {
                            mMenuRestrictBackground.setChecked(true);
                        }
                        break;
                    case 1:
                        // The success path repeats the onResume refresh and also clears the note
                        // preferences through resetSharedPrefs.
                        DBAdapter.getInstance(mContext).refreshAllNetWorkCachedData();
                        updatePermissionAppsList();
                        updateUI();
                        mNetWorkSettingAdapter.notifyDataSetChanged();
                        resetSharedPrefs();
                        break;
                    case 2:
                        final Toast toast = Toast.makeText(mContext,mContext.getString(R.string.fail_toast),Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                        break;
                }
                // Runs for every code, so the spinner shown by processConfirm closes once the
                // worker reports back.
                if (mProgressDlg != null && mProgressDlg.isShowing()) { mProgressDlg.dismiss(); }

            }
        };

		// Policies and history are read off the main thread; onPostExecute calls updateUI again so
		// the loader range uses the policy cycle instead of the fallback range used before the
		// task finished.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				final NetworkPolicy[] policies = mPolicyManager.getNetworkPolicies();
				NetworkTemplate mMobileTemplate = NetworkTemplate
						.buildTemplateMobileAll(getActiveSubscriberId(mContext));
				// Stops at the first matching policy; if none matches, mPolicy stays null.
				for ( NetworkPolicy policy : policies)
				{
					if (mMobileTemplate != null) {
						if ( policy.template.equals(mMobileTemplate)) {
							mPolicy = policy;
							break;
						}
					}
				}
				try {
					// Requests only the received and transmitted byte fields for the mobile
					// template.
					mNetwork = mStatsSession.getHistoryForNetwork(
							mMobileTemplate, NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
				return null;
				}

			@Override
			protected void onPostExecute(Void result) {
				updateUI();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static String getActiveSubscriberId(Context context) {
		final TelephonyManager tele = TelephonyManager.from(context);
		final String actualSubscriberId = tele.getSubscriberId();
		// A non-empty test.subscriberid system property overrides the SIM's subscriber ID;
		// otherwise the actual ID is returned.
		return SystemProperties.get("test.subscriberid", actualSubscriberId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.network_permission_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMenuRestrictBackground = menu.findItem(R.id.block_gackground_data);
		// Each time the menu is shown, the checkmark is set from the policy manager's current
		// setting.
		mMenuRestrictBackground.setChecked(mPolicyManager.getRestrictBackground());
		return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Resyncs the checkmark with the real policy first, so the toggle below is computed from
		// the actual setting rather than from a stale checkmark.
		if (null != mMenuRestrictBackground) {
			mMenuRestrictBackground.setChecked(mPolicyManager.getRestrictBackground());
		}

		switch(item.getItemId()) {
			case R.id.block_gackground_data:
				// Example: background data is currently allowed, so isChecked is false and
				// restrictBackground becomes true, which asks for confirmation and then runs
				// ConfirmRestrict; turning it off needs no dialog and happens right here on the
				// main thread.
				final boolean restrictBackground = !item.isChecked();
				if (restrictBackground) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.data_usage_restrict_background_title);
					builder.setMessage(getString(R.string.data_usage_restrict_background));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							processConfirm(0,"",0);
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				} else {
					mPolicyManager.setRestrictBackground(false);
					mMenuRestrictBackground.setChecked(false);
				}
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void processConfirm(int type, String permissiontype, int isBlock ) {
		// One progress dialog is created lazily and reused; it cannot be cancelled, and the
		// Handler dismisses it.
		if ( null == mProgressDlg ) {
			mProgressDlg = ProgressDialog.show(this, null,getString(R.string.data_usage_restrict_background_wait),true, false);
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			mProgressDlg.show();
		}
		// Type 0 restricts background data; type 1 applies the bulk rule for the network named by
		// permissiontype, using isBlock.
		if (type == 0) {
			Thread thread = new Thread(new ConfirmRestrict(mHandler));
			thread.start();
		}
		else if (type == 1) {
			Thread thread = new Thread(new ConfirmFire(mHandler,permissiontype,isBlock));
			thread.start();
		}
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds both lists and the adapter after a package change or when the app list data
			// is announced as ready.
			updatePermissionAppsList();
			updateUI();
			mNetWorkSettingAdapter.notifyDataSetChanged();
		}
	};

	public BroadcastReceiver checkBoxChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.huawei.permission.checkboxchanged")) {
				Bundle args = intent.getExtras();
				// Updates the DB row for the uid in the extras, then refreshes only the working
				// list and the header boxes; if that app now has a blocked bit, the matching
				// header box is unchecked.
				DBAdapter.getInstance(mContext).updateStateForApp(args.getInt("AppUid"));
				updateCurPermissionAppsList();
				updateCheckState();
			}
		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers are registered in onCreate and are released here; a failure to close the
		// stats session is only logged.
		unregisterReceiver(receiver);
		unregisterReceiver(checkBoxChangedReceiver);
		try {
			mStatsSession.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	private void updatePermissionAppsList() {
		// Refreshes the full list in place, then replaces the working copy with the same entries.
		AppInfoWrapper.updatePureAppInfoWrapperList(
				mContext, mPermissionObject, mPermissionAppsList);
		mCurPermissionAppsList.clear();
		mCurPermissionAppsList.addAll(mPermissionAppsList);
	}

	private void updateCurPermissionAppsList() {
		AppInfoWrapper.updatePureAppInfoWrapperList(
				mContext, mPermissionObject, mCurPermissionAppsList);
	}

	private void updateUI() {
		if (mPermissionAppsList != null) {
			// A new adapter is created on every call; it reaches the list only when the loader
			// finishes and onLoadFinished attaches it.
			mNetWorkSettingAdapter = new NetWorkSettingAdapter(this,
					mPermissionAppsList, mPermissionObject);
			final long now = System.currentTimeMillis();
			long end = Long.MIN_VALUE;
			if (mNetwork != null) {
				end = mNetwork.getEnd();
			}
			// Long.MIN_VALUE marks a missing history end; example: with no history and now = 1000,
			// end becomes 1001.
			if (end == Long.MIN_VALUE) {
				end = now + 1;
			}
			long cycleEnd = end;
			long start = 0;
			// With a policy, both bounds come from the first cycle of a fresh cycleIterator;
			// without one, start stays 0, so usage is summed from the epoch up to end.
			if (mPolicy != null) {
				cycleEnd = NetworkPolicyManager.cycleIterator(mPolicy).next().second.toInstant().toEpochMilli();
				start = NetworkPolicyManager.cycleIterator(mPolicy).next().first.toInstant().toEpochMilli();
			}
			// restartLoader drops any running load with id 2 and starts a new one with this range,
			// so repeated calls never deliver stale results.
			getLoaderManager().restartLoader(2,
					SummaryForAllUidLoader.buildArgs(start, cycleEnd),
					mSummaryCallbacks);
			updateCheckState();
		}
	}

    private void resetSharedPrefs() {
        // Clears every entry in note_preferences; it is called only after a successful bulk
        // change.
        SharedPreferences mNoteFlagsShared = mContext.getSharedPreferences("note_preferences",MODE_PRIVATE);
        SharedPreferences.Editor editor = mNoteFlagsShared.edit();
        editor.clear();
        editor.commit();
    }
	/**
	 * single listener, opens the data usage details for the clicked application
	 *
	 */
	private class AppListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
			Log.d(LOG_TAG,"onItemClick position = " +position+ " id = "+ id);
			// Opens the platform Settings data usage screen, passing the adapter's item id for the
			// tapped row as DetailOnly.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.android.settings",
					"com.android.settings.Settings$DataUsageSummaryActivity");
			intent.putExtra("DetailOnly", parentView.getItemIdAtPosition(position));
			startActivity(intent);
		}
	}


	/**
	 * ConfirmFire, applies the network rules for all applications after confirmation
	 *
	 */
	private class ConfirmFire implements Runnable {

		private Handler mConfirmHandler;
		private int mIsBlock;
		private String mType;
		public ConfirmFire(Handler handler,String type,int isBlock) {
			this.mConfirmHandler = handler;
			this.mType = type;
			this.mIsBlock = isBlock;
		}


		/**
		 * Refreshes the app list and adjusts the DB to it before any rules are applied, so the app
		 * rows are current when setAllAppOperation runs.
		 */
		public void run() {
			boolean returnIptables;
			DBHelper mDBHelper = DBHelper.getInstance(mContext);
			boolean returnDbValue = false;
			DBAdapter.getInstance(mContext).refreshAllAppList();
			DBHelper.getInstance(mContext).initOrAdjustDB(DBAdapter.getInstance(mContext).getNetUidAppList());
			// For the combined type both rule sets must succeed; the && skips Wi-Fi when mobile
			// fails.
			if ( mType == "mobileandwifi") {
				if ( mSocketUtil.applyIptablesRulesForAllapp("mobile",mIsBlock) && mSocketUtil.applyIptablesRulesForAllapp("wifi",mIsBlock)) {
					returnIptables      = true;
				}else{
					returnIptables      = false;
				}
			} else {
				returnIptables        = mSocketUtil.applyIptablesRulesForAllapp(mType,mIsBlock);
			}

			Message msg;
			// DB flags are written only after the rules are applied, so a rule failure leaves the
			// stored state unchanged and reports code 2.
			if (true == returnIptables) {
				if (mType == "mobileandwifi") {
					// 8192 and 16384 are the same values as the 0x2000 and 0x4000 masks tested by
					// isMobilePermissionBlocked and isWifiPermissionBlocked.
					if ( mDBHelper.setAllAppOperation(8192,mIsBlock) && mDBHelper.setAllAppOperation(16384,mIsBlock)) {
						returnDbValue = true;
					} else {
						returnDbValue = false;
					}
				} else if (mType == "mobile") {
					returnDbValue =  mDBHelper.setAllAppOperation(8192,mIsBlock);
				} else if (mType == "wifi") {
					returnDbValue =  mDBHelper.setAllAppOperation(16384,mIsBlock);
				}
				if (true == returnDbValue) {
					msg = mConfirmHandler.obtainMessage(1, null);
				} else {
					msg = mConfirmHandler.obtainMessage(2, null);
				}
			} else {
				msg = mConfirmHandler.obtainMessage(2, null);
			}
			mConfirmHandler.sendMessage(msg);
		}

	}

	/**
	 * ConfirmRestrict, restricts background data after confirmation
	 *
	 */
	private class ConfirmRestrict implements Runnable {
		private Handler mConfirmHandler;
		public ConfirmRestrict(Handler handler) {
			this.mConfirmHandler = handler;
		}
		public void run() {
			// Runs on the worker thread and always reports code 0, so the Handler ticks the menu
			// item without checking a result.
			mPolicyManager.setRestrictBackground(true);
			Message msg = mConfirmHandler.obtainMessage(0 ,null);
			mConfirmHandler.sendMessage(msg);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in addIconAndTitle closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing the menu key runs the helper info item directly and keeps the menu open.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (mMenu != null)) {
			mMenu.performIdentifierAction(R.id.helper_info_menu_item, Menu.FLAG_PERFORM_NO_CLOSE);

		}
		return super.onKeyUp(keyCode, event);
	}

	private void addIconAndTitle() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(mPermissionObject.getmPermissionNames());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Same sequence as onResume, so a configuration change redraws the list with fresh data.
		DBAdapter.getInstance(this.mContext).refreshAllNetWorkCachedData();
		updatePermissionAppsList();
		try {
			mStatsService.forceUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		updateUI();
	}

	public void updateCheckState() {
		// Each header box stays checked only if no app in the working list has its blocked bit;
		// example: configs 0x0 and 0x2000 leave mobile unchecked and Wi-Fi checked, and an empty
		// list leaves both checked.
		boolean mMobileAllChecked = true;
		boolean mWifiAllChecked = true;
		for (AppInfoWrapper mAppinfo:mCurPermissionAppsList) {
			if (isMobilePermissionBlocked(mAppinfo.appInfo.mPermissionCfg)) {
				mMobileAllChecked = false;
			}
			if (isWifiPermissionBlocked(mAppinfo.appInfo.mPermissionCfg)) {
				mWifiAllChecked = false;
			}
		}
		mMobileCheckBox.setChecked(mMobileAllChecked);
		mWifiCheckBox.setChecked(mWifiAllChecked);
	}

	public boolean isMobilePermissionBlocked(int permissionCfg) {
		return (permissionCfg & 0x2000) != 0;
	}

	public boolean isWifiPermissionBlocked(int permissionCfg) {
		return (permissionCfg & 0x4000) != 0;
	}

	/**
	 * Callbacks for loader 2, started in updateUI; args carry the start and end of the range built
	 * by SummaryForAllUidLoader.buildArgs.
	 */
	private final LoaderManager.LoaderCallbacks<NetworkStats[]> mSummaryCallbacks = new LoaderManager.LoaderCallbacks<NetworkStats[]>() {
		@Override
		public Loader<NetworkStats[]> onCreateLoader(int id, Bundle args) {
			return new SummaryForAllUidLoader(getApplication()
					.getApplicationContext(), mStatsSession, args);
		}

		@Override
		public void onLoadFinished(Loader<NetworkStats[]> loader,
				NetworkStats[] data) {
			// Binds the per-uid stats into the adapter from the latest updateUI, then attaches
			// that adapter and restores the saved scroll position.
			mNetWorkSettingAdapter.bindStats(data);
			mAppsListview.setAdapter(mNetWorkSettingAdapter);
			mAppsListview.setSelection(mListViewPos);
		}

		@Override
		public void onLoaderReset(Loader<NetworkStats[]> loader) {
			// On reset the adapter is given null stats and reattached, still keeping the saved
			// scroll position.
			mNetWorkSettingAdapter.bindStats(null);
			mAppsListview.setAdapter(mNetWorkSettingAdapter);
			mAppsListview.setSelection(mListViewPos);
		}

	};
}
