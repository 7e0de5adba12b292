/*
 * Wraps DBAdapter app records for the permission list screens, adding traffic totals, a permission
 * type and flags. The static updatePureAppInfoWrapperList empties a list the caller owns and
 * refills it with one wrapper per app, choosing the DBAdapter query from the given Permission.
 * compareTo orders wrappers by traffic, largest first.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.util.Log;

import com.huawei.permissionmanager.db.DBAdapter;

import java.util.List;

class AppInfoWrapper extends ListViewObject implements Comparable<AppInfoWrapper>{
	private static String LOG_TAG = "AppInfoWrapper";

	int 							number;
	DBAdapter.AppInfo    			appInfo;
	
	long 							mWifiTotal;   		//wifi流量
	long 							mMobileTotal;		//mobile及其他流量
	boolean 						isTrust;
	boolean 						isTag;
	/**
	 * Set only by the constructor; the share app list, which has no Permission, gets 0.
	 */
	int mPermissionType;			//权限类型

	public AppInfoWrapper(int permissionType) {
		super();
		mPermissionType = permissionType;
	}
	
	public static void updatePureAppInfoWrapperList(Context context,Permission permissionObject, List<AppInfoWrapper> permissionAppsList) {
		if(null == permissionAppsList){
			Log.e(LOG_TAG,"error: permission list can't be null!");
			return;
		}
		// The list is cleared before the query, so if the query returns null the caller is left
		// with an empty list rather than stale rows.
		permissionAppsList.clear();
		List<DBAdapter.AppInfo> appList = null;
		if(null == permissionObject){
			appList = DBAdapter.getInstance(context).getShareAppList();
		}else if(permissionObject.getPermissionCode() == 32768){
			appList = DBAdapter.getInstance(context).getNetUidAppList();
		}else{
			appList = DBAdapter.getInstance(context).getAppListByPermission(permissionObject);
		}
		
		if(null != appList){
			Log.e(LOG_TAG,"appList size + "+appList.size());
			// the share app list has no permission object
			int permissionType = (null == permissionObject) ? 0 : permissionObject.getPermissionCode();
			for(DBAdapter.AppInfo appInfo : appList){
				AppInfoWrapper appInfoWrapper = new AppInfoWrapper(permissionType);
				// Each wrapper holds a new AppInfo built from the query result rather than the
				// result object itself.
				appInfoWrapper.appInfo = new DBAdapter.AppInfo(appInfo);
				appInfoWrapper.isTag = false;
				appInfoWrapper.number = 0;
				permissionAppsList.add(appInfoWrapper);
			}
		}else{
			Log.e(LOG_TAG,"error: appList can't be null!");
		}
	}
	
	/**
	 * Sorts in descending order, mobile total first and wifi total only as a tie-break. For
	 * example, with mobile totals 5 and 3, Long.compare(3, 5) is -1, so the 5 sorts first; with
	 * equal mobile totals, the larger wifi total sorts first.
	 */
	@Override
	public int compareTo(AppInfoWrapper other) {
		return Long.compare(other.mMobileTotal , this.mMobileTotal)!= 0 ? 
				Long.compare(other.mMobileTotal , this.mMobileTotal):
				Long.compare(other.mWifiTotal , this.mWifiTotal);
	}
}
